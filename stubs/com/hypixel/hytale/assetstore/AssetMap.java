// Stand-in for the game server's API, not the real server: the loaded assets of one kind, by key and by index.
package com.hypixel.hytale.assetstore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AssetMap<T> {
    private final List<T> assets = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> indexByKey = new ConcurrentHashMap<>();

    public void register(String key, T asset) {
        indexByKey.put(key, assets.size());
        assets.add(asset);
    }

    /** The asset's index, or -1 for an unknown key. */
    public int getIndex(String key) {
        return indexByKey.getOrDefault(key, -1);
    }

    public T getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }

    public T getAsset(String key) {
        return getAsset(getIndex(key));
    }
}
