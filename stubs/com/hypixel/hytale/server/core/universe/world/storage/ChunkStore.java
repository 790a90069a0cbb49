// Stand-in for the game server's API, not the real server: a world's chunk store: its entities are chunk columns
// (WorldChunk), their sections (BlockSection) and block entities (BlockModule.BlockStateInfo).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

public final class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<ChunkStore> store = new Store<>(REGISTRY, this);

    public ChunkStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    /** The section holding the block, or null while its column is not loaded. */
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? null : chunk.getSection(y);
    }
}
