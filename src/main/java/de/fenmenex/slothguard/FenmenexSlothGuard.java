/*
 * Runs a server plugin that keeps a group of guard NPCs around each registered cauldron block and
 * has them attack nearby NPCs. Setup loads config.json and either writes or deletes a crafting
 * asset pack. Start resolves the block and role indexes, restores blocks.json and schedules two
 * repeating tasks on the server executor. The block-scan task finds newly placed cauldrons near
 * players, drops removed ones, refills guard groups and sweeps guards no cauldron tracks; the
 * combat task, per world, collects targets once, then leashes, aims, strikes and unsticks each
 * cauldron's guards. Both tasks queue world work through world.execute, while activeBlocks and
 * playerBlockKeys are shared across threads, and four event systems zero player damage to tracked
 * guards and cancel block damage, breaking and use by non-owners without the wildcard permission.
 */
package de.fenmenex.slothguard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.builtin.mounts.MountedByComponent;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import it.unimi.dsi.fastutil.Pair;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * FenmenexSlothGuard -- Place the Magic Sloth Guard, sloth warriors spawn
 * automatically and defend the area around it.
 */
public class FenmenexSlothGuard extends JavaPlugin {

    // =========================================================================
    //  DATENMODELLE
    // =========================================================================

    private static class SlothGuardConfig {
        /**
         * loadConfig resets _info to this built-in text on every load, so an edit to it in
         * config.json does not last; writeConfigWithDocs always puts it first in the file.
         */
        String _info = "FenmenexSlothGuard v8.0.0 - Place a Magic Sloth Guard, sloth warriors auto-spawn. Every setting is explained in the _line above it.";
        /**
         * Checked against playerBlockKeys in scanForNewBlocks: a cauldron found while the nearest
         * player already owns this many is not registered, and that player gets a chat message
         * instead. Blocks restored from blocks.json are not checked against it.
         */
        int maxBlocksPerPlayer = 3;    // Maximale Magic Sloth Guards pro Spieler
        /**
         * Target number of tracked guards per cauldron. spawnSlothsForBlock spawns the difference
         * to the tracked list and also uses this value to space guards around a circle; zero or
         * less spawns nothing.
         */
        int maxSlothsPerBlock  = 3;    // Sloths pro Cauldron
        /**
         * Half-size of the square (largest of the x and z distances) in which
         * findHostilesForAllBlocks picks targets. loadConfig raises values below 1 to 1, and
         * leashSloths adds LEASH_BUFFER to get the pull-back distance.
         */
        int actionRadius       = 20;   // Such-Radius in Bloecken
        /**
         * Compared with the y distance from the cauldron top (y + 1.0). It is clamped to at least
         * 1 both in loadConfig and in findHostilesForAllBlocks.
         */
        int verticalRange      = 10;   // Max. Hoehenunterschied fuer Ziel-Erkennung
        boolean attackNeutral  = false; // Auch neutrale Mobs angreifen?
        /**
         * Checked by matchesAny before the attitude test, after the never list and the Fenmenex
         * and Tamed_ exclusions. loadConfig replaces an explicit null with an empty list.
         */
        List<String> alwaysAttackRoles = new ArrayList<>(); // Immer angreifen (Whitelist)
        List<String> neverAttackRoles  = new ArrayList<>(); // Nie angreifen (Blacklist)
        boolean debugLogging   = false; // Ausführliche Server-Logs (Ziel-Prüfung, Snap, Spawn)
        /**
         * Period of the combat task, read once when start schedules it, so a change only takes
         * effect after a restart.
         */
        int combatTickMs       = 1000; // Kampf-Tick Intervall ms
        int blockScanTickMs    = 5000; // Block-Scan Intervall ms
        float attackDamage     = 25.0f;  // Sloth-Angriffsschaden
        /**
         * Per-guard cooldown measured against slothLastAttack. With the default 1500 and a 1000 ms
         * combat tick, a guard that stays in range hits on every second tick.
         */
        int attackIntervalMs   = 1500; // Zeit zwischen Angriffen (ms)
        /**
         * Compared with the straight 3D distance between guard and target. A guard farther away
         * keeps its locked target but does not strike that tick.
         */
        float attackRange      = 2.5f;  // Wie nah muss der Sloth am Ziel sein um zu schlagen
        // Crafting: true -> a recipe at the Alchemy Bench is generated as an asset pack,
        // false -> the generated pack is deleted, admins hand the block out.
        boolean craftingEnabled    = true;
        // How much life essence the crafting costs. Only used with craftingEnabled=true.
        int    recipeEssenceQuantity = 50;
    }

    // =========================================================================
    private static final Map<String, String> CONFIG_DOCS = new java.util.LinkedHashMap<>();
    static {
        // The insertion order of this LinkedHashMap sets the key order in the written config.json;
        // each text is written under the setting's key with a leading underscore, directly above
        // the setting.
        CONFIG_DOCS.put("maxBlocksPerPlayer", "Most Magic Sloth Guard cauldrons one player may have placed at the same time. Default 3");
        CONFIG_DOCS.put("maxSlothsPerBlock", "Number of warriors each cauldron spawns and keeps alive. Default 3");
        CONFIG_DOCS.put("actionRadius", "Horizontal reach in blocks: warriors notice enemies inside a square of this half-size around the cauldron and may wander up to this distance (+5) before they are pulled back. Default 20");
        CONFIG_DOCS.put("verticalRange", "Vertical reach in blocks: enemies more than this many blocks above or below the cauldron are ignored, so the warriors do not chase mobs in caves far below them. Minimum 1. Default 10");
        CONFIG_DOCS.put("attackNeutral", "true = warriors also attack neutral mobs that can fight. Careful: in Hytale that includes livestock (cow, horse, goat, ram) and Klops traders, so combine it with neverAttackRoles. Default false");
        CONFIG_DOCS.put("alwaysAttackRoles", "List of NPC role names the warriors always attack, e.g. [\"Rat\", \"Scarak_*\"] (a trailing * matches every role starting with that text). Tamed creatures, ridden mounts and Fenmenex NPCs are still never attacked. Default [] (empty)");
        CONFIG_DOCS.put("neverAttackRoles", "List of NPC role names the warriors never attack, written as a list in square brackets, e.g. [\"Rat\", \"Molerat\"] (a trailing * is a wildcard). Default [] (empty)");
        CONFIG_DOCS.put("debugLogging", "true = prints every targeting decision, leash snap, spawn and sweep to the server console. Default false");
        CONFIG_DOCS.put("combatTickMs", "Milliseconds between two combat ticks (enemy scan + attack). Lower = faster reactions, more server load. Default 1000");
        CONFIG_DOCS.put("blockScanTickMs", "Milliseconds between two scans for placed or removed cauldrons. Default 5000");
        CONFIG_DOCS.put("attackDamage", "Damage of one warrior hit. Default 25.0");
        CONFIG_DOCS.put("attackIntervalMs", "Milliseconds a warrior waits between two hits. Default 1500");
        CONFIG_DOCS.put("attackRange", "Distance in blocks from which a warrior can hit its target. Default 2.5");
        CONFIG_DOCS.put("craftingEnabled", "true = the cauldron can be crafted at the Alchemy Bench (1 Alchemy_Cauldron_Big + recipeEssenceQuantity Ingredient_Life_Essence), false = no recipe, admins hand the block out. Default true");
        CONFIG_DOCS.put("recipeEssenceQuantity", "How many Ingredient_Life_Essence the recipe needs. Default 50");
    }
    /**
     * Asset id of the cauldron block. start adds its index and the indexes of its child variants
     * to allBlockIds, and the block-damage guard compares block type ids with this exact name.
     */
    private static final String BLOCK_NAME = "Magic_Sloth_Guard";
    /**
     * NPC role spawned as a guard. Its index in slothRoleIndex marks guards for the sweep and
     * keeps them out of the target search.
     */
    private static final String ROLE_NAME  = "FenmenexSlothGuard_Sloth";
    /**
     * With actionRadius 20, a guard is pulled back once it is more than 25 blocks from the
     * cauldron along x, z or y.
     */
    private static final int LEASH_BUFFER = 5; // Bloecke ueber dem Suchradius, bevor gezogen wird

    // Gespeicherter Block-Eintrag (persistierbar)
    private static class BlockRecord {
        /**
         * Block coordinates as registered by the scan; posKey of these three is the entry's key in
         * activeBlocks.
         */
        int x, y, z;
        /**
         * UUID as text. loadBlocks leaves the owner null when this is null or not a valid UUID.
         */
        String ownerUuid;
        /**
         * Null for records written without a world; resolveWorlds then gives the block to a
         * populated world that has a cauldron at that spot.
         */
        String worldName;
    }
    /**
     * Top-level shape of blocks.json: one object holding the list of records.
     */
    private static class BlockDataFile {
        List<BlockRecord> blocks = new ArrayList<>();
    }

    // Runtime-Daten pro aktivem Cauldron
    private static class GuardBlockData {
        /**
         * Guards spawn and are leashed around (x + 0.5, y + 1.0, z + 0.5), the top centre of this
         * block.
         */
        int x, y, z;
        /**
         * Null until resolveWorlds finds the world. Scanning, combat and the chunk check skip a
         * block while this is null.
         */
        World world;  // Welt - resolved at runtime from the worldName
        String worldName; // Persisted
        UUID ownerUuid;
        /**
         * Copy-on-write so the scan task, the combat job and the damage system can iterate it
         * while a world thread prunes dead entries with removeIf.
         */
        List<UUID> slothEntityUuids = new CopyOnWriteArrayList<>();
        // Zielbindung: UUID des Ziels, das der Sloth zuletzt angepeilt hat
        Map<UUID, UUID> slothTargets = new HashMap<>();       // slothUUID -> targetUUID
        /**
         * Epoch milliseconds of the guard's last hit; a missing entry lets the guard hit at once.
         */
        Map<UUID, Long> slothLastAttack = new HashMap<>();     // slothUUID -> lastAttackTimestamp
        // Anti-Stuck: zuletzt bekannte Position je Sloth + Zeitpunkt, seit dem er dort fest sitzt
        Map<UUID, Vector3d> slothLastPos = new HashMap<>();
        /**
         * Epoch milliseconds from which the guard was first seen not to move a full block on any
         * axis; cleared on movement, on a leash snap and after a lift.
         */
        Map<UUID, Long> slothStuckSince = new HashMap<>();
    }

    // =========================================================================
    //  FELDER
    // =========================================================================

    private SlothGuardConfig config = new SlothGuardConfig();
    /**
     * Pretty-printing Gson used for blocks.json, for the generated recipe asset and to map the
     * parsed config onto SlothGuardConfig.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Registered cauldrons keyed by posKey. The scan task and world threads write it, and the
     * combat job and event systems read it, so it is a concurrent map.
     */
    private final ConcurrentHashMap<Long, GuardBlockData> activeBlocks = new ConcurrentHashMap<>();
    // Owner-UUID -> Set von Positions-Keys der Bloecke die ihm gehoeren
    private final ConcurrentHashMap<UUID, Set<Long>> playerBlockKeys = new ConcurrentHashMap<>();
    // Rollen-Entscheidungs-Cache: welche NPC-Roles die Sloths bekaempfen duerfen.
    // Key=roleIndex -> Ergebnis
    private final ConcurrentHashMap<Integer, Boolean> attackDecisionCache = new ConcurrentHashMap<>();
    /**
     * Stays -1 until start resolves ROLE_NAME; spawning and sweeping return at once while it is
     * negative.
     */
    private int slothRoleIndex = -1;
    /**
     * Block type indexes that count as a cauldron: the base block plus its variants, filled once
     * in start. While it is empty, scanForBlocks does nothing.
     */
    private final Set<Integer> allBlockIds = new HashSet<>();
    /**
     * Stays -1 when the sound asset could not be resolved; hits then carry no impact sound and no
     * sound packet is sent.
     */
    private int impactSoundIndex = -1;
    /**
     * Kept so shutdown can cancel the repeating task; the block-scan handle below serves the same
     * purpose.
     */
    private ScheduledFuture<?> combatTick;
    private ScheduledFuture<?> blockScanTick;
    /**
     * Volatile flag for the one-time reset of guard tracking on the first scan cycle that finds a
     * player online.
     */
    private volatile boolean cleanupDone = false;
    // Zeitpunkt des letzten Sweeps nach unverfolgten Sloths
    private long lastSweep = 0L;
    // Anti-Stuck Schwelle
    private static final long STUCK_TIME_MS = 3000L; // 3s ohne Bewegung = festgefahren


    // =========================================================================
    //  BOOTSTRAP
    // =========================================================================

    public FenmenexSlothGuard(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * Loads config first because the crafting choice and every later setting come from it, then
     * registers the four event systems on the entity store.
     */
    @Override
    protected void setup() {
        loadConfig();
        // Recipe as a generated asset pack in mods/FenmenexSlothGuardCrafting, only with
        // craftingEnabled; otherwise the generated pack folder is deleted.
        if (config.craftingEnabled) {
            generateRecipe();
        } else {
            // Removes the generated pack folder with all its content, so a recipe written by an
            // earlier run with crafting enabled is no longer on disk.
            deleteDir(new File("mods/FenmenexSlothGuardCrafting"));
        }
        // Damage filter for guards; the other three systems cancel block damage, breaking and use
        // at registered cauldrons.
        this.getEntityStoreRegistry().registerSystem(new SlothDefenseSystem());
        this.getEntityStoreRegistry().registerSystem(new SlothGuardDamageBlockSystem());
        this.getEntityStoreRegistry().registerSystem(new SlothGuardBreakBlockSystem());
        this.getEntityStoreRegistry().registerSystem(new SlothGuardUseBlockSystem());
    }

    /** assets-pack at runtime in mods/FenmenexSlothGuardCrafting erzeugen */
    private void generateRecipe() {
        // Builds a small asset pack on disk: a manifest, then a copy of the bundled cauldron item
        // asset with a Recipe object added, and registers that pack with the asset module. Every
        // failure is swallowed, so a missing bundled asset or an unwritable folder only leaves the
        // cauldron uncraftable.
        try {
            File craftDir = new File("mods/FenmenexSlothGuardCrafting");
            craftDir.mkdirs();
            // The manifest is rewritten on every start; registerPack below reads the pack from
            // this folder.
            Files.writeString(new File(craftDir, "manifest.json").toPath(),
                "{\"Group\":\"Fenmenex\",\"Name\":\"FenmenexSlothGuardCrafting\",\"Version\":\"1.0.0\","
                + "\"ServerVersion\":\"*\"}");

            String assetRel = "Server/Item/Items/Furniture/SlothGuard/Magic_Sloth_Guard.json";
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(assetRel)) {
                // This return leaves the whole method, so without the bundled item asset the pack
                // is not registered either.
                if (in == null) return;
                JsonObject asset = JsonParser.parseString(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();

                // Recipe: one Alchemy_Cauldron_Big plus at least one Ingredient_Life_Essence, five
                // seconds, no knowledge needed. With recipeEssenceQuantity 50 the inputs are 1 and
                // 50; with 0 or less the essence count becomes 1.
                JsonObject recipe = new JsonObject();
                recipe.addProperty("TimeSeconds", 5);
                recipe.addProperty("KnowledgeRequired", false);
                JsonArray input = new JsonArray();
                JsonObject cauldron = new JsonObject();
                cauldron.addProperty("ItemId", "Alchemy_Cauldron_Big");
                cauldron.addProperty("Quantity", 1);
                input.add(cauldron);
                JsonObject essence = new JsonObject();
                essence.addProperty("ItemId", "Ingredient_Life_Essence");
                essence.addProperty("Quantity", Math.max(1, config.recipeEssenceQuantity));
                input.add(essence);
                recipe.add("Input", input);
                // Crafting at the alchemy bench, category Alchemy_Potions
                JsonArray reqs = new JsonArray();
                JsonObject bench = new JsonObject();
                bench.addProperty("Id", "Alchemybench");
                bench.addProperty("Type", "Crafting");
                JsonArray cats = new JsonArray();
                cats.add("Alchemy_Potions");
                bench.add("Categories", cats);
                reqs.add(bench);
                recipe.add("BenchRequirement", reqs);
                // JsonObject.add replaces any Recipe the bundled asset already had.
                asset.add("Recipe", recipe);

                // Written under the same relative path inside the pack as in the plugin resources,
                // so the pack holds an item asset at that path that carries the recipe.
                File out = new File(craftDir, assetRel);
                out.getParentFile().mkdirs();
                Files.writeString(out.toPath(), gson.toJson(asset));
            }

            String packName = "Fenmenex:FenmenexSlothGuardCrafting";
            // Registration is skipped when a pack with this name already exists, so a repeated
            // call does not register it twice.
            if (AssetModule.get().getAssetPack(packName) == null) {
                AssetModule.get().registerPack(packName, craftDir.toPath(), getManifest(),
                    AssetPack.PackSource.MODS);
            }
        } catch (Exception ignored) {
            // Crafting ist optional
        }
    }

    /**
     * Deletes depth first, files and subfolders before the folder itself, because a folder with
     * content cannot be removed. Failed deletions are not reported; a null listing goes straight
     * to deleting the folder.
     */
    private void deleteDir(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] children = dir.listFiles();
        if (children != null) for (File c : children) {
            if (c.isDirectory()) deleteDir(c); else c.delete();
        }
        dir.delete();
    }

    /**
     * Resolves the guard role, the cauldron block ids and the impact sound, restores blocks.json,
     * then schedules the two repeating tasks. Each task body catches its own exceptions, because a
     * periodic task that throws is never run again by a scheduled executor.
     */
    @Override
    protected void start() {
        slothRoleIndex = NPCPlugin.get().getIndex(ROLE_NAME);

        // The base block and all of its variants count as a cauldron.
        try {
            // If resolving the base block throws, the outer catch leaves allBlockIds empty and the
            // scan task then does nothing.
            int parentBlockId = BlockType.getAssetMap().getIndex(BLOCK_NAME);
            allBlockIds.add(parentBlockId);
            try {
                // Each variant is resolved on its own, so one bad variant does not drop the others
                // or the base block.
                Set<String> variants = BlockType.getAssetMap().getChildren(BLOCK_NAME);
                if (variants != null) {
                    for (String variantId : variants) {
                        try {
                            allBlockIds.add(BlockType.getAssetMap().getIndex(variantId));
                        } catch (Exception ignored) {
                            // Ein nicht ladbares Varianten-Asset soll die Basisblock-Erkennung nicht blockieren.
                        }
                    }
                }
            } catch (Exception ignored) {
                // Varianten sind optional; Magic_Sloth_Guard bleibt angemeldet.
            }
        } catch (Exception ignored) {}
        // A failure leaves -1, which only removes the sound from hits.
        try { impactSoundIndex = SoundEvent.getAssetMap().getIndex("SFX_Unarmed_Impact"); } catch (Exception ignored) {}

        // Gespeicherte Bloecke aus blocks.json laden
        loadBlocks();
        // Kampf-Tick starten
        combatTick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> { try { processCombatTick(); } catch (Exception e) {} },
                config.combatTickMs, config.combatTickMs, TimeUnit.MILLISECONDS);

        // Block-Scan-Tick starten (entdeckt neue Bloecke automatisch)
        blockScanTick = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> { try { scanForBlocks(); } catch (Exception e) {} },
                config.blockScanTickMs, config.blockScanTickMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops both tasks, saves before clearing so blocks.json still lists every cauldron, then
     * queues removal of each tracked guard on its world's thread. Those removals run later, after
     * the maps below are already empty.
     */
    @Override
    protected void shutdown() {
        if (combatTick != null) combatTick.cancel(false);
        if (blockScanTick != null) blockScanTick.cancel(false);
        saveBlocks();
        for (GuardBlockData data : activeBlocks.values()) {
            for (UUID uuid : data.slothEntityUuids) {
                despawnEntity(uuid, data.world);
            }
        }
        activeBlocks.clear();
        playerBlockKeys.clear();
    }

    // =========================================================================
    //  CONFIG
    // =========================================================================
    private void debug(String msg) {
        // Plain stdout, and only when debugLogging is on; logInfo and logWarn go through the
        // plugin logger instead.
        if (config.debugLogging) System.out.println("[FenmenexSlothGuard] " + msg);
    }


    /**
     * Parses config.json, lets Gson map it onto a new SlothGuardConfig so keys absent from the
     * file keep their field defaults, fixes out-of-range values and rewrites the file with doc
     * lines. A missing file is created; a file that exists but cannot be parsed is left untouched,
     * and defaults apply for this run.
     */
    private void loadConfig() {
        Path dataDir = getDataDirectory();
        Path configFile = dataDir.resolve("config.json");
        SlothGuardConfig loaded = null;
        boolean writeConfigFile = true;
        try { Files.createDirectories(dataDir); } catch (Exception e) {}
        if (Files.exists(configFile)) {
            try {
                JsonObject raw = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
                // Role lists are expected as arrays; a plain string is split into an array.
                normalizeRoleList(raw, "alwaysAttackRoles");
                normalizeRoleList(raw, "neverAttackRoles");
                // Gson fails on a string where a list is expected; normalizeRoleList turns such
                // values into arrays first for the two role keys.
                loaded = gson.fromJson(raw, SlothGuardConfig.class);
            } catch (Exception e) {
                // Fehlerhafte Konfiguration wird nicht durch Defaults ueberschrieben: die Datei bleibt
                // unberuehrt, bis sie korrigiert wird.
                writeConfigFile = false;
                loaded = new SlothGuardConfig();
                logWarn("config.json could not be read: " + (e.getMessage() != null ? e.getMessage().replace('\n', ' ') : e.toString()) + " -> the file is left untouched and the default settings are used until it is fixed: " + configFile.toAbsolutePath());
            }
        }
        // loaded is null only when no config file existed.
        config = loaded != null ? loaded : new SlothGuardConfig();
        // Explicit nulls from the file become empty lists so the lists can be iterated and logged
        // later.
        if (config.alwaysAttackRoles == null) config.alwaysAttackRoles = new ArrayList<>();
        if (config.neverAttackRoles == null) config.neverAttackRoles = new ArrayList<>();
        // Clamps: a vertical range or radius of zero or less becomes 1.
        if (config.verticalRange < 1) config.verticalRange = 1;
        if (config.actionRadius < 1) config.actionRadius = 1;
        // _info always carries the built-in text, whatever the file said.
        config._info = new SlothGuardConfig()._info;
        // Also creates a missing file, and adds doc lines and any new settings to an existing one.
        if (writeConfigFile) writeConfigWithDocs(configFile);
        logInfo("config: " + configFile.toAbsolutePath()
                + " | actionRadius=" + config.actionRadius
                + " verticalRange=" + config.verticalRange
                + " attackNeutral=" + config.attackNeutral
                + " alwaysAttackRoles=" + config.alwaysAttackRoles
                + " neverAttackRoles=" + config.neverAttackRoles);
    }
    /**
     * Converts a role list written as a single string (separated by comma or semicolon)
     * into a JSON array. Any other non-array value becomes an empty array.
     */
    private static void normalizeRoleList(JsonObject raw, String key) {
        // Example: the string "Rat; Molerat," splits on commas and semicolons into ["Rat",
        // "Molerat"], with empty pieces dropped. A number or boolean becomes its text, so true
        // becomes ["true"]; an object becomes an empty array. Null values and arrays are left as
        // they are.
        com.google.gson.JsonElement value = raw.get(key);
        if (value == null || value.isJsonNull() || value.isJsonArray()) return;
        JsonArray array = new JsonArray();
        if (value.isJsonPrimitive()) {
            for (String item : value.getAsString().split("[,;]")) {
                String role = item.trim();
                if (!role.isEmpty()) array.add(new JsonPrimitive(role));
            }
        }
        raw.add(key, array);
    }

    /**
     * Writes the config as pretty JSON. Each documented entry is preceded by a "_key" description.
     * Fields without documentation are appended at the end.
     */
    private void writeConfigWithDocs(Path configFile) {
        // Resulting order: _info, _maxBlocksPerPlayer, maxBlocksPerPlayer, _maxSlothsPerBlock,
        // maxSlothsPerBlock and so on in CONFIG_DOCS order. Underscore keys from the old file are
        // not carried over, because the tree is built from the config object, whose only
        // underscore field is _info.
        try {
            JsonObject current = gson.toJsonTree(config).getAsJsonObject();
            JsonObject ordered = new JsonObject();
            ordered.add("_info", current.get("_info"));
            for (Map.Entry<String, String> doc : CONFIG_DOCS.entrySet()) {
                // A doc key without a matching config field is skipped, so no description is
                // written without its setting.
                if (!current.has(doc.getKey())) continue;
                ordered.addProperty("_" + doc.getKey(), doc.getValue());
                ordered.add(doc.getKey(), current.get(doc.getKey()));
            }
            for (Map.Entry<String, com.google.gson.JsonElement> entry : current.entrySet()) {
                String key = entry.getKey();
                // Skips keys already placed and every key starting with an underscore.
                if (ordered.has(key) || key.startsWith("_")) continue;
                ordered.add(key, entry.getValue());
            }
            // HTML escaping is turned off so characters such as = in the doc texts stay readable
            // instead of appearing as unicode escapes.
            String pretty = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(ordered);
            // Writes config.json.tmp beside the target first; the move below then swaps it in.
            Path tmp = configFile.resolveSibling(configFile.getFileName() + ".tmp");
            Files.writeString(tmp, pretty);
            // Atomar ersetzen, damit ein Absturz mitten im Schreiben keine halbe Datei hinterlaesst.
            Files.move(tmp, configFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // A failed write is only logged; the settings already loaded stay in force.
            logWarn("config.json could not be written: " + e);
        }
    }

    // Hytale-Logger bevorzugt; stdout als Rueckfall, nie das
    // Plugin toeten weil das Loggen nicht geklappt hat.
    private void logInfo(String msg) {
        // The message is passed as an argument to %s, so a percent sign inside it is not read as a
        // format code.
        try { getLogger().atInfo().log("[FenmenexSlothGuard] %s", msg); }
        catch (Throwable t) { System.out.println("[FenmenexSlothGuard] " + msg); }
    }

    private void logWarn(String msg) {
        try { getLogger().atWarning().log("[FenmenexSlothGuard] %s", msg); }
        catch (Throwable t) { System.out.println("[FenmenexSlothGuard] WARNING " + msg); }
    }

    // =========================================================================
    //  PERSISTENZ
    // =========================================================================

    private synchronized void saveBlocks() {
        // Synchronized because world threads call it from the scan, adoption and removal paths at
        // the same time. It rebuilds the whole file from activeBlocks on each call; guard UUIDs
        // are not stored. getBytes uses the platform default charset, and errors are not reported.
        try {
            BlockDataFile data = new BlockDataFile();
            for (GuardBlockData block : activeBlocks.values()) {
                BlockRecord record = new BlockRecord();
                record.x = block.x; record.y = block.y; record.z = block.z;
                record.ownerUuid = block.ownerUuid != null ? block.ownerUuid.toString() : null;
                record.worldName = block.worldName;
                data.blocks.add(record);
            }
            Path blocksFile = getDataDirectory().resolve("blocks.json");
            Files.createDirectories(getDataDirectory());
            Files.write(blocksFile, gson.toJson(data).getBytes());
        } catch (Exception e) {}
    }

    /**
     * Runs once from start, before the tasks are scheduled, and fills activeBlocks and
     * playerBlockKeys. World refs stay null here and are filled in later by resolveWorlds.
     * Restored blocks are not checked against maxBlocksPerPlayer.
     */
    private void loadBlocks() {
        Path blocksFile = getDataDirectory().resolve("blocks.json");
        try {
            if (!Files.exists(blocksFile)) return;
            String json = new String(Files.readAllBytes(blocksFile));
            BlockDataFile data = gson.fromJson(json, BlockDataFile.class);
            if (data == null || data.blocks == null) return;
            for (BlockRecord record : data.blocks) {
                // Two records with the same coordinates share one key, so the later record
                // replaces the earlier in activeBlocks.
                long key = posKey(record.x, record.y, record.z);
                GuardBlockData block = new GuardBlockData();
                block.x = record.x; block.y = record.y; block.z = record.z;
                // An unparsable ownerUuid leaves the block without an owner, like a record saved
                // without one, and the loop goes on with the next record.
                try { block.ownerUuid = record.ownerUuid != null ? UUID.fromString(record.ownerUuid) : null; } catch (IllegalArgumentException e) {}
                block.worldName = record.worldName;
                activeBlocks.put(key, block);
                trackBlockOwner(block.ownerUuid, key);
            }
        } catch (Exception e) {
            // An unreadable file is kept as blocks.json.broken, so the next save cannot overwrite the
            // cauldrons it still holds.
            try { Files.move(blocksFile, blocksFile.resolveSibling("blocks.json.broken"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
            logWarn("blocks.json could not be read: " + e + " -> it is kept as blocks.json.broken");
        }
    }

    // =========================================================================
    //  OWNER-TRACKING (per-player index)
    // =========================================================================

    private void trackBlockOwner(UUID owner, long posKey) {
        // Owner sets are concurrent key sets because world threads add to them while other threads
        // count them. A null owner is never indexed and counts toward nobody's limit.
        if (owner == null) return;
        playerBlockKeys.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(posKey);
    }

    /**
     * Drops the owner's entry once the set is empty, so the map keeps no players without
     * cauldrons.
     */
    private void untrackBlockOwner(UUID owner, long posKey) {
        if (owner == null) return;
        Set<Long> keys = playerBlockKeys.get(owner);
        if (keys != null) {
            keys.remove(posKey);
            if (keys.isEmpty()) playerBlockKeys.remove(owner);
        }
    }

    /**
     * Number of registered cauldrons indexed for this owner; a null owner counts as 0.
     */
    private int getPlayerBlockCount(UUID owner) {
        if (owner == null) return 0;
        Set<Long> keys = playerBlockKeys.get(owner);
        return keys != null ? keys.size() : 0;
    }

    // x: 26 bits from bit 37, y: 10 bits from bit 26, z: 26 bits from bit 0 (no overlap)
    private static long posKey(int x, int y, int z) {
        // Example: (10, 64, -5) gives (30,000,010 << 37) | (576 << 26) | 29,999,995. Keys stay
        // distinct only while x + 30,000,000 and z + 30,000,000 lie in 0 to 67,108,863 and y + 512
        // in 0 to 1023, so y runs from -512 to 511; for z below -30,000,000 the int term turns
        // negative and sign-extends into the upper bits.
        return ((long)(x + 30_000_000) << 37) | ((long)(y + 512) << 26) | (z + 30_000_000);
    }

    /**
     * Matches only the exact registered coordinates; the key holds no world.
     */
    private GuardBlockData findBlockAt(int x, int y, int z) {
        return activeBlocks.get(posKey(x, y, z));
    }


    /** True for server operators (wildcard permission). */
    private static boolean isOp(PlayerRef pr) {
        // Holding the wildcard permission counts as operator; an exception while checking counts
        // as not an operator.
        try { return pr.hasPermission("*"); } catch (Exception e) { return false; }
    }

    // =========================================================================
    //  WORLD-LOOKUP (blocks belong to a world, no single global world)
    // =========================================================================

    private static World worldByName(String name) {
        // Linear search by name over all loaded worlds. A null name or any failure gives null, and
        // the block then waits for a later scan.
        if (name == null) return null;
        try {
            for (World w : Universe.get().getWorlds().values())
                if (name.equals(w.getName())) return w;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Resolves world refs of persisted blocks by their world name. Blocks saved without
     * a world name are adopted by a populated world that has the cauldron at their position.
     */
    private void resolveWorlds() {
        // Runs on the scan task every cycle. A block with a world name only gets a name lookup. A
        // block without one queues a check on each populated world's thread, and the first world
        // with a cauldron there claims it and saves, which makes the later queued checks return
        // early. A world without players is not checked.
        for (GuardBlockData data : activeBlocks.values()) {
            if (data.world != null) continue;
            if (data.worldName != null) {
                // If the named world is not loaded, world stays null and the lookup is repeated on
                // the next cycle.
                data.world = worldByName(data.worldName);
                continue;
            }
            for (World world : Universe.get().getWorlds().values()) {
                if (world.getPlayerCount() <= 0) continue;
                world.execute(() -> {
                    try {
                        if (data.world != null) return;
                        Integer id = blockIdAt(world, data.x, data.y, data.z);
                        if (id != null && allBlockIds.contains(id)) {
                            data.world = world;
                            data.worldName = world.getName();
                            saveBlocks();
                            debug("Adopted legacy cauldron at " + data.x + "," + data.y + "," + data.z
                                    + " into world '" + world.getName() + "'");
                        }
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    /**
     * Returns null when the chunk column has no BlockChunk component or when anything throws;
     * callers read null as unknown rather than as not a cauldron.
     */
    private static Integer blockIdAt(World world, int x, int y, int z) {
        try {
            BlockChunk bc = world.getChunkStore().getChunkComponent(
                    ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)),
                    BlockChunk.getComponentType());
            if (bc == null) return null;
            return BlockAccess.getBlock(world, x, y, z);
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================================
    //  BLOCK-SCANNER
    // Entdeckt Bloecke in Spieler-Naehe durch Blockpolling
    // =========================================================================

    /**
     * Chunk-Schutz: Sloths und Leash arbeiten nur an Bloecken, deren Chunk geladen ist.
     */
    private boolean isBlockChunkLoaded(GuardBlockData data) {
        // Guards are leashed, aimed and refilled only while this is true. It is also false for a
        // block without a world yet and on any exception.
        if (data.world == null) return false;
        try {
            long chunkIndex = ChunkUtil.indexChunk(
                    ChunkUtil.chunkCoordinate(data.x),
                    ChunkUtil.chunkCoordinate(data.z));
            return BlockAccess.getChunkIfLoaded(data.world, chunkIndex) != null;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Scan task body on the scheduler thread; it does nothing until cauldron ids are known and a
     * player is online. Each cycle runs a one-time tracking reset, world resolution, a sweep at
     * most every 10 s, a removal check per block, a refill of groups with no tracked guards, then
     * the search near players. All entity and block work is queued on the owning world's thread.
     */
    private void scanForBlocks() {
        if (allBlockIds.isEmpty()) return;
        if (Universe.get().getPlayers().isEmpty()) return;

        // Einmalig nach dem Start: Sloth-Tracking leeren. Die alten Entitaeten raeumt der Sweep weg.
        if (!cleanupDone) {
            // The flag is set before clearing so the reset happens once even if later steps throw.
            // With the lists emptied, the sweep treats every guard entity still in a world as
            // untracked, and the refill step spawns fresh guards.
            cleanupDone = true;
            for (GuardBlockData data : activeBlocks.values()) {
                data.slothEntityUuids.clear();
                data.slothTargets.clear();
                data.slothLastAttack.clear();
                data.slothLastPos.clear();
                data.slothStuckSince.clear();
            }
        }

        // Welt-Referenzen der persistierten Bloecke nachziehen
        resolveWorlds();

        // Alle 10 s: jede NPC mit unserer Rolle, die von keinem activeBlock getrackt wird, despawnen
        long now = System.currentTimeMillis();
        // lastSweep is only used on this scan thread. With the default 5000 ms scan period, the
        // sweep runs on every second cycle, starting with the first.
        if (now - lastSweep >= 10_000L) {
            lastSweep = now;
            for (World sweepWorld : Universe.get().getWorlds().values()) {
                if (sweepWorld.getPlayerCount() <= 0) continue;
                sweepWorld.execute(() -> { try { sweepUntrackedSloths(sweepWorld); } catch (Exception ignored) {} });
            }
        }
        // Block-Verlust auswerten: gilt pro Welt, daher im Weltthread
        for (Map.Entry<Long, GuardBlockData> entry : activeBlocks.entrySet()) {
            GuardBlockData data = entry.getValue();
            if (data.world == null) continue; // noch ohne Welt
            // The key is captured so that the queued job removes this exact entry even after the
            // loop has moved on.
            final Long posKey = entry.getKey();
            data.world.execute(() -> {
                try {
                    Integer blockId = blockIdAt(data.world, data.x, data.y, data.z);
                    // An unloaded chunk keeps the block registered, so players leaving the area
                    // never tear down a cauldron.
                    if (blockId == null) return; // Chunk nicht geladen: Status unklar -> beibehalten
                    if (allBlockIds.contains(blockId)) return;
                    // Block wurde entfernt -> dauerhaft abbauen
                    World world = data.world;
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    int removed = 0;
                    // Removes directly through the store because this job already runs on the
                    // world thread; despawnEntity would queue the removal again.
                    for (UUID uuid : data.slothEntityUuids) {
                        try {
                            Ref<EntityStore> eRef = world.getEntityRef(uuid);
                            if (eRef != null && eRef.isValid()) {
                                store.removeEntity(eRef, RemoveReason.REMOVE);
                                removed++;
                            }
                        } catch (Exception ignored) {}
                    }
                    // The owner index and the map are updated before saving, so blocks.json no
                    // longer lists the cauldron and the owner's count under maxBlocksPerPlayer
                    // drops by one.
                    untrackBlockOwner(data.ownerUuid, posKey);
                    activeBlocks.remove(posKey);
                    saveBlocks();
                    debug("Cauldron at " + data.x + "," + data.y + "," + data.z + " gone -> despawned " + removed + " guard(s)");
                } catch (Exception ignored) {}
            });
        }

        // Bestehende Bloecke: Sloths bei Bedarf wieder spawnen, nur bei geladenem Chunk.
        for (GuardBlockData data : activeBlocks.values()) {
            if (data.world == null) continue;
            // Only groups with an empty tracking list are refilled here; a group that still tracks
            // some guards is not topped up by this step. spawnSlothsForBlock checks again that the
            // cauldron still stands.
            if (data.slothEntityUuids.isEmpty() && isBlockChunkLoaded(data)) {
                data.world.execute(() -> spawnSlothsForBlock(data));
            }
        }

        // Spieler-Naehe: pro Welt mit Spielern einmal die Umgebung der Spieler abtasten
        Set<World> scannedWorlds = new HashSet<>();
        // A world with at least one player is queued once per cycle; scanForNewBlocks then covers
        // every player in it.
        for (PlayerRef pr : Universe.get().getPlayers()) {
            try {
                UUID playerWorldUuid = pr.getWorldUuid();
                if (playerWorldUuid == null) continue;
                World scanWorld = Universe.get().getWorld(playerWorldUuid);
                if (scanWorld == null) continue;
                if (!scannedWorlds.add(scanWorld)) continue; // Welt schon gescannt
                scanWorld.execute(() -> { try { scanForNewBlocks(scanWorld); } catch (Exception ignored) {} });
            } catch (Exception ignored) {}
        }
    }

    /**
     * Sucht um jeden Spieler dieser Welt nach neu gesetzten Cauldrons und meldet sie
     * fuer diesen Spieler an (sofern sein Limit es erlaubt).
     */
    private void scanForNewBlocks(World world) {
        // Runs on the world thread. Around each player in this world it probes a box 33 by 33
        // blocks across and 17 high (dx and dz from -16 to 16, dy from -8 to 8), which is 18,513
        // positions per player. It skips y outside 0 to 319, keys already registered and chunks
        // without a BlockChunk. Players in other worlds have no entity ref here and are skipped.
        for (PlayerRef pr : Universe.get().getPlayers()) {
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> playerEntityRef = world.getEntityRef(pr.getUuid());
                if (playerEntityRef == null || !playerEntityRef.isValid()) continue;
                TransformComponent tc = store.getComponent(playerEntityRef, TransformComponent.getComponentType());
                if (tc == null) continue;
                Vector3d pos = tc.getPosition();
                int px = (int) Math.floor(pos.x());
                int py = (int) Math.floor(pos.y());
                int pz = (int) Math.floor(pos.z());
                ChunkStore chunkStore = world.getChunkStore();
                int radius = 16;
                // Loops run x outermost, then z, then y, so the first matching block of a model in
                // this order (lowest x, then z, then y in the box) becomes the registered
                // position.
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        for (int dy = -8; dy <= 8; dy++) {
                            int bx = px + dx;
                            int by = py + dy;
                            int bz = pz + dz;
                            if (by < 0 || by > 319) continue;
                            long key = posKey(bx, by, bz);
                            if (activeBlocks.containsKey(key)) continue;
                            try {
                                if (chunkStore.getChunkComponent(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(bx),
                                        ChunkUtil.chunkCoordinate(bz)), BlockChunk.getComponentType()) == null) continue;
                                int blockId = BlockAccess.getBlock(world, bx, by, bz);
                                if (!allBlockIds.contains(blockId)) continue;
                                // Teil eines schon bekannten Cauldrons (mehrblockiges Modell)?
                                boolean nearExisting = false;
                                // Any cauldron id within 2 blocks on every axis of an already
                                // registered cauldron, in any world, counts as part of that model
                                // and is skipped. Example: with a cauldron at (100, 64, 100), a
                                // match at (101, 65, 99) is ignored, and one at (103, 64, 100) is
                                // registered as new.
                                for (GuardBlockData existing : activeBlocks.values()) {
                                    if (Math.abs(bx - existing.x) <= 2 && Math.abs(by - existing.y) <= 2
                                            && Math.abs(bz - existing.z) <= 2) {
                                        nearExisting = true;
                                        break;
                                    }
                                }
                                if (nearExisting) continue;
                                // Ownership goes to the player in this world nearest the block,
                                // whoever's scan area found it.
                                PlayerRef placer = pr;
                                // Starts with the scanning player and switches to any player in
                                // this world who is strictly closer by squared distance, so a tie
                                // keeps the scanning player.
                                double nearest = pos.distanceSquared(bx, by, bz);
                                for (PlayerRef other : Universe.get().getPlayers()) {
                                    Ref<EntityStore> otherRef = world.getEntityRef(other.getUuid());
                                    if (otherRef == null || !otherRef.isValid()) continue;
                                    TransformComponent otherTc = store.getComponent(otherRef, TransformComponent.getComponentType());
                                    if (otherTc != null && otherTc.getPosition().distanceSquared(bx, by, bz) < nearest) {
                                        placer = other;
                                        nearest = otherTc.getPosition().distanceSquared(bx, by, bz);
                                    }
                                }
                                UUID owner = placer.getUuid();
                                // At the limit the block stays unregistered and is found again on
                                // every later cycle, so the message repeats while the block lies
                                // in some player's scan box.
                                if (getPlayerBlockCount(owner) >= config.maxBlocksPerPlayer) {
                                    try {
                                        placer.sendMessage(Message.raw("Maximum Magic Sloth Guards reached! ("
                                                + config.maxBlocksPerPlayer + ") Remove one first."));
                                    } catch (Exception ignored) {}
                                    continue;
                                }
                                GuardBlockData data = new GuardBlockData();
                                data.x = bx;
                                data.y = by;
                                data.z = bz;
                                data.world = world;
                                data.worldName = world.getName();
                                data.ownerUuid = owner;
                                // Registered, indexed and saved before spawning, so the spawned
                                // guards' UUIDs go into an entry that is already in activeBlocks.
                                activeBlocks.put(key, data);
                                trackBlockOwner(owner, key);
                                saveBlocks();
                                spawnSlothsForBlock(data);
                                debug("New cauldron at " + bx + "," + by + "," + bz + " in world '" + world.getName() + "'");
                            } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Jede NPC in der Welt mit unserer Rolle (ROLE_NAME), die von keinem aktiven Block
     * getrackt wird, ist verwaist und wird despawnt.
     */
    private void sweepUntrackedSloths(World world) {
        // Runs on the world thread. The owned set holds the tracked guard UUIDs of every cauldron
        // in every world. Refs are gathered first and removed only after forEachChunk returns, so
        // the store is not changed while its chunks are walked. A negative role index makes it do
        // nothing.
        if (slothRoleIndex < 0) return;
        Store<EntityStore> store = world.getEntityStore().getStore();
        Set<UUID> owned = new HashSet<>();
        for (GuardBlockData data : activeBlocks.values())
            owned.addAll(data.slothEntityUuids);

        List<Ref<EntityStore>> orphans = new ArrayList<>();
        store.forEachChunk((archetypeChunk, commandBuffer) -> {
            int size = archetypeChunk.size();
            for (int i = 0; i < size; i++) {
                try {
                    NPCEntity npc = archetypeChunk.getComponent(i, NPCEntity.getComponentType());
                    if (npc == null) continue;
                    Role role = npc.getRole();
                    if (role == null || role.getRoleIndex() != slothRoleIndex) continue;
                    UUIDComponent uc = archetypeChunk.getComponent(i, UUIDComponent.getComponentType());
                    if (uc != null && owned.contains(uc.getUuid())) continue; // gehoert uns -> weiterleben
                    Ref<EntityStore> ref = archetypeChunk.getReferenceTo(i);
                    if (ref != null && ref.isValid()) orphans.add(ref);
                } catch (Exception ignored) {}
            }
        });
        for (Ref<EntityStore> ref : orphans) {
            try { if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE); } catch (Exception ignored) {}
        }
        if (!orphans.isEmpty()) debug("Sweep removed " + orphans.size() + " untracked guard(s) in world '" + world.getName() + "'");
    }

    /**
     * Spawnt die fehlenden Sloths im Kreis um den Cauldron, sofern der Block noch steht.
     */
    private void spawnSlothsForBlock(GuardBlockData data) {
        // Runs on the world thread. Spawns maxSlothsPerBlock minus the tracked count on a circle
        // of radius 2 around the block centre, one block above it, each with a yaw equal to its
        // angle in degrees. Example with 3 per block and none tracked: i = 0, 1, 2 give 0, 120 and
        // 240 degrees and offsets (2, 0), (-1, 1.73), (-1, -1.73). With one already tracked, only
        // i = 0 and 1 spawn.
        if (slothRoleIndex < 0) return;
        if (data.world == null) return;
        Integer blockId = blockIdAt(data.world, data.x, data.y, data.z);
        // Both an unknown block (chunk not loaded) and a block that is no longer a cauldron stop
        // the spawn.
        if (blockId == null || !allBlockIds.contains(blockId)) return;

        Store<EntityStore> store = data.world.getEntityStore().getStore();
        int toSpawn = config.maxSlothsPerBlock - data.slothEntityUuids.size();
        if (toSpawn <= 0) return;

        NPCPlugin npcPlugin = NPCPlugin.get();
        for (int i = 0; i < toSpawn; i++) {
            try {
                double angle = (2.0 * Math.PI * i) / config.maxSlothsPerBlock;
                double offsetX = Math.cos(angle) * 2.0;
                double offsetZ = Math.sin(angle) * 2.0;
                Vector3d pos = new Vector3d(data.x + 0.5 + offsetX, data.y + 1.0, data.z + 0.5 + offsetZ);
                Rotation3f rotation = new Rotation3f(0, (float)(angle * 180.0 / Math.PI), 0);

                Pair<Ref<EntityStore>, NPCEntity> result = npcPlugin.spawnEntity(
                        store, slothRoleIndex, pos, rotation, null, null);

                if (result != null) {
                    Ref<EntityStore> slothRef = result.first();
                    // NonSerialized = runtime-only, not saved with the world
                    try { store.putComponent(slothRef, EntityStore.REGISTRY.getNonSerializedComponentType(), NonSerialized.get()); } catch (Exception ignored) {}
                    // A spawned guard without a UUIDComponent is never tracked, so a later sweep
                    // removes it.
                    UUIDComponent uuidComp = store.getComponent(slothRef, UUIDComponent.getComponentType());
                    if (uuidComp != null) {
                        data.slothEntityUuids.add(uuidComp.getUuid());
                    }
                }
            } catch (Exception e) {}
        }
        // The count is the number attempted, whether or not each spawn succeeded.
        debug("Spawned " + toSpawn + " guard(s) at cauldron " + data.x + "," + data.y + "," + data.z);
    }

    // =========================================================================
    //  KAMPF-TICK
    // =========================================================================

    private void processCombatTick() {
        // Combat task body on the scheduler thread. It groups blocks that have a world, tracked
        // guards and players in that world, then queues one job per world. In that job each block
        // runs leash, targeting, then anti-stuck; leash comes first so a snapped guard is aimed
        // from its new spot and its anti-stuck state is already reset.
        if (Universe.get().getPlayers().isEmpty()) return;

        // Block-Daten nach Welt buendeln
        Map<World, List<GuardBlockData>> blocksByWorld = new HashMap<>();
        for (GuardBlockData data : activeBlocks.values()) {
            if (data.world == null) continue;
            if (data.slothEntityUuids.isEmpty()) continue;
            if (data.world.getPlayerCount() <= 0) continue;
            blocksByWorld.computeIfAbsent(data.world, w -> new ArrayList<>()).add(data);
        }

        for (Map.Entry<World, List<GuardBlockData>> worldEntry : blocksByWorld.entrySet()) {
            World world = worldEntry.getKey();
            final List<GuardBlockData> worldList = worldEntry.getValue();
            world.execute(() -> {
                try {
                    Store<EntityStore> store = world.getEntityStore().getStore();
                    // Feinde der Welt EINMAL scannen,
                    // danach pro Block filtern statt je Block die ganze Welt zu durchsuchen
                    Map<GuardBlockData, List<Ref<EntityStore>>> hostilesForAllBlocks = findHostilesForAllBlocks(store, worldList);
                    for (GuardBlockData data : worldList) {
                        List<Ref<EntityStore>> hostiles = hostilesForAllBlocks.getOrDefault(data, Collections.emptyList());
                        leashSloths(data, store);
                        processBlockGuard(data, store, hostiles);
                        unstickSloths(data, store);
                    }
                } catch (Exception e) {}
            });
        }
    }


    /** Sloth zu weit weg -> zurueck zum Cauldron */
    private void leashSloths(GuardBlockData data, Store<EntityStore> store) {
        // The test is a square on x and z plus a separate y limit, all against snapRange. Example:
        // actionRadius 20 gives 25, and a guard 26 blocks east moves to angle 2 pi k over
        // maxSlothsPerBlock at radius 2, where k counts guards in list order from 1 (invalid refs
        // still advance it). Its locked and stored targets are dropped so it does not head
        // straight back out.
        if (!isBlockChunkLoaded(data)) return; // nur bei geladenem Chunk
        int snapRange = config.actionRadius + LEASH_BUFFER;
        int slothIndex = 0;
        for (UUID uuid : data.slothEntityUuids) {
            slothIndex++;
            Ref<EntityStore> slothRef = data.world.getEntityRef(uuid);
            if (slothRef == null || !slothRef.isValid()) continue;

            TransformComponent tc = store.getComponent(slothRef, TransformComponent.getComponentType());
            if (tc == null) continue;
            Vector3d sp = tc.getPosition();
            double dxC = Math.abs(sp.x() - (data.x + 0.5));
            double dzC = Math.abs(sp.z() - (data.z + 0.5));
            double dyC = Math.abs(sp.y() - (data.y + 1.0));
            if (Math.max(dxC, dzC) <= snapRange && dyC <= snapRange) continue; // noch in Reichweite

            double angle = (2.0 * Math.PI * slothIndex) / Math.max(1, config.maxSlothsPerBlock);
            Vector3d newPos = new Vector3d(data.x + 0.5 + Math.cos(angle) * 2.0, data.y + 1.0, data.z + 0.5 + Math.sin(angle) * 2.0);
            try {
                tc.setPosition(newPos);
                store.putComponent(slothRef, TransformComponent.getComponentType(), tc);
                clearLockedTarget(slothRef, store);
                data.slothTargets.remove(uuid);
                // Anti-Stuck-Tracking frisch initialisieren, sonst erkennt unstickSloths
                // die neue Position als Steckenbleiben und schnellt den Sloth nach oben
                data.slothLastPos.put(uuid, newPos);
                data.slothStuckSince.remove(uuid);
                debug("Leash: guard snapped home from " + (int)sp.x() + "," + (int)sp.y() + "," + (int)sp.z() + " to cauldron " + data.x + "," + data.y + "," + data.z);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Prunes dead guards and invalid targets, and releases all locks when no target is left.
     * Otherwise targets are dealt round-robin in list order: with 3 guards and 2 targets, guards 1
     * and 3 get target 0 and guard 2 gets target 1. Locks are renewed every tick; a hit also needs
     * the cooldown to have passed and the target within attackRange. This pruning is where single
     * dead guards leave the tracking list, so it decides when scanForBlocks refills a group.
     */
    private void processBlockGuard(GuardBlockData data, Store<EntityStore> store, List<Ref<EntityStore>> hostileRefs) {
        if (!isBlockChunkLoaded(data)) return; // Chunk nicht geladen
        // Tote Sloth-UUIDs entfernen
        data.slothEntityUuids.removeIf(uuid -> {
            Ref<EntityStore> eRef = data.world.getEntityRef(uuid);
            return eRef == null || !eRef.isValid();
        });
        // Target refs are shared between blocks and may have died since collection; this list
        // belongs to this block alone, so pruning it leaves other blocks' lists unchanged.
        hostileRefs.removeIf(ref -> !ref.isValid());

        if (hostileRefs.isEmpty()) {
            // Keine Bedrohung in der Naehe - Ziele freigeben
            if (!data.slothTargets.isEmpty()) {
                for (UUID uuid : data.slothEntityUuids) {
                    Ref<EntityStore> slothRef = data.world.getEntityRef(uuid);
                    if (slothRef != null && slothRef.isValid()) clearLockedTarget(slothRef, store);
                }
                data.slothTargets.clear();
            }
            return;
        }

        long now = System.currentTimeMillis();

        // Round-Robin Ziel-Verteilung
        int hIndex = 0;
        for (UUID slothUuid : data.slothEntityUuids) {
            if (hIndex >= hostileRefs.size()) hIndex = 0;
            Ref<EntityStore> targetRef = hostileRefs.get(hIndex++);

            Ref<EntityStore> slothRef = data.world.getEntityRef(slothUuid);
            if (slothRef == null || !slothRef.isValid() || !targetRef.isValid()) continue;

            // Ziel sperren, damit die NPC-Rolle es verfolgt
            setLockedTarget(slothRef, store, targetRef);
            // Debug output fires only when the stored target changes; a target without a UUID is
            // still locked but not stored.
            UUIDComponent targetUuidComp = store.getComponent(targetRef, UUIDComponent.getComponentType());
            if (targetUuidComp != null) {
                UUID prevTarget = data.slothTargets.put(slothUuid, targetUuidComp.getUuid());
                if (prevTarget == null || !prevTarget.equals(targetUuidComp.getUuid())) {
                    debug("Guard " + slothUuid.toString().substring(0, 8) + " -> new target " + targetUuidComp.getUuid().toString().substring(0, 8));
                }
            }

            // Schlag-Timing
            Long lastAttackTime = data.slothLastAttack.get(slothUuid);
            // Example with attackIntervalMs 1500 and the last hit at t = 10,000: at 11,000 the
            // guard skips, at 12,000 it may hit again.
            if (lastAttackTime != null && (now - lastAttackTime) < config.attackIntervalMs) continue;

            TransformComponent slothTc = store.getComponent(slothRef, TransformComponent.getComponentType());
            TransformComponent targetTc = store.getComponent(targetRef, TransformComponent.getComponentType());
            if (slothTc == null || targetTc == null) continue;

            // attackRange: direkte euklidische 3D-Distanz Pos-zu-Pos
            Vector3d spos = slothTc.getPosition();
            Vector3d tpos = targetTc.getPosition();
            // Example: a guard at (0, 64, 0) and a target at (2, 64, 1.5) are 2.5 apart and a hit
            // lands with the default range; at (2, 64, 1.6) the distance is about 2.56 and there
            // is no hit.
            if (distance3d(spos, tpos) > config.attackRange) continue; // noch nicht in Reichweite

            if (!targetRef.isValid()) continue;

            // Schaden mit dem Sloth als Quelle
            Damage damage = new Damage(
                new Damage.EntitySource(slothRef),
                DamageCause.PHYSICAL,
                config.attackDamage
            );
            // The impact sound is only attached when its index was resolved in start.
            if (impactSoundIndex >= 0) {
                damage.putMetaObject(Damage.IMPACT_SOUND_EFFECT, new Damage.SoundEffect(impactSoundIndex));
            }

            store.invoke(targetRef, damage);
            // The cooldown is stamped only after a hit is actually sent.
            data.slothLastAttack.put(slothUuid, now);
            debug("Guard hit target for " + config.attackDamage + " dmg");

            // Impact effect on the target + impact sound, sent to the online players in its world
            try {
                // Effects appear one block above the target's position; a failure here leaves the
                // hit already dealt in place.
                Position impactPos = new Position(tpos.x(), tpos.y() + 1.0, tpos.z());
                SpawnParticleSystem spawnParticleSystem = new SpawnParticleSystem("Impact_Sword_Basic", impactPos, null, 1.0f, null, 0.0f);
                PlaySoundEvent3D playSoundEvent3D = impactSoundIndex >= 0
                    ? new PlaySoundEvent3D(impactSoundIndex, SoundCategory.SFX, impactPos, 5.0f, 1.0f)
                    : null;
                // The effect and sound go to every online player in the guard's world.
                for (PlayerRef playerRef : Universe.get().getPlayers()) {
                    try {
                        // A player is matched by comparing the world looked up from their world
                        // UUID with the block's world object.
                        if (Universe.get().getWorld(playerRef.getWorldUuid()) != data.world) continue;
                        playerRef.getPacketHandler().writeNoCache(spawnParticleSystem);
                        if (playSoundEvent3D != null) playerRef.getPacketHandler().writeNoCache(playSoundEvent3D);
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Welche NPCs duerfen die Sloths bekaempfen? Reihenfolge: Never-Liste -> eigenes Plugin
     * (Fenmenex*) -> gezaehmte Mobs (Tamed_*) -> Always-Liste -> Attitude. HOSTILE nur wenn die
     * Rolle kampffaehig ist, NEUTRAL nur mit attackNeutral. Die Entscheidung wird je
     * roleIndex gecacht.
     */
    private boolean shouldAttackRole(NPCEntity npc, Role role, WorldSupport ws) {
        // The first NPC evaluated for a role index decides for every NPC sharing that index,
        // including its attitude. Nothing in this class clears the cache, so decisions last for
        // the plugin's lifetime.
        Boolean cached = attackDecisionCache.get(role.getRoleIndex());
        if (cached != null) return cached;
        boolean attack = computeAttackDecision(npc, role, ws);
        attackDecisionCache.put(role.getRoleIndex(), attack);
        return attack;
    }

    /**
     * Order matters. neverAttackRoles beats everything. alwaysAttackRoles cannot override the
     * Fenmenex and Tamed_ exclusions. A null role name skips all name checks and falls through to
     * the attitude test.
     */
    private boolean computeAttackDecision(NPCEntity npc, Role role, WorldSupport ws) {
        // Example with neverAttackRoles ["Scarak_*"] and alwaysAttackRoles ["Scarak_Fighter"]:
        // Scarak_Fighter is ignored, because the never list is checked first. A role starting with
        // Tamed_ stays ignored even when it is on the always list. A role name whose lookup throws
        // is treated as null.
        String roleNameStr = null;
        try { roleNameStr = npc.getRoleName(); } catch (Exception ignored) {}

        // 1. Never-Liste
        if (roleNameStr != null && matchesAny(roleNameStr, config.neverAttackRoles)) {
            debugDecision(roleNameStr, role, false, "neverAttackRoles");
            return false;
        }
        // 2. Eigene Plugin-NPCs (Fenmenex*) werden nie angegriffen
        if (roleNameStr != null && roleNameStr.startsWith("Fenmenex")) {
            debugDecision(roleNameStr, role, false, "own plugin NPC");
            return false;
        }
        // 3. Gezaehmte Mobs (Tamed_*) gehoeren Spielern -> nie
        if (roleNameStr != null && roleNameStr.startsWith("Tamed_")) {
            debugDecision(roleNameStr, role, false, "tamed (player property)");
            return false;
        }
        // 4. Always list
        if (roleNameStr != null && matchesAny(roleNameStr, config.alwaysAttackRoles)) {
            debugDecision(roleNameStr, role, true, "alwaysAttackRoles");
            return true;
        }

        // 5. Positive classification via the hytale attitude system
        Attitude att = ws != null ? ws.getDefaultPlayerAttitude() : null;
        // The attitude comes from the NPC's WorldSupport default player attitude; a missing
        // component or a null attitude means no attack.
        if (att == null) {
            debugDecision(roleNameStr, role, false, "no attitude");
            return false;
        }
        // Hostile roles are attacked only if roleCanFight finds a combat-related interaction var,
        // so hostile creatures without one are left alone.
        if (att == Attitude.HOSTILE) {
            boolean fighter = roleCanFight(role);
            debugDecision(roleNameStr, role, fighter, fighter ? "hostile fighter" : "hostile but cannot fight (bird/fish)");
            return fighter;
        }
        if (att == Attitude.NEUTRAL && config.attackNeutral) {
            boolean fighter = roleCanFight(role);
            debugDecision(roleNameStr, role, fighter, fighter ? "neutral fighter (attackNeutral=true)" : "neutral, cannot fight");
            return fighter;
        }
        // Alle anderen Attitudes: nie
        debugDecision(roleNameStr, role, false, "attitude " + att);
        return false;
    }

    /**
     * True if the role has a non-empty interaction var whose key mentions
     * attack, melee, ranged or damage.
     */
    private static boolean roleCanFight(Role role) {
        // Example: a var key "MeleeDamage" with a non-empty value lowercases to "meleedamage",
        // contains "melee" and gives true; the same key with an empty value is skipped. Any
        // exception counts as cannot fight.
        try {
            Map<String, String> vars = role.getInteractionVars();
            if (vars == null || vars.isEmpty()) return false;
            for (Map.Entry<String, String> e : vars.entrySet()) {
                String v = e.getValue();
                if (v == null || v.isEmpty()) continue;
                String key = e.getKey().toLowerCase(Locale.ROOT);
                if (key.contains("attack") || key.contains("melee") || key.contains("ranged") || key.contains("damage"))
                    return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Treffer-Vergleich: exakt oder mit "*" am Ende als Praefix-Platzhalter
     * (case-sensitive).
     */
    private static boolean matchesAny(String name, List<String> entries) {
        // Example: entries ["Rat", "Scarak_*"] match "Rat" and "Scarak_Fighter" but not "rat" or
        // "Ratling"; a lone "*" matches every name, and null or empty entries are skipped.
        if (entries == null) return false;
        for (String entry : entries) {
            if (entry == null || entry.isEmpty()) continue;
            if (entry.endsWith("*")) {
                if (name.startsWith(entry.substring(0, entry.length() - 1))) return true;
            } else if (name.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless debugLogging is on; a missing role name is shown as # followed by the
     * role index.
     */
    private void debugDecision(String roleNameStr, Role role, boolean attack, String reason) {
        if (!config.debugLogging) return;
        String vars = "";
        try { Map<String, String> v = role.getInteractionVars(); if (v != null) vars = " vars=" + v.keySet(); } catch (Exception ignored) {}
        System.out.println("[FenmenexSlothGuard] target-check role=" + (roleNameStr != null ? roleNameStr : "#" + role.getRoleIndex()) + vars + " -> " + (attack ? "ATTACK" : "ignore") + " (" + reason + ")");
    }

    /**
     * Runs on the world thread inside the combat job, in one pass over the store. Each NPC that
     * passes the filters is added to every block whose square (actionRadius on x and z) and
     * vertical band (verticalRange around y + 1) contain it. Every block passed in gets a list in
     * the result, empty when nothing is near.
     */
    private Map<GuardBlockData, List<Ref<EntityStore>>> findHostilesForAllBlocks(Store<EntityStore> store, List<GuardBlockData> blocks) {
        Map<GuardBlockData, List<Ref<EntityStore>>> result = new HashMap<>();
        for (GuardBlockData b : blocks) result.put(b, new ArrayList<>());
        double ar = config.actionRadius;
        double vr = Math.max(1, config.verticalRange);

        store.forEachChunk((archetypeChunk, commandBuffer) -> {
            // Spieler-Chunks ueberspringen
            if (archetypeChunk.getArchetype().contains(Player.getComponentType())) return;
            int size = archetypeChunk.size();
            for (int i = 0; i < size; i++) {
                try {
                    NPCEntity npc = archetypeChunk.getComponent(i, NPCEntity.getComponentType());
                    if (npc == null) continue;
                    Role role = npc.getRole();
                    if (role == null) continue;
                    // 1. Eigene Sloths (roleIndex-Vergleich) nie
                    if (role.getRoleIndex() == slothRoleIndex) continue;
                    // 2. Listen, eigener Namespace, gezaehmte Mobs,
                    // positive classification via attitude
                    if (!shouldAttackRole(npc, role, archetypeChunk.getComponent(i, WorldSupport.getComponentType()))) continue;
                    // 3. Gerittene Mobs nie
                    try {
                        MountedByComponent mbc = archetypeChunk.getComponent(i, MountedByComponent.getComponentType());
                        if (mbc != null && mbc.getPassengers() != null && !mbc.getPassengers().isEmpty()) continue;
                    } catch (Exception ignored) {}

                    TransformComponent tc = archetypeChunk.getComponent(i, TransformComponent.getComponentType());
                    if (tc == null) continue;
                    Vector3d pos = tc.getPosition();

                    // Eine Referenz wird von allen Bloecken in Reichweite geteilt
                    Ref<EntityStore> targetRef = null;
                    // Example with actionRadius 20, verticalRange 10 and a block at (0, 64, 0): an
                    // NPC at (15.5, 70, -19) has dx 15, dz 19.5 and dy 5 and counts; one at (21,
                    // 64, 0) has dx 20.5 and does not.
                    for (GuardBlockData block : blocks) {
                        double dx = Math.abs(pos.x() - (block.x + 0.5));
                        double dz = Math.abs(pos.z() - (block.z + 0.5));
                        double dy = Math.abs(pos.y() - (block.y + 1.0));
                        if (Math.max(dx, dz) <= ar && dy <= vr) {
                            if (targetRef == null) {
                                targetRef = archetypeChunk.getReferenceTo(i);
                                // If no valid ref can be taken, the NPC is dropped for all
                                // remaining blocks, not only this one.
                                if (targetRef == null || !targetRef.isValid()) break;
                            }
                            result.get(block).add(targetRef);
                        }
                    }
                } catch (Exception ignored) {}
            }
        });
        return result;
    }

    /**
     * Schaden, den ein Spieler einem Sloth eines Cauldrons zufuegt, wird auf 0 gesetzt.
     * Schaden aus anderen Quellen bleibt unveraendert.
     */
    public class SlothDefenseSystem extends EntityEventSystem<EntityStore, Damage> {

        public SlothDefenseSystem() {
            super(Damage.class);
        }

        /**
         * Looks up whether the victim's UUID is tracked by any cauldron, with a linear search over
         * all blocks. When the source is an entity whose archetype has the Player component, the
         * amount is set to 0. Damage from NPCs or from sources that are not entities passes
         * unchanged, so guards can still die in fights.
         */
        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            // Opfer ist ein Sloth eines unserer Bloecke?
            UUIDComponent uc = archetypeChunk.getComponent(index, UUIDComponent.getComponentType());
            if (uc == null) return;
            final UUID slothUUID = uc.getUuid();
            GuardBlockData matchedBlock = null;
            for (GuardBlockData block : activeBlocks.values()) {
                if (block.slothEntityUuids.contains(slothUUID)) { matchedBlock = block; break; }
            }
            if (matchedBlock == null) return;

            // Angreifer muss eine Entitaet sein
            Damage.Source source = damage.getSource();
            if (!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> attackerRef = ((Damage.EntitySource)source).getRef();
            if (attackerRef == null || !attackerRef.isValid()) return;

            if (store.getArchetype(attackerRef).contains(Player.getComponentType())) {
                // Spieler-Schaden deaktiviert
                damage.setAmount(0.0f);
            }
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getFilterDamageGroup();
        }
    }

    // =========================================================================
    //  BLOCK-SCHUTZ: fremde Spieler (ausser Operatoren) duerfen einen Cauldron
    //  weder beschaedigen noch abbauen noch benutzen.
    // =========================================================================

    /** Block damage by other players */
    public class SlothGuardDamageBlockSystem extends EntityEventSystem<EntityStore, DamageBlockEvent> {
        public SlothGuardDamageBlockSystem() {
            super(DamageBlockEvent.class);
        }

        /**
         * Cancels block damage at a registered cauldron unless the actor is its owner or holds the
         * wildcard permission. Only a block type whose id equals BLOCK_NAME exactly reaches the
         * position check. An actor without a PlayerRef is always cancelled, and a cauldron with a
         * null owner can only be damaged by operators.
         */
        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull DamageBlockEvent event) {
            try {
                if (event.getBlockType() == null) return;
                String blockId = event.getBlockType().getId();
                if (blockId == null || !blockId.equals(BLOCK_NAME)) return;
                Vector3i target = event.getTargetBlock();
                GuardBlockData data = findBlockAt(target.x, target.y, target.z);
                if (data == null) return;

                PlayerRef attackerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                UUID attackerId = attackerRef != null ? attackerRef.getUuid() : null;
                boolean owner = attackerId != null && attackerId.equals(data.ownerUuid);
                // Non-owner non-op: cancel
                if (!owner && (attackerRef == null || !isOp(attackerRef))) {
                    event.setCancelled(true);
                }
            } catch (Exception ignored) {}
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    /** Block breaking by other players */
    public class SlothGuardBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public SlothGuardBreakBlockSystem() {
            super(BreakBlockEvent.class);
        }

        /**
         * Same owner-or-operator rule as block damage, but decided by position alone with no block
         * type check; a refused player is told why.
         */
        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull BreakBlockEvent event) {
            try {
                Vector3i target = event.getTargetBlock();
                GuardBlockData data = findBlockAt(target.x, target.y, target.z);
                if (data == null) return;

                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                UUID playerId = playerRef != null ? playerRef.getUuid() : null;
                boolean owner = playerId != null && playerId.equals(data.ownerUuid);
                // Non-owner non-op: cancel
                if (!owner && (playerRef == null || !isOp(playerRef))) {
                    event.setCancelled(true);
                    // Only players get the message; an actor that is not a player is cancelled
                    // without one.
                    if (playerRef != null) {
                        playerRef.sendMessage(Message.raw("This Magic Sloth Guard is owned by another player."));
                    }
                }
            } catch (Exception e) {}
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    // =========================================================================
    //  INTERACTION PROTECTION SYSTEM
    // =========================================================================

    /** Block interactions for other players */
    public class SlothGuardUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public SlothGuardUseBlockSystem() {
            super(UseBlockEvent.Pre.class);
        }

        /**
         * Same rule for using the block, again decided by position alone; a refused player gets no
         * message.
         */
        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull UseBlockEvent.Pre event) {
            try {
                Vector3i target = event.getTargetBlock();
                GuardBlockData data = findBlockAt(target.x, target.y, target.z);
                if (data == null) return;

                PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                UUID playerId = playerRef != null ? playerRef.getUuid() : null;
                boolean owner = playerId != null && playerId.equals(data.ownerUuid);
                // Fremde Spieler: Interaktion verhindern
                if (!owner) {
                    if (playerRef != null && isOp(playerRef)) return; // Server-Admins duerfen alles
                    event.setCancelled(true);
                }
            } catch (Exception e) {}
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    // =========================================================================
    //  ANTI-STUCK
    // Sloths, die sich STUCK_TIME_MS lang nicht bewegt haben, werden 3 Bloecke hochgesetzt.
    // =========================================================================

    private void unstickSloths(GuardBlockData data, Store<EntityStore> store) {
        // Runs on the world thread after leash and targeting. A guard counts as moved when it
        // shifts at least 1 block on some axis from its stored spot, so slow drift under that
        // counts as standing still. Example with a 1000 ms tick: tick 0 stores the spot, tick 1
        // starts the timer, and tick 4, 3000 ms later, lifts the guard 3 blocks. The lifted spot
        // is stored so the lift itself does not count as movement.
        long now = System.currentTimeMillis();
        for (UUID uuid : data.slothEntityUuids) {
            Ref<EntityStore> slothRef = data.world.getEntityRef(uuid);
            if (slothRef == null || !slothRef.isValid()) continue;

            TransformComponent tc = store.getComponent(slothRef, TransformComponent.getComponentType());
            if (tc == null) continue;
            Vector3d pos = tc.getPosition();
            Vector3d lastPos = data.slothLastPos.get(uuid);
            Long stuckSince = data.slothStuckSince.get(uuid);

            if (lastPos == null) {
                // A separate copy is stored instead of the position object the component returned.
                data.slothLastPos.put(uuid, new Vector3d(pos.x(), pos.y(), pos.z()));
                continue;
            }

            boolean moved = Math.abs(pos.x() - lastPos.x()) >= 1.0
                    || Math.abs(pos.y() - lastPos.y()) >= 1.0
                    || Math.abs(pos.z() - lastPos.z()) >= 1.0;

            if (moved) {
                data.slothLastPos.put(uuid, new Vector3d(pos.x(), pos.y(), pos.z()));
                data.slothStuckSince.remove(uuid);
                continue;
            }

            // Keine Bewegung - Timer starten oder pruefen ob lang genug still
            if (stuckSince == null) {
                data.slothStuckSince.put(uuid, now);
                continue;
            }
            if (now - stuckSince >= STUCK_TIME_MS) {
                // Ueber das Hindernis setzen
                tc.setPosition(new Vector3d(pos.x(), pos.y() + 3.0, pos.z()));
                store.putComponent(slothRef, TransformComponent.getComponentType(), tc);
                data.slothLastPos.put(uuid, new Vector3d(pos.x(), pos.y() + 3.0, pos.z()));
                data.slothStuckSince.remove(uuid);
            }
        }
    }

    /**
     * Sets the marker both under the name LockedTarget and in slot 0 of MarkedEntitySupport. It
     * does nothing if the guard lacks the NPC or the marker component, and any error is dropped.
     */
    private void setLockedTarget(Ref<EntityStore> slothRef, Store<EntityStore> store, Ref<EntityStore> targetRef) {
        try {
            NPCEntity slothNpc = store.getComponent(slothRef, NPCEntity.getComponentType());
            if (slothNpc == null) return;
            MarkedEntitySupport mes = store.getComponent(slothRef, MarkedEntitySupport.getComponentType());
            if (mes == null) return;
            mes.setMarkedEntity("LockedTarget", targetRef);
            // Auch Slot 0 setzen
            mes.setMarkedEntity(0, targetRef);
        } catch (Exception e) {}
    }

    /**
     * Clears the same two markers that setLockedTarget sets, with the same early returns.
     */
    private void clearLockedTarget(Ref<EntityStore> slothRef, Store<EntityStore> store) {
        try {
            NPCEntity slothNpc = store.getComponent(slothRef, NPCEntity.getComponentType());
            if (slothNpc == null) return;
            MarkedEntitySupport mes = store.getComponent(slothRef, MarkedEntitySupport.getComponentType());
            if (mes == null) return;
            mes.setMarkedEntity("LockedTarget", null);
            mes.setMarkedEntity(0, null);
        } catch (Exception e) {}
    }

    // =========================================================================
    //  HELFER
    // =========================================================================

    private void despawnEntity(UUID entityUuid, World world) {
        // Looks up the ref on the calling thread but removes it on the world thread, checking
        // validity again there because the entity may be gone by then; shutdown uses it for every
        // tracked guard.
        if (entityUuid == null || world == null) return;
        try {
            Ref<EntityStore> ref = world.getEntityRef(entityUuid);
            if (ref != null && ref.isValid()) {
                // Entfernen im Welt-Thread
                world.execute(() -> {
                    try {
                        if (ref.isValid()) {
                            world.getEntityStore().getStore().removeEntity(ref, RemoveReason.REMOVE);
                        }
                    } catch (Exception ignored) {}
                });
            }
        } catch (Exception e) {}
    }

    /**
     * Straight-line distance; for example (0, 0, 0) to (3, 4, 0) gives 5.
     */
    private double distance3d(Vector3d a, Vector3d b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        double dz = a.z() - b.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
