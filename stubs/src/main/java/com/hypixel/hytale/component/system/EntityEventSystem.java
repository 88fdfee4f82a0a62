/* Stand-in for the game server's API (which cannot be had here): a system that handles one class of entity event. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.EcsEvent;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public abstract class EntityEventSystem<E, Ev extends EcsEvent> {
    private final Class<Ev> eventType;

    protected EntityEventSystem(Class<Ev> eventType) {
        this.eventType = eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> buffer, Ev event);

    public abstract Query<E> getQuery();

    public abstract Set<Dependency<E>> getDependencies();

    public SystemGroup<E> getGroup() {
        return null;
    }

    /** Hands the event to handle when it is of this system's class. */
    public void dispatch(ArchetypeChunk<E> chunk, Store<E> store, EcsEvent event) {
        if (eventType.isInstance(event)) handle(0, chunk, store, new CommandBuffer<>(), eventType.cast(event));
    }
}
