/* Stand-in for the game server's API (which cannot be had here): an event sent to one entity with Store.invoke. */
package com.hypixel.hytale.component;

public abstract class EcsEvent {
    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** What the event does once every system has seen it and none cancelled it. */
    protected void apply(Store<?> store, Ref<?> ref) {
    }
}
