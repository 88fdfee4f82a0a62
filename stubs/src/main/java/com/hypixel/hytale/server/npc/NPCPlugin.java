/* Stand-in for the game server's API (which cannot be had here): the NPC roles loaded from packs, and spawning NPCs. */
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import it.unimi.dsi.fastutil.Pair;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

public class NPCPlugin {
    private static final NPCPlugin PLUGIN = new NPCPlugin();
    private final Map<String, Integer> indices = new ConcurrentHashMap<>();
    private final List<Role> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() {
        return PLUGIN;
    }

    /** Adds a role, or loads it again under the index it already has. */
    public synchronized Role registerRole(String name, Attitude attitude, Map<String, String> interactionVars) {
        int index = indices.computeIfAbsent(name, k -> roles.size());
        Role role = new Role(index, name, attitude, interactionVars);
        if (index < roles.size()) roles.set(index, role); else roles.add(role);
        return role;
    }

    /** The role's index, or -1 for an unknown role. */
    public int getIndex(String name) {
        return indices.getOrDefault(name, -1);
    }

    /** Spawns an NPC of the role at the position: NPCEntity, TransformComponent, UUIDComponent, WorldSupport, MarkedEntitySupport. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Object model, Object onSpawn) {
        Role role = roles.get(roleIndex);
        NPCEntity npc = new NPCEntity(role);
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, NPCEntity.getComponentType(), npc);
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
        store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        store.putComponent(ref, WorldSupport.getComponentType(), new WorldSupport(role.getAttitude()));
        store.putComponent(ref, MarkedEntitySupport.getComponentType(), new MarkedEntitySupport());
        return Pair.of(ref, npc);
    }
}
