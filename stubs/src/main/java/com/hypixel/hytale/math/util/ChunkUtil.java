/* Stand-in for the game server's API (which cannot be had here): chunk coordinates; a chunk here is 32 x 32 blocks. */
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {
    }

    public static int chunkCoordinate(int block) {
        return block >> 5;
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
