/* Stand-in for the game server's API (which cannot be had here): the lasting id of an entity. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;

import java.util.UUID;

public class UUIDComponent implements Component {
    private static final ComponentType<UUIDComponent> TYPE = new ComponentType<>();
    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<UUIDComponent> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }
}
