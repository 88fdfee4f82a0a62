/* Stand-in for the game server's API (which cannot be had here): the set of component types an entity has. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public class Archetype<E> implements Query<E> {
    private final Set<ComponentType<?>> types;

    Archetype(Set<ComponentType<?>> types) {
        this.types = types;
    }

    public static <E> Archetype<E> empty() {
        return new Archetype<>(Set.of());
    }

    public boolean contains(ComponentType<?> type) {
        return types.contains(type);
    }
}
