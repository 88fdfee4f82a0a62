/* Stand-in for the game server's API (which cannot be had here): the loaded chunks of a world; a read never loads one. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkStore {
    private final Map<Long, BlockChunk> loaded = new ConcurrentHashMap<>();

    /** The chunk's block data, or null when the chunk is not loaded. */
    public BlockChunk getChunkComponent(long chunkIndex, ComponentType<BlockChunk> type) {
        return loaded.get(chunkIndex);
    }

    public BlockChunk loadChunk(long chunkIndex) {
        return loaded.computeIfAbsent(chunkIndex, k -> new BlockChunk());
    }
}
