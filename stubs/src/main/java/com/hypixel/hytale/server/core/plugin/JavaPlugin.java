/* Stand-in for the game server's API (which cannot be had here): the base of a plug-in: its lifecycle, data directory, manifest, logger and systems. */
package com.hypixel.hytale.server.core.plugin;

import com.google.common.flogger.FluentLogger;
import com.google.gson.JsonObject;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return EntityStore.REGISTRY;
    }

    public JsonObject getManifest() {
        return init.manifest();
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public FluentLogger getLogger() {
        return LOGGER;
    }
}
