/* Stand-in for the game server's API (which cannot be had here): a player breaks a block; the block is gone unless a system cancels it. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.EcsEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

public class BreakBlockEvent extends EcsEvent {
    private final Vector3i targetBlock;

    public BreakBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    @Override
    protected void apply(Store<?> store, Ref<?> ref) {
        ((EntityStore) store.getExternalData()).getWorld().setBlock(targetBlock.x, targetBlock.y, targetBlock.z, 0);
    }
}
