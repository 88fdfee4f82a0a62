/* Stand-in for the game server's API (which cannot be had here): a group of systems that run before the others. */
package com.hypixel.hytale.component;

public class SystemGroup<E> {
}
