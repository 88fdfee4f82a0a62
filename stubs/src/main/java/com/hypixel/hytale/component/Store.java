/* Stand-in for the game server's API (which cannot be had here): the entities of one world and their components. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class Store<E> {
    private final E externalData;
    private final ComponentRegistry<E> registry;
    private final List<Ref<E>> refs = new CopyOnWriteArrayList<>();

    public Store(E externalData, ComponentRegistry<E> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public E getExternalData() {
        return externalData;
    }

    public Ref<E> addEntity() {
        Ref<E> ref = new Ref<>();
        refs.add(ref);
        return ref;
    }

    public void removeEntity(Ref<E> ref, RemoveReason reason) {
        refs.remove(ref);
        ref.valid = false;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<E> ref, ComponentType<T> type) {
        return (T) ref.components.get(type);
    }

    public void putComponent(Ref<E> ref, ComponentType<?> type, Component component) {
        ref.components.put(type, component);
    }

    public Archetype<E> getArchetype(Ref<E> ref) {
        return new Archetype<>(ref.components.keySet());
    }

    public void forEachChunk(BiConsumer<ArchetypeChunk<E>, CommandBuffer<E>> consumer) {
        for (Ref<E> ref : refs) consumer.accept(new ArchetypeChunk<>(ref), new CommandBuffer<>());
    }

    /** Runs the systems of the event's class, grouped ones (the damage filter) first, then applies it. */
    public void invoke(Ref<E> ref, EcsEvent event) {
        ArchetypeChunk<E> chunk = new ArchetypeChunk<>(ref);
        registry.getSystems().stream()
                .sorted(Comparator.comparing((EntityEventSystem<E, ?> s) -> s.getGroup() == null))
                .forEach(system -> system.dispatch(chunk, this, event));
        if (!event.isCancelled()) event.apply(this, ref);
    }
}
