package de.fenmenex.seedlings;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * World helpers for FenmenexSeedlings. All run on the world thread, except getBlock, which only reads
 * loaded columns and so also serves the status command.
 */
final class WorldAccess {

    /** Columns that setTicking made tick, with their world. */
    private static final Map<Ref<ChunkStore>, World> PINNED = new ConcurrentHashMap<>();

    private WorldAccess() {}

    /** The block id at a position; 0 where nothing stands or the column is not loaded. */
    static int getBlock(World world, int x, int y, int z) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? 0 : chunk.getBlock(x, y, z);
    }

    /**
     * Sets the block with this asset key, with its block entity as placing would give it. False where
     * the key is unknown or nothing was set.
     */
    static boolean setBlock(World world, int x, int y, int z, String key) {
        int blockId = BlockType.getAssetMap().getIndex(key);
        return blockId >= 0 && world.getChunk(ChunkUtil.indexChunkFromBlock(x, z)).setBlock(x, y, z, blockId);
    }

    /** Breaks the block; its own drops fall unless settings has FenmenexSeedlings.SETTINGS_NO_DROP_ITEMS. False where nothing stood. */
    static boolean breakBlock(World world, int x, int y, int z, int settings) {
        return world.breakBlock(x, y, z, settings);
    }

    /** The block entity at a position, or null. */
    static Ref<ChunkStore> getBlockEntity(World world, int x, int y, int z) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        return chunk == null ? null : chunk.getBlockEntity(x, y, z);
    }

    /** The chunk column, loaded first where it is not. */
    static CompletableFuture<Ref<ChunkStore>> getChunkRefAsync(World world, long chunkIndex) {
        return world.getChunkAsync(chunkIndex).thenApply(WorldChunk::getReference);
    }

    static WorldChunk worldChunk(World world, Ref<ChunkStore> ref) {
        return world.getChunkStore().getStore().getComponent(ref, WorldChunk.getComponentType());
    }

    /** Makes the column tick now (or stop), and pins it for the ticking pin (or unpins it). */
    static void setTicking(World world, Ref<ChunkStore> ref, boolean ticking) {
        worldChunk(world, ref).setTicking(ticking);
        if (ticking) PINNED.put(ref, world);
        else PINNED.remove(ref);
    }

    /**
     * Keeps every pinned column ticking for the rest of the run, with or without players near: each
     * second the pin makes them tick again on their world thread.
     */
    static void installTickingPin(FenmenexSeedlings plugin) {
        HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> PINNED.forEach((ref, world) -> world.execute(() -> {
            try {
                if (ref.isValid()) worldChunk(world, ref).setTicking(true);
            } catch (Throwable e) {
                plugin.warnOnce("pin", "[FenmenexSeedlings] ticking pin failed: " + e);
            }
        })), 1, 1, TimeUnit.SECONDS);
    }
}
