/* Stand-in for the game server's API (which cannot be had here): a chat message. */
package com.hypixel.hytale.server.core;

public record Message(String text) {
    public static Message raw(String text) {
        return new Message(text);
    }
}
