/* Stand-in for the game server's API (which cannot be had here): the damage filter group, and the damage each entity has taken. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DamageModule {
    private static final DamageModule MODULE = new DamageModule();
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>();
    private final Map<Ref<?>, List<Damage>> taken = new ConcurrentHashMap<>();

    public static DamageModule get() {
        return MODULE;
    }

    public SystemGroup<EntityStore> getFilterDamageGroup() {
        return filterDamageGroup;
    }

    /** The damage that came through to this entity, oldest first. */
    public List<Damage> getDamageTaken(Ref<?> target) {
        return taken.computeIfAbsent(target, k -> new CopyOnWriteArrayList<>());
    }
}
