/* Stand-in for the game server's API (which cannot be had here): keeps the registered asset packs by name and loads
   their block types (Server/Item/Items, items with a BlockType) and NPC roles (Server/NPC/Roles). */
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AssetModule {
    private static final AssetModule MODULE = new AssetModule();
    private final Map<String, AssetPack> packs = new ConcurrentHashMap<>();

    public static AssetModule get() {
        return MODULE;
    }

    public AssetPack getAssetPack(String name) {
        return packs.get(name);
    }

    public void registerPack(String name, Path root, JsonObject manifest, AssetPack.PackSource source) throws IOException {
        for (Path file : jsonFiles(root.resolve("Server/Item/Items"))) {
            JsonObject item = read(file);
            if (item.has("BlockType")) BlockType.getAssetMap().register(id(file), new BlockType(id(file)), null);
        }
        for (Path file : jsonFiles(root.resolve("Server/NPC/Roles"))) {
            JsonObject role = read(file);
            Map<String, String> vars = new HashMap<>();
            if (role.has("InteractionVars")) {
                role.getAsJsonObject("InteractionVars").entrySet().forEach(e -> vars.put(e.getKey(), e.getValue().getAsString()));
            }
            NPCPlugin.get().registerRole(id(file), role.has("DefaultPlayerAttitude")
                    ? Attitude.valueOf(role.get("DefaultPlayerAttitude").getAsString()) : null, vars);
        }
        packs.put(name, new AssetPack(name, root, manifest, source));
    }

    private static List<Path> jsonFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(f -> f.toString().endsWith(".json")).collect(Collectors.toList());
        }
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static String id(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".json".length());
    }
}
