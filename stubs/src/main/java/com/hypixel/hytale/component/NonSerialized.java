/* Stand-in for the game server's API (which cannot be had here): marks an entity that is not saved with the world. */
package com.hypixel.hytale.component;

public class NonSerialized implements Component {
    private static final NonSerialized INSTANCE = new NonSerialized();

    public static NonSerialized get() {
        return INSTANCE;
    }
}
