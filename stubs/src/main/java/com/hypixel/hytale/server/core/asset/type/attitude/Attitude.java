/* Stand-in for the game server's API (which cannot be had here): how an NPC role stands toward players. */
package com.hypixel.hytale.server.core.asset.type.attitude;

public enum Attitude {
    HOSTILE,
    NEUTRAL
}
