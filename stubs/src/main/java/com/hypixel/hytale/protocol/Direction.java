/* Stand-in for the game server's API (which cannot be had here): a direction in a packet; the plug-in sends none. */
package com.hypixel.hytale.protocol;

public final class Direction {
}
