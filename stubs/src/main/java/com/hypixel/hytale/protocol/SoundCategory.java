/* Stand-in for the game server's API (which cannot be had here): the mixer channel of a sound. */
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    SFX
}
