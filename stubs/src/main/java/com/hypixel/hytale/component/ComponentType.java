/* Stand-in for the game server's API (which cannot be had here): the key under which an entity holds one kind of component. */
package com.hypixel.hytale.component;

public final class ComponentType<T> {
}
