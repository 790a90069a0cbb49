// Stand-in for the game server's API, not the real server: a model asset at a scale, as an entity wears it.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.math.shape.Box;

import java.util.Map;

public final class Model {
    private final String modelAssetId;
    private final float scale;
    private final Map<String, String> randomAttachmentIds;
    private final Box boundingBox;

    private Model(String modelAssetId, float scale, Map<String, String> randomAttachmentIds, Box boundingBox) {
        this.modelAssetId = modelAssetId;
        this.scale = scale;
        this.randomAttachmentIds = randomAttachmentIds;
        this.boundingBox = boundingBox;
    }

    /** The stand-in's model assets have no attachments to pick from. */
    public static Model createScaledModel(ModelAsset asset, float scale) {
        return createScaledModel(asset, scale, Map.of());
    }

    public static Model createScaledModel(ModelAsset asset, float scale, Map<String, String> randomAttachmentIds) {
        return new Model(asset.getId(), scale, randomAttachmentIds, asset.getBoundingBox().scale(scale));
    }

    public String getModelAssetId() {
        return modelAssetId;
    }

    public float getScale() {
        return scale;
    }

    public Map<String, String> getRandomAttachmentIds() {
        return randomAttachmentIds;
    }

    public Box getBoundingBox() {
        return boundingBox;
    }
}
