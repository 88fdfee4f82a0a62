/* Stand-in for the game server's API (which cannot be had here): an ordering hint between systems; the stand-in runs systems in registration order. */
package com.hypixel.hytale.component.dependency;

public interface Dependency<E> {
}
