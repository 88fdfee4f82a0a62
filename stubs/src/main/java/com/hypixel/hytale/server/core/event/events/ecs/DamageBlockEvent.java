/* Stand-in for the game server's API (which cannot be had here): a player hits a block; in the stand-in one hit that is not cancelled breaks it. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.EcsEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

public class DamageBlockEvent extends EcsEvent {
    private final BlockType blockType;
    private final Vector3i targetBlock;

    public DamageBlockEvent(BlockType blockType, Vector3i targetBlock) {
        this.blockType = blockType;
        this.targetBlock = targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    @Override
    protected void apply(Store<?> store, Ref<?> ref) {
        ((EntityStore) store.getExternalData()).getWorld().setBlock(targetBlock.x, targetBlock.y, targetBlock.z, 0);
    }
}
