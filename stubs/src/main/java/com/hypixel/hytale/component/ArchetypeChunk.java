/* Stand-in for the game server's API (which cannot be had here): a chunk of entities that share an archetype; here one entity a chunk. */
package com.hypixel.hytale.component;

public class ArchetypeChunk<E> {
    private final Ref<E> ref;

    ArchetypeChunk(Ref<E> ref) {
        this.ref = ref;
    }

    public Archetype<E> getArchetype() {
        return new Archetype<>(ref.components.keySet());
    }

    public int size() {
        return 1;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(int index, ComponentType<T> type) {
        return (T) ref.components.get(type);
    }

    public Ref<E> getReferenceTo(int index) {
        return ref;
    }
}
