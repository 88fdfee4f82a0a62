/* Stand-in for the game server's API (which cannot be had here): why an entity is removed. */
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
