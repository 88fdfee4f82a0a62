/* Stand-in for the game server's API (which cannot be had here): an asset pack registered by name. */
package com.hypixel.hytale.assetstore;

import com.google.gson.JsonObject;

import java.nio.file.Path;

public record AssetPack(String name, Path root, JsonObject manifest, PackSource source) {
    public enum PackSource {
        MODS
    }
}
