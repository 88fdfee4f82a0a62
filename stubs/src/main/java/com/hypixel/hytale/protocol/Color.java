/* Stand-in for the game server's API (which cannot be had here): a colour in a packet. */
package com.hypixel.hytale.protocol;

public record Color(byte red, byte green, byte blue) {
}
