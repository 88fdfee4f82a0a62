/* Stand-in for the game server's API (which cannot be had here): what kind of damage it is. */
package com.hypixel.hytale.server.core.modules.entity.damage;

public enum DamageCause {
    PHYSICAL
}
