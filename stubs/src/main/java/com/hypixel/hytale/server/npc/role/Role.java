/* Stand-in for the game server's API (which cannot be had here): an NPC role: its index, name, attitude toward players and interaction vars. */
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;

import java.util.Map;

public class Role {
    private final int roleIndex;
    private final String name;
    private final Attitude attitude;
    private final Map<String, String> interactionVars;

    public Role(int roleIndex, String name, Attitude attitude, Map<String, String> interactionVars) {
        this.roleIndex = roleIndex;
        this.name = name;
        this.attitude = attitude;
        this.interactionVars = interactionVars;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public String getName() {
        return name;
    }

    public Attitude getAttitude() {
        return attitude;
    }

    public Map<String, String> getInteractionVars() {
        return interactionVars;
    }
}
