/* Stand-in for the game server's API (which cannot be had here): handed to systems and chunk walks; nothing here queues through it. */
package com.hypixel.hytale.component;

public class CommandBuffer<E> {
}
