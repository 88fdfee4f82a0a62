/* Stand-in for the game server's API (which cannot be had here): a player uses a block; Pre comes before the use and can cancel it. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.EcsEvent;

import org.joml.Vector3i;

public abstract class UseBlockEvent extends EcsEvent {
    private final Vector3i targetBlock;

    protected UseBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public static class Pre extends UseBlockEvent {
        public Pre(Vector3i targetBlock) {
            super(targetBlock);
        }
    }
}
