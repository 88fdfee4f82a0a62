/* Stand-in for the game server's API (which cannot be had here): a rotation in degrees. */
package com.hypixel.hytale.math.vector;

public record Rotation3f(float pitch, float yaw, float roll) {
}
