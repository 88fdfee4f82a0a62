/* Stand-in for the game server's API (which cannot be had here): the worlds and the online players. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Universe {
    private static final Universe UNIVERSE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() {
        return UNIVERSE;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public List<PlayerRef> getPlayers() {
        return players;
    }

    public World getWorld(UUID uuid) {
        return worlds.values().stream().filter(w -> w.getUuid().equals(uuid)).findFirst().orElse(null);
    }

    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }
}
