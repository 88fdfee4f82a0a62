/* Stand-in for the game server's API (which cannot be had here): a packet sent to a player. */
package com.hypixel.hytale.protocol;

public interface Packet {
}
