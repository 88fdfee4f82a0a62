/* Stand-in for the game server's API (which cannot be had here): the block ids of one loaded chunk; an unset block is 0 (empty). */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlockChunk {
    private static final ComponentType<BlockChunk> TYPE = new ComponentType<>();
    private final Map<List<Integer>, Integer> blocks = new ConcurrentHashMap<>();

    public static ComponentType<BlockChunk> getComponentType() {
        return TYPE;
    }

    public int getBlock(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), 0);
    }

    public void setBlock(int x, int y, int z, int blockId) {
        blocks.put(List.of(x, y, z), blockId);
    }
}
