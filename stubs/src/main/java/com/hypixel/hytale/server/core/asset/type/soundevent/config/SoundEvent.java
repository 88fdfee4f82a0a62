/* Stand-in for the game server's API (which cannot be had here): a sound event asset. */
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class SoundEvent {
    private static final AssetMap<SoundEvent> ASSETS = new AssetMap<>();

    public static AssetMap<SoundEvent> getAssetMap() {
        return ASSETS;
    }
}
