/*
 * Tests drive the loaded plug-in through one Host per test, each starting from its own config.json
 * in a fresh temporary directory. They poll what the plug-in leaves behind until it matches or
 * await gives up after 20 seconds: the rewritten config.json, the records in blocks.json, guard
 * NPC entities, damage taken, marked targets, player messages and cancelled block events. The
 * sections follow the plug-in's life: settings, recipe pack, start-up, cauldron discovery and
 * removal, guard upkeep, combat, leash, anti-stuck, protection and shutdown. The shared host field
 * lets stop shut down whatever server a test left running.
 */
package de.fenmenex.slothguard;

import static de.fenmenex.slothguard.Host.await;
import static de.fenmenex.slothguard.Host.damage;
import static de.fenmenex.slothguard.Host.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FenmenexSlothGuardTest {
    /**
     * Relative path, so it resolves against the working directory and not the per-test temporary
     * directory; the crafting test creates and checks the pack there.
     */
    static final Path PACK = Path.of("mods/FenmenexSlothGuardCrafting");
    /**
     * Same position as the cauldron Host.cauldron places, and used as the target of the block
     * protection events.
     */
    static final Vector3i AT = new Vector3i(5, 64, 5);
    /**
     * JUnit hands every test a new directory, so config.json and blocks.json never carry over from
     * one test to the next.
     */
    @TempDir
    Path dir;
    Host host;

    @AfterEach
    void stop() {
        // host stays null when the Host constructor threw. The first server in the crafting test
        // is shut down directly because it is never stored here.
        if (host != null) host.server.shutdown();
    }

    // 1. Start-up and settings

    @Test
    void configIsReadNormalisedClampedAndRewrittenWithDocs() throws Exception {
        // Inputs for normalising: actionRadius 0 and verticalRange -4 are both expected back as 1,
        // and the string list splits on commas and semicolons with spaces trimmed. The unknown key
        // stray must vanish from the rewritten file.
        host = new Host(dir, "\"actionRadius\": 0", "\"verticalRange\": -4", "\"neverAttackRoles\": \"Rat, Molerat;Scarak_*\"", "\"stray\": 1");
        JsonObject config = json(dir.resolve("config.json"));
        // Expected key order: _info first, then each setting right after its underscore-prefixed
        // doc key in this fixed order. Comparing the lists checks both that order and that stray
        // was dropped.
        List<String> keys = new ArrayList<>(List.of("_info"));
        for (String key : List.of("maxBlocksPerPlayer", "maxSlothsPerBlock", "actionRadius", "verticalRange", "attackNeutral",
                "alwaysAttackRoles", "neverAttackRoles", "debugLogging", "combatTickMs", "blockScanTickMs", "attackDamage",
                "attackIntervalMs", "attackRange", "craftingEnabled", "recipeEssenceQuantity")) {
            keys.add("_" + key);
            keys.add(key);
        }
        assertEquals(keys, new ArrayList<>(config.keySet()));
        assertEquals(1, config.get("actionRadius").getAsInt());
        assertEquals(1, config.get("verticalRange").getAsInt());
        // 50 comes from Host's prefix, so given values survive the rewrite. maxBlocksPerPlayer is
        // not set and comes back as its default of 3.
        assertEquals(50, config.get("combatTickMs").getAsInt());
        assertEquals(3, config.get("maxBlocksPerPlayer").getAsInt());
        // "Rat, Molerat;Scarak_*" becomes three entries, with the wildcard kept as written.
        assertEquals("[\"Rat\",\"Molerat\",\"Scarak_*\"]", config.get("neverAttackRoles").toString());
    }

    @Test
    void brokenConfigIsLeftUntouchedWarnedAboutAndDefaultsAreUsed() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        // Collects every record on the root logger. It is attached only while the plug-in loads,
        // because that is when the warning is logged, and removed in finally so it cannot catch
        // records from later tests.
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger("").addHandler(handler);
        try {
            // The fragment makes config.json invalid JSON.
            host = new Host(dir, "\"actionRadius\": [}");
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        // The file must still hold exactly the text Host wrote, so a config that fails to parse is
        // not rewritten.
        assertEquals(host.config, Files.readString(dir.resolve("config.json")));
        assertTrue(logged.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().contains("config.json could not be read")));
        // The start-up log line shows the defaults in use: actionRadius 20 and verticalRange 10.
        assertTrue(logged.stream().anyMatch(r -> r.getMessage().contains("actionRadius=20 verticalRange=10")));
    }

    // 2. Crafting recipe pack

    @Test
    void craftingOffDeletesThePackAndOnWritesTheRecipeAndRegistersIt() throws Exception {
        // The pack folder exists beforehand, so its deletion can be seen.
        Files.createDirectories(PACK);
        new Host(dir, "\"craftingEnabled\": false").server.shutdown();
        assertFalse(Files.exists(PACK));

        // A quantity of 0 is expected to be written into the recipe as 1.
        host = new Host(dir, "\"recipeEssenceQuantity\": 0");
        JsonObject manifest = json(PACK.resolve("manifest.json"));
        // The registration name is Group:Name from the manifest. AssetModule must know the pack
        // under that name with PACK as its root.
        String name = manifest.get("Group").getAsString() + ":" + manifest.get("Name").getAsString();
        assertEquals("Fenmenex:FenmenexSlothGuardCrafting", name);
        assertEquals(PACK, AssetModule.get().getAssetPack(name).root());
        JsonObject item = json(PACK.resolve("Server/Item/Items/Furniture/SlothGuard/Magic_Sloth_Guard.json"));
        assertTrue(item.has("BlockType"));
        JsonArray input = item.getAsJsonObject("Recipe").getAsJsonArray("Input");
        // Input index 1 is the essence entry; its quantity shows the clamped value.
        assertEquals("Ingredient_Life_Essence", input.get(1).getAsJsonObject().get("ItemId").getAsString());
        assertEquals(1, input.get(1).getAsJsonObject().get("Quantity").getAsInt());
    }

    // 3. Server start

    @Test
    void startBringsBackSavedCauldronsAndKnowsTheirVariants() throws Exception {
        // Truncated JSON. Start-up is expected to move it aside, unchanged, as blocks.json.broken.
        Files.writeString(dir.resolve("blocks.json"), "{\"blocks\": [{\"x\": 5,");
        new Host(dir).server.shutdown();
        assertEquals("{\"blocks\": [{\"x\": 5,", Files.readString(dir.resolve("blocks.json.broken")));
        String owner = UUID.randomUUID().toString();
        // Two saved cauldrons: the one at 5,64,5 gets guards, and the far one at 1000,64,1000 must
        // still be on file after shutdown (two records), so a record whose block is never seen is
        // kept.
        Files.writeString(dir.resolve("blocks.json"),
                "{\"blocks\": [{\"x\": 5, \"y\": 64, \"z\": 5, \"ownerUuid\": \"" + owner + "\", \"worldName\": \"world\"},"
                + " {\"x\": 1000, \"y\": 64, \"z\": 1000, \"ownerUuid\": \"nobody\", \"worldName\": \"world\"}]}");
        // Registers a lit variant as a child of Magic_Sloth_Guard. The block placed at the saved
        // position carries the variant's id, yet the cauldron must still be recognised.
        BlockType.getAssetMap().register("Magic_Sloth_Guard_Lit", new BlockType("Magic_Sloth_Guard_Lit"), "Magic_Sloth_Guard");
        host = new Host(dir);
        host.world.setBlock(5, 64, 5, BlockType.getAssetMap().getIndex("Magic_Sloth_Guard_Lit"));
        host.join();
        await(() -> host.guards().size() == 3);
        // The restored record keeps the owner it was saved with.
        assertEquals(owner, host.blocks().get(0).getAsJsonObject().get("ownerUuid").getAsString());
        host.server.shutdown();
        assertEquals(2, host.blocks().size());
    }

    // 4. Cauldron discovery

    @Test
    void placedCauldronIsRegisteredForThePlayerWithARingOfGuards() throws Exception {
        host = new Host(dir);
        // Two players end up near the cauldron. This one is about 14.1 blocks from the block
        // centre 5.5,5.5, while the one cauldron() adds at 0.5,0.5 is about 7.1 away. The record
        // must name the latter.
        host.world.addPlayer(UUID.randomUUID(), new Vector3d(15.5, 64, 15.5), Set.of());
        PlayerRef player = host.cauldron();
        await(() -> host.blocks().size() == 1);
        JsonObject record = host.blocks().get(0).getAsJsonObject();
        assertEquals(player.getUuid().toString(), record.get("ownerUuid").getAsString());
        assertEquals("world", record.get("worldName").getAsString());
        assertEquals(5, record.get("x").getAsInt());
        // Each guard must stand on a ring of radius 2 around the block centre, one block above the
        // cauldron.
        for (Ref<EntityStore> guard : host.guards()) {
            Vector3d at = host.transform(guard).getPosition();
            assertEquals(2.0, Math.hypot(at.x - 5.5, at.z - 5.5), 1e-9);
            assertEquals(65.0, at.y);
        }
    }

    @Test
    void nearbyCauldronBlocksArePartOfOneAndThePlayerLimitIsTold() throws Exception {
        // A limit of 2 lets the third distant block below trigger the message.
        host = new Host(dir, "\"maxBlocksPerPlayer\": 2");
        PlayerRef player = host.cauldron();
        // 7,65,3 lies 2, 1 and 2 blocks off the first cauldron and must not become its own record,
        // while 12,64,12 must.
        host.world.setBlock(7, 65, 3, Host.cauldronId());
        host.world.setBlock(12, 64, 12, Host.cauldronId());
        await(() -> host.blocks().size() == 2);
        assertTrue(host.blocks().toString().contains("\"x\":12") && !host.blocks().toString().contains("\"x\":7"));
        // A third separate cauldron goes past the limit of 2. The owner is told, and the record
        // count stays at 2.
        host.world.setBlock(-10, 64, -10, Host.cauldronId());
        await(() -> player.getMessages().contains(Message.raw("Maximum Magic Sloth Guards reached! (2) Remove one first.")));
        assertEquals(2, host.blocks().size());
    }

    // 5. Cauldron removal

    @Test
    void removedCauldronTakesItsGuardsAndLeavesBlocksJson() throws Exception {
        host = new Host(dir);
        host.cauldron();
        await(() -> host.blocks().size() == 1);
        // Setting id 0 clears the block.
        host.world.setBlock(5, 64, 5, 0);
        // blocks() also returns empty when the file is missing, so Files.exists makes sure the
        // empty list was actually written and the file was not deleted.
        await(() -> host.guards().isEmpty() && host.blocks().size() == 0 && Files.exists(dir.resolve("blocks.json")));
    }

    // 6. Guard upkeep

    @Test
    void untrackedGuardsAreSweptAndAGroupThatIsAllGoneComesBack() throws Exception {
        host = new Host(dir);
        // A guard-role NPC that no cauldron owns, spawned before any cauldron exists, is expected
        // to be removed.
        Ref<EntityStore> stray = host.spawn("FenmenexSlothGuard_Sloth", 30, 64, 30);
        host.cauldron();
        await(() -> !stray.isValid());
        List<Ref<EntityStore>> first = host.guards();
        // Removes the whole group. The three guards awaited next must all be new refs, none of the
        // removed ones.
        first.forEach(guard -> host.store.removeEntity(guard, RemoveReason.REMOVE));
        await(() -> host.guards().size() == 3);
        assertTrue(host.guards().stream().noneMatch(first::contains));
    }

    @Test
    void cauldronSavedWithoutAWorldIsAdoptedByThePopulatedWorldThatHasIt() throws Exception {
        // A record with neither worldName nor ownerUuid.
        Files.writeString(dir.resolve("blocks.json"), "{\"blocks\": [{\"x\": 5, \"y\": 64, \"z\": 5}]}");
        host = new Host(dir);
        host.world.setBlock(5, 64, 5, Host.cauldronId());
        host.join();
        // blocks.json is read once a try: it may be half written while the plug-in saves the adoption.
        await(() -> host.blocks().toString().contains("\"worldName\":\"world\"") && host.guards().size() == 3);
    }

    // 7. Combat

    @Test
    void guardsLockHitAndReleaseAHostile() throws Exception {
        host = new Host(dir);
        PlayerRef player = host.cauldron();
        // Spawned at the ring centre, one block above the cauldron, within reach of every guard.
        Ref<EntityStore> trork = host.spawn("Trork", 5.5, 65, 5.5);
        // Each guard must hold the target under both the "LockedTarget" slot and slot 0 before
        // damage is checked.
        await(() -> host.guards().stream().allMatch(g -> host.marked(g, "LockedTarget") == trork && host.marked(g, 0) == trork)
                && !damage(trork).isEmpty());
        Damage hit = damage(trork).get(0);
        assertTrue(host.guards().contains(((Damage.EntitySource) hit.getSource()).getRef()));
        // 25 is the damage when attackDamage is left unset.
        assertEquals(25.0f, hit.getAmount());
        assertEquals(new Damage.SoundEffect(SoundEvent.getAssetMap().getIndex("SFX_Unarmed_Impact")),
                hit.getMetaObject(Damage.IMPACT_SOUND_EFFECT));
        // The hit's particle and sound packets must reach the nearby player.
        assertTrue(player.getPacketHandler().getWritten().stream().anyMatch(p -> p instanceof SpawnParticleSystem));
        assertTrue(player.getPacketHandler().getWritten().stream().anyMatch(p -> p instanceof PlaySoundEvent3D));

        // Once the target is removed, both marker slots on every guard must clear.
        host.store.removeEntity(trork, RemoveReason.REMOVE);
        await(() -> host.guards().stream().allMatch(g -> host.marked(g, "LockedTarget") == null && host.marked(g, 0) == null));
    }

    @Test
    void targetRulesInTheirOrder() throws Exception {
        // Scarak_* is in both lists and Scarak_Fighter must be spared, so the never list beats the
        // always list. Rat is neutral and has no fight action, yet it is hit because the always
        // list names it.
        host = new Host(dir, "\"neverAttackRoles\": [\"Scarak_*\"]", "\"alwaysAttackRoles\": \"Scarak_*, Fenmenex_Pet;Tamed_Wolf;Rat\"");
        PlayerRef player = host.cauldron();
        List<Ref<EntityStore>> spared = new ArrayList<>();
        // Each of these must go unhit and unlocked. Fenmenex_Pet and Tamed_Wolf are spared despite
        // the always list. Crow has no fight action, Cow is neutral while attackNeutral is off,
        // and Horse is ridden by the player.
        for (String role : List.of("Scarak_Fighter", "Fenmenex_Pet", "Tamed_Wolf", "Crow", "Cow", "Horse")) {
            spared.add(host.spawn(role, 5.5, 65, 5.5));
        }
        // Index 5 is Horse; the player's entity is set as its rider.
        host.store.putComponent(spared.get(5), MountedByComponent.getComponentType(),
                new MountedByComponent(List.of(host.world.getEntityRef(player.getUuid()))));
        // 11 blocks above the ring is beyond the default verticalRange of 10, so this hostile
        // fighter is also spared.
        spared.add(host.spawn("Trork", 5.5, 65 + 11, 5.5));
        Ref<EntityStore> trork = host.spawn("Trork", 5.5, 65, 5.5);
        Ref<EntityStore> rat = host.spawn("Rat", 5.5, 65, 5.5);
        await(() -> !damage(trork).isEmpty() && !damage(rat).isEmpty());
        for (Ref<EntityStore> npc : spared) {
            assertTrue(damage(npc).isEmpty());
            assertFalse(host.lockedByAny(npc));
        }
    }

    @Test
    void neutralFightersOnlyWithAttackNeutral() throws Exception {
        // With attackNeutral on, Cow (neutral, with Melee_Attack) is hit, while Rat (neutral, with
        // only Flee) is neither hit nor locked.
        host = new Host(dir, "\"attackNeutral\": true");
        host.cauldron();
        Ref<EntityStore> rat = host.spawn("Rat", 5.5, 65, 5.5);
        Ref<EntityStore> cow = host.spawn("Cow", 5.5, 65, 5.5);
        await(() -> !damage(cow).isEmpty());
        assertTrue(damage(rat).isEmpty());
        assertFalse(host.lockedByAny(rat));
    }

    @Test
    void aHitNeedsAttackRangeAndWaitsForTheInterval() throws Exception {
        // A 60-second interval means each guard can land at most one hit during the test.
        host = new Host(dir, "\"attackIntervalMs\": 60000");
        host.cauldron();
        // Placed 10 blocks east of the centre: close enough to be locked, yet the next 300 ms must
        // pass without damage, so it is outside attack range.
        Ref<EntityStore> trork = host.spawn("Trork", 15.5, 65, 5.5);
        await(() -> host.guards().stream().allMatch(g -> host.marked(g, "LockedTarget") == trork));
        Thread.sleep(300);
        assertTrue(damage(trork).isEmpty());
        host.transform(trork).setPosition(new Vector3d(5.5, 65, 5.5));
        // Three hits, one per guard. The count must not grow 300 ms later because the interval has
        // not passed.
        await(() -> damage(trork).size() == 3);
        Thread.sleep(300);
        assertEquals(3, damage(trork).size());
    }

    // 8. Leash

    @Test
    void aGuardTooFarAwayIsSetBackOnTheRing() throws Exception {
        host = new Host(dir);
        host.cauldron();
        Ref<EntityStore> guard = host.guards().get(0);
        // 26 blocks from the centre, so the guard is expected to be put back at radius 2 and
        // height 65.
        host.transform(guard).setPosition(new Vector3d(5.5 + 26, 65, 5.5));
        await(() -> Math.abs(Math.hypot(host.transform(guard).getPosition().x - 5.5, host.transform(guard).getPosition().z - 5.5) - 2) < 1e-9);
        assertEquals(65.0, host.transform(guard).getPosition().y);
    }

    // 9. Anti-stuck

    @Test
    void aGuardThatDoesNotMoveIsLifted() throws Exception {
        host = new Host(dir);
        host.cauldron();
        Ref<EntityStore> guard = host.guards().get(0);
        // Nothing moves the guard, and it is expected to end up exactly 3 blocks above its spawn
        // height of 65.
        await(() -> host.transform(guard).getPosition().y == 65 + 3);
    }

    // 10. Guard protection

    @Test
    void playersCannotHurtGuardsButOthersCan() throws Exception {
        host = new Host(dir);
        PlayerRef player = host.cauldron();
        Ref<EntityStore> guard = host.guards().get(0);
        // Spawned far away at 100,64,100 so it does not fight; it only serves as a non-player
        // damage source.
        Ref<EntityStore> trork = host.spawn("Trork", 100, 64, 100);
        // Both hits are sent to the guard, player first. damage() lists them in that order: the
        // player's comes out as 0 and the NPC's stays at 7.
        host.store.invoke(guard, new Damage(new Damage.EntitySource(host.world.getEntityRef(player.getUuid())), DamageCause.PHYSICAL, 7));
        host.store.invoke(guard, new Damage(new Damage.EntitySource(trork), DamageCause.PHYSICAL, 7));
        assertEquals(0.0f, damage(guard).get(0).getAmount());
        assertEquals(7.0f, damage(guard).get(1).getAmount());
    }

    // 11. Cauldron protection

    @Test
    void anotherPlayerCannotBreakTheCauldron() throws Exception {
        host = new Host(dir);
        host.cauldron();
        PlayerRef other = host.join();
        // Breaking by a non-owner must be cancelled, leave the block in place and send exactly one
        // message.
        assertTrue(host.cancelled(other, new BreakBlockEvent(AT)));
        assertEquals(Host.cauldronId(), BlockAccess.getBlock(host.world, 5, 64, 5));
        assertEquals(List.of(Message.raw("This Magic Sloth Guard is owned by another player.")), other.getMessages());
    }

    @Test
    void ownerAndOperatorsMayDamageUseAndBreakTheCauldronOthersMayNot() throws Exception {
        host = new Host(dir);
        PlayerRef owner = host.cauldron();
        // The "*" permission gives this player operator rights here.
        PlayerRef operator = host.join("*");
        PlayerRef other = host.join();
        BlockType type = new BlockType("Magic_Sloth_Guard");
        for (PlayerRef player : List.of(owner, operator, other)) {
            boolean refused = player == other;
            // Only the third player is refused for damage and use; the owner and the operator are
            // not.
            assertEquals(refused, host.cancelled(player, new DamageBlockEvent(type, AT)));
            assertEquals(refused, host.cancelled(player, new UseBlockEvent.Pre(AT)));
        }
        // A break that is not cancelled is applied, so the block reads 0 afterwards.
        assertFalse(host.cancelled(operator, new BreakBlockEvent(AT)));
        assertEquals(0, BlockAccess.getBlock(host.world, 5, 64, 5));
        // Restores the cauldron so the owner's break can be checked as well.
        host.world.setBlock(5, 64, 5, Host.cauldronId());
        assertFalse(host.cancelled(owner, new BreakBlockEvent(AT)));
    }

    // 12. Server stop

    @Test
    void shutdownSavesTheCauldronsRemovesTheGuardsAndStopsTheTicks() throws Exception {
        host = new Host(dir);
        host.cauldron();
        await(() -> host.blocks().size() == 1);
        // Deletes the saved file so that any blocks.json found after shutdown must come from the
        // shutdown save.
        Files.delete(dir.resolve("blocks.json"));
        host.server.shutdown();
        assertEquals(1, host.blocks().size());
        assertTrue(host.guards().isEmpty());
        // 500 ms is about ten combat ticks and five block-scan ticks at Host's rates; the guards
        // must still be gone, so the ticks have stopped.
        Thread.sleep(500);
        assertTrue(host.guards().isEmpty());
    }
}
