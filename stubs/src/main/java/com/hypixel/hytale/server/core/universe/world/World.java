/* Stand-in for the game server's API (which cannot be had here): a world with its own thread, its loaded chunks and its entities. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.joml.Vector3d;

public class World {
    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final ChunkStore chunkStore = new ChunkStore();
    private final EntityStore entityStore = new EntityStore(this);
    private final ExecutorService thread;

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "World-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public int getPlayerCount() {
        return (int) Universe.get().getPlayers().stream().filter(p -> uuid.equals(p.getWorldUuid())).count();
    }

    /** The entity whose UUIDComponent holds this uuid, or null. */
    public Ref<EntityStore> getEntityRef(UUID entityUuid) {
        AtomicReference<Ref<EntityStore>> found = new AtomicReference<>();
        entityStore.getStore().forEachChunk((chunk, buffer) -> {
            UUIDComponent id = chunk.getComponent(0, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(entityUuid)) found.set(chunk.getReferenceTo(0));
        });
        return found.get();
    }

    /** Sets a block, loading its chunk first. */
    public void setBlock(int x, int y, int z, int blockId) {
        chunkStore.loadChunk(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)))
                .setBlock(x, y, z, blockId);
    }

    /** A player joins this world at the position: an entity with Player, PlayerRef, UUIDComponent and TransformComponent. */
    public PlayerRef addPlayer(UUID playerUuid, Vector3d position, Set<String> permissions) {
        PlayerRef player = new PlayerRef(playerUuid, uuid, permissions);
        Store<EntityStore> store = entityStore.getStore();
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, Player.getComponentType(), new Player());
        store.putComponent(ref, PlayerRef.getComponentType(), player);
        store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(playerUuid));
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
        Universe.get().getPlayers().add(player);
        return player;
    }
}
