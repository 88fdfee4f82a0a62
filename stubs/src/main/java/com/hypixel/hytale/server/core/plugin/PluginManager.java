/* Stand-in for the game server's API (which cannot be had here): loads plug-ins as the server does, and stops them.
   A new PluginManager is a server that starts: its universe is empty and no event system is registered. */
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class PluginManager {
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public PluginManager() {
        Universe.get().getWorlds().clear();
        Universe.get().getPlayers().clear();
        EntityStore.REGISTRY.getSystems().clear();
    }

    /** Loads the plug-in jar or class folder by its manifest.json, then calls setup() and start(). */
    public JavaPlugin load(Path plugin, Path dataDirectory) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {plugin.toUri().toURL()}, getClass().getClassLoader());
        JsonObject manifest;
        try (InputStream in = loader.findResource("manifest.json").openStream()) {
            manifest = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) {
            Path root = Files.isDirectory(plugin) ? plugin : FileSystems.newFileSystem(plugin).getPath("/");
            AssetModule.get().registerPack(manifest.get("Group").getAsString() + ":" + manifest.get("Name").getAsString(),
                    root, manifest, AssetPack.PackSource.MODS);
        }
        JavaPlugin instance = (JavaPlugin) loader.loadClass(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory, manifest));
        instance.setup();
        instance.start();
        plugins.add(instance);
        return instance;
    }

    /** Stops the server: the players leave, the world threads finish their work, shutdown() on every plug-in,
        then the work it queued on the world threads runs. */
    public void shutdown() {
        Universe.get().getPlayers().clear();
        finishWorldWork();
        plugins.forEach(JavaPlugin::shutdown);
        plugins.clear();
        finishWorldWork();
    }

    /** Each world thread finishes the task it runs and the tasks already queued. */
    private static void finishWorldWork() {
        for (World world : Universe.get().getWorlds().values()) CompletableFuture.runAsync(() -> { }, world::execute).join();
    }
}
