/* Stand-in for the game server's API (which cannot be had here): which entities a system is for; the stand-in sends every event to every system of its class. */
package com.hypixel.hytale.component.query;

public interface Query<E> {
}
