/* Stand-in for the game server's API (which cannot be had here): a piece of an entity's data. */
package com.hypixel.hytale.component;

public interface Component {
}
