/*
 * Builds one plug-in run per test: a PluginManager, a world named "world" with its entity store, a
 * config.json with short tick times, and then the plug-in loaded from target/classes with the test
 * directory as its data folder. A static block registers, once for all tests, the sound and NPC
 * roles that the tests spawn or expect. The remaining methods are read-only probes (guards by role
 * name, marker slots, damage taken, blocks.json records) plus join, cauldron and spawn to set the
 * scene. await polls every 20 ms and fails after 20 seconds.
 */
package de.fenmenex.slothguard;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.EcsEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;

/** The tests' host part: the game server's side, through the stand-in, around one loaded plug-in. */
class Host {
    /**
     * Attitude and action maps are the two traits the combat tests vary: FIGHTS holds
     * Melee_Attack, NO_FIGHT only Flee.
     */
    static final Attitude HOSTILE = Attitude.HOSTILE, NEUTRAL = Attitude.NEUTRAL;
    static final Map<String, String> FIGHTS = Map.of("Melee_Attack", "Swing"), NO_FIGHT = Map.of("Flee", "Run");

    static {
        // The base game's assets that the runs use.
        SoundEvent.getAssetMap().register("SFX_Unarmed_Impact", new SoundEvent(), null);
        // Hostile fighters. Crow is hostile without a fight action, Cow is a neutral fighter and
        // Rat is neutral without one.
        for (String role : List.of("Trork", "Scarak_Fighter", "Fenmenex_Pet", "Tamed_Wolf", "Horse")) {
            NPCPlugin.get().registerRole(role, HOSTILE, FIGHTS);
        }
        NPCPlugin.get().registerRole("Crow", HOSTILE, NO_FIGHT);
        NPCPlugin.get().registerRole("Cow", NEUTRAL, FIGHTS);
        NPCPlugin.get().registerRole("Rat", NEUTRAL, NO_FIGHT);
    }

    /**
     * Field initialisers run before the constructor body, so world and store exist before the
     * plug-in loads.
     */
    final PluginManager server = new PluginManager();
    final World world = Universe.get().addWorld("world");
    final Store<EntityStore> store = world.getEntityStore().getStore();
    final Path dir;
    final String config;

    /** Loads the plug-in with short ticks and the given settings written to its config.json first. */
    Host(Path dir, String... settings) throws Exception {
        this.dir = dir;
        // Settings are raw JSON fragments joined after the fixed tick values. For example,
        // "\"attackNeutral\": true" gives {"combatTickMs": 50, "blockScanTickMs": 100,
        // "attackNeutral": true}. A bad fragment yields a broken file, which the broken-config
        // test relies on.
        config = "{\"combatTickMs\": 50, \"blockScanTickMs\": 100" + (settings.length > 0 ? ", " : "")
                + String.join(", ", settings) + "}";
        Files.writeString(dir.resolve("config.json"), config);
        // Must follow the write, since the plug-in reads config.json while loading.
        server.load(Path.of("target/classes"), dir);
    }

    PlayerRef join(String... permissions) {
        // Every joined player stands at 0.5,64,0.5; permissions are passed as given, such as "*".
        return world.addPlayer(UUID.randomUUID(), new Vector3d(0.5, 64, 0.5), Set.of(permissions));
    }

    static int cauldronId() {
        return BlockType.getAssetMap().getIndex("Magic_Sloth_Guard");
    }

    /** A player joins and places a cauldron at 5,64,5; returns the player once its guards stand. */
    PlayerRef cauldron() {
        PlayerRef player = join();
        world.setBlock(5, 64, 5, cauldronId());
        // Waits until three guards exist.
        await(() -> guards().size() == 3);
        return player;
    }

    Ref<EntityStore> spawn(String role, double x, double y, double z) {
        // first() takes the entity ref from the result pair.
        return NPCPlugin.get().spawnEntity(store, NPCPlugin.get().getIndex(role), new Vector3d(x, y, z), null, null, null).first();
    }

    List<Ref<EntityStore>> guards() {
        List<Ref<EntityStore>> guards = new ArrayList<>();
        store.forEachChunk((chunk, buffer) -> {
            NPCEntity npc = chunk.getComponent(0, NPCEntity.getComponentType());
            // Guards are found by role name alone, so an untracked guard-role NPC counts too.
            if (npc != null && npc.getRoleName().equals("FenmenexSlothGuard_Sloth")) guards.add(chunk.getReferenceTo(0));
        });
        return guards;
    }

    TransformComponent transform(Ref<EntityStore> ref) {
        return store.getComponent(ref, TransformComponent.getComponentType());
    }

    Ref<EntityStore> marked(Ref<EntityStore> guard, Object slot) {
        // slot is either the string "LockedTarget" or the index 0; the result is null when nothing
        // is marked there.
        return store.getComponent(guard, MarkedEntitySupport.getComponentType()).getMarkedEntity(slot);
    }

    boolean lockedByAny(Ref<EntityStore> target) {
        // Compared by reference, so the target must be the very ref that was spawned.
        return guards().stream().anyMatch(g -> marked(g, "LockedTarget") == target);
    }

    static List<Damage> damage(Ref<EntityStore> ref) {
        return DamageModule.get().getDamageTaken(ref);
    }

    /** Sends the event from the player's entity; true when a system cancelled it. */
    boolean cancelled(PlayerRef player, EcsEvent event) {
        // The flag is read after every system has seen the event; an event left uncancelled has
        // already been applied by then.
        store.invoke(world.getEntityRef(player.getUuid()), event);
        return event.isCancelled();
    }

    /** The records in blocks.json; none while it is missing or half written. */
    JsonArray blocks() {
        // Any failure, such as a missing file, half-written JSON or no blocks array, gives an
        // empty array so await simply tries again.
        try {
            return json(dir.resolve("blocks.json")).getAsJsonArray("blocks");
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    static void await(BooleanSupplier condition) {
        // Deadline of 20 seconds from the call, checked between 20 ms sleeps.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the plug-in");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
