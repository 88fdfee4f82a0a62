/* Stand-in for the game server's API (which cannot be had here): a placeable block type, loaded from an item asset that has a BlockType;
   id 0 is the empty block. */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;

public class BlockType {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();
    private final String id;

    static {
        ASSETS.register("Empty", new BlockType("Empty"), null); // block id 0: no block
    }

    public BlockType(String id) {
        this.id = id;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
