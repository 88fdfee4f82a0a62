/* Stand-in for the game server's API (which cannot be had here): a reference to one entity, valid until it is removed. */
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Ref<E> {
    final Map<ComponentType<?>, Component> components = new ConcurrentHashMap<>();
    volatile boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
