/* Stand-in for the game server's API (which cannot be had here): the event systems registered for a kind of store. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentRegistry<E> {
    private final List<EntityEventSystem<E, ?>> systems = new CopyOnWriteArrayList<>();
    private final ComponentType<NonSerialized> nonSerialized = new ComponentType<>();

    public void registerSystem(EntityEventSystem<E, ?> system) {
        systems.add(system);
    }

    public List<EntityEventSystem<E, ?>> getSystems() {
        return systems;
    }

    public ComponentType<NonSerialized> getNonSerializedComponentType() {
        return nonSerialized;
    }
}
