/* Stand-in for the game server's API (which cannot be had here): the loaded assets of one kind, each with an index, and the variants of each. */
package com.hypixel.hytale.assetstore;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AssetMap<T> {
    private final Map<String, Integer> indices = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> children = new ConcurrentHashMap<>();

    /** Adds an asset, or loads it again under the index it already has; parent may be null. */
    public synchronized int register(String id, T asset, String parent) {
        if (parent != null) children.computeIfAbsent(parent, p -> ConcurrentHashMap.newKeySet()).add(id);
        return indices.computeIfAbsent(id, k -> indices.size());
    }

    public int getIndex(String id) {
        Integer index = indices.get(id);
        if (index == null) throw new IllegalArgumentException("Unknown asset: " + id);
        return index;
    }

    public Set<String> getChildren(String id) {
        return children.getOrDefault(id, Set.of());
    }
}
