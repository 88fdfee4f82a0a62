/* Stand-in for the game server's API (which cannot be had here): an NPC and its role. */
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.npc.role.Role;

public class NPCEntity implements Component {
    private static final ComponentType<NPCEntity> TYPE = new ComponentType<>();
    private final Role role;

    public NPCEntity(Role role) {
        this.role = role;
    }

    public static ComponentType<NPCEntity> getComponentType() {
        return TYPE;
    }

    public Role getRole() {
        return role;
    }

    public String getRoleName() {
        return role.getName();
    }
}
