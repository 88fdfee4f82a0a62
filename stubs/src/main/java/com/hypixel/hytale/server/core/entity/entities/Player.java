/* Stand-in for the game server's API (which cannot be had here): marks a player's entity. */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;

public class Player implements Component {
    private static final ComponentType<Player> TYPE = new ComponentType<>();

    public static ComponentType<Player> getComponentType() {
        return TYPE;
    }
}
