// Stand-in for the game server's API, not the real server: a model asset with its bounding box at native size.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.math.shape.Box;

public final class ModelAsset {
    private static final AssetMap<ModelAsset> ASSET_MAP = new AssetMap<>();

    private final String id;
    private final Box boundingBox;

    public ModelAsset(String id, Box boundingBox) {
        this.id = id;
        this.boundingBox = boundingBox;
    }

    public static AssetMap<ModelAsset> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public Box getBoundingBox() {
        return boundingBox;
    }
}
