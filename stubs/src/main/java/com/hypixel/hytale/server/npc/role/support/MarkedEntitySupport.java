/* Stand-in for the game server's API (which cannot be had here): the entities an NPC has marked, in named and numbered slots. */
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkedEntitySupport implements Component {
    private static final ComponentType<MarkedEntitySupport> TYPE = new ComponentType<>();
    private final Map<Object, Ref<EntityStore>> marked = new ConcurrentHashMap<>();

    public static ComponentType<MarkedEntitySupport> getComponentType() {
        return TYPE;
    }

    public void setMarkedEntity(String slot, Ref<EntityStore> target) {
        mark(slot, target);
    }

    public void setMarkedEntity(int slot, Ref<EntityStore> target) {
        mark(slot, target);
    }

    /** The entity in a named (String) or numbered (Integer) slot, or null. */
    public Ref<EntityStore> getMarkedEntity(Object slot) {
        return marked.get(slot);
    }

    private void mark(Object slot, Ref<EntityStore> target) {
        if (target == null) marked.remove(slot); else marked.put(slot, target);
    }
}
