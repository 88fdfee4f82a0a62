/* Stand-in for the game server's API (which cannot be had here): a direction in a packet. */
package com.hypixel.hytale.protocol;

public record Direction(float yaw, float pitch, float roll) {
}
