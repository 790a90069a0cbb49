// Stand-in for the game server's API, not the real server: a block asset. Its index in the asset map is the block id
// that chunk sections store; id 0 is "Empty".
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.List;

public final class BlockType {
    private static final AssetMap<BlockType> ASSET_MAP = new AssetMap<>();

    private final String id;
    private final FarmingData farming;
    private final BlockGathering gathering;
    private final List<ComponentType<ChunkStore, ?>> blockEntity;

    /** blockEntity: the components of the block entity that the block gets, or null for none. */
    public BlockType(String id, FarmingData farming, BlockGathering gathering,
                     List<ComponentType<ChunkStore, ?>> blockEntity) {
        this.id = id;
        this.farming = farming;
        this.gathering = gathering;
        this.blockEntity = blockEntity;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public FarmingData getFarming() {
        return farming;
    }

    public BlockGathering getGathering() {
        return gathering;
    }

    public List<ComponentType<ChunkStore, ?>> getBlockEntity() {
        return blockEntity;
    }
}
