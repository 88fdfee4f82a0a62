/* Stand-in for the game server's API (which cannot be had here): what an NPC knows of the world: here its attitude toward players. */
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;

public class WorldSupport implements Component {
    private static final ComponentType<WorldSupport> TYPE = new ComponentType<>();
    private final Attitude defaultPlayerAttitude;

    public WorldSupport(Attitude defaultPlayerAttitude) {
        this.defaultPlayerAttitude = defaultPlayerAttitude;
    }

    public static ComponentType<WorldSupport> getComponentType() {
        return TYPE;
    }

    public Attitude getDefaultPlayerAttitude() {
        return defaultPlayerAttitude;
    }
}
