/* Stand-in for the game server's API (which cannot be had here): the hint "run last"; the stand-in keeps no order beyond registration. */
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency {
    private RootDependency() {
    }

    public static <E> Set<Dependency<E>> lastSet() {
        return Set.of();
    }
}
