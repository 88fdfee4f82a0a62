package de.fenmenex.slothguard;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;

/**
 * Block-Zugriff auf geladene Chunks: liest Block-IDs und prueft, ob ein Chunk geladen ist,
 * ohne je einen Chunk zu laden.
 */
final class BlockAccess {

    private BlockAccess() {
    }

    /** Block id at the position; 0 (empty) when its chunk is not loaded. */
    static int getBlock(World world, int x, int y, int z) {
        BlockChunk chunk = getChunkIfLoaded(world,
                ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
        return chunk != null ? chunk.getBlock(x, y, z) : 0;
    }

    /** The chunk when it is loaded, null when it is not. */
    static BlockChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkStore().getChunkComponent(chunkIndex, BlockChunk.getComponentType());
    }
}
