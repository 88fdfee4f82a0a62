/* Stand-in for the game server's API (which cannot be had here): an online player: uuid, world, permissions, and what they were sent. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerRef implements Component {
    private static final ComponentType<PlayerRef> TYPE = new ComponentType<>();
    private final UUID uuid;
    private final UUID worldUuid;
    private final Set<String> permissions;
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final PacketHandler packetHandler = new PacketHandler();

    public PlayerRef(UUID uuid, UUID worldUuid, Set<String> permissions) {
        this.uuid = uuid;
        this.worldUuid = worldUuid;
        this.permissions = permissions;
    }

    public static ComponentType<PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    /** The wildcard "*" grants every permission. */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || permissions.contains("*");
    }

    public void sendMessage(Message message) {
        messages.add(message);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }
}
