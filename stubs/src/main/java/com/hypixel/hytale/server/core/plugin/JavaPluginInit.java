/* Stand-in for the game server's API (which cannot be had here): what a plug-in is created with. */
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;

import java.nio.file.Path;

public record JavaPluginInit(Path dataDirectory, JsonObject manifest) {
}
