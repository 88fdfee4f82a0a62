/* Stand-in for the game server's API (which cannot be had here): a position in a packet. */
package com.hypixel.hytale.protocol;

public record Position(double x, double y, double z) {
}
