// Stand-in for the game server's API, not the real server: a world with its own world thread, which also ticks it every
// 100 ms. Chunk columns load on demand; a column ticks while a player is within 64 blocks, rechecked
// when a column loads or a player joins, moves or leaves.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

public final class World {
    private static final double TICK_RANGE = 64;
    /** Break-block settings bit: the block's own drops don't fall. */
    private static final int NO_DROP_ITEMS = 0x800;

    private final String name;
    private final ScheduledExecutorService thread;
    private final EntityStore entityStore = new EntityStore(this);
    private final ChunkStore chunkStore = new ChunkStore(this);
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, WorldChunk> unloaded = new HashMap<>();
    private final Map<String, PlayerRef> players = new ConcurrentHashMap<>();
    private long lastTick = System.nanoTime();

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            return t;
        });
        thread.scheduleAtFixedRate(() -> run(this::tick), 100, 100, TimeUnit.MILLISECONDS);
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable task) {
        thread.execute(() -> run(task));
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public Collection<PlayerRef> getPlayerRefs() {
        return players.values();
    }

    public PlayerRef getPlayer(String username) {
        return players.get(username);
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public WorldChunk getChunkIfLoaded(long index) {
        return chunks.get(index);
    }

    /** On the world thread: the column, loaded (again) where it is not. */
    public WorldChunk getChunk(long index) {
        WorldChunk chunk = chunks.get(index);
        if (chunk != null) return chunk;
        chunk = unloaded.remove(index);
        if (chunk == null) chunk = new WorldChunk(this, index);
        chunks.put(index, chunk);
        chunk.load();
        updateTicking();
        return chunk;
    }

    public CompletableFuture<WorldChunk> getChunkAsync(long index) {
        return CompletableFuture.supplyAsync(() -> getChunk(index), thread);
    }

    /** On the world thread; false where the column is not loaded or is kept loaded. */
    public boolean unloadChunk(long index) {
        WorldChunk chunk = chunks.get(index);
        if (chunk == null || !chunk.unload()) return false;
        chunks.remove(index);
        unloaded.put(index, chunk);
        return true;
    }

    /** Breaks a block; its soft drop list falls as items unless settings has NO_DROP_ITEMS. False where nothing stood. */
    public boolean breakBlock(int x, int y, int z, int settings) {
        WorldChunk chunk = getChunk(ChunkUtil.indexChunkFromBlock(x, z));
        int blockId = chunk.getBlock(x, y, z);
        if (blockId == 0 || !chunk.setBlock(x, y, z, 0)) return false;
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        BlockGathering gathering = type.getGathering();
        if ((settings & NO_DROP_ITEMS) == 0 && gathering != null && gathering.getSoft() != null) {
            Store<EntityStore> store = entityStore.getStore();
            store.addEntities(ItemComponent.generateItemDrops(store,
                    BlockHarvestUtils.getDrops(type, 1, null, gathering.getSoft().getDropListId()),
                    new Vector3d(x + 0.5, y + 0.5, z + 0.5), Rotation3f.IDENTITY), AddReason.SPAWN);
        }
        return true;
    }

    /** On the world thread: a player joins at a position, or moves there when already here. */
    public PlayerRef join(String username, Vector3d position) {
        Store<EntityStore> store = entityStore.getStore();
        PlayerRef player = players.get(username);
        if (player == null) {
            UUID uuid = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8));
            player = new PlayerRef(username, uuid);
            player.setReference(store.addEntity(new Holder<EntityStore>()
                    .putComponent(PlayerRef.getComponentType(), player)
                    .putComponent(TransformComponent.getComponentType(), new TransformComponent(position, Rotation3f.IDENTITY))
                    .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid)), AddReason.SPAWN));
            players.put(username, player);
        } else {
            store.getComponent(player.getReference(), TransformComponent.getComponentType()).getPosition().set(position);
        }
        updateTicking();
        return player;
    }

    public void leave(PlayerRef player) {
        players.remove(player.getUsername());
        entityStore.getStore().removeEntity(player.getReference(), RemoveReason.UNLOAD);
        updateTicking();
    }

    private void updateTicking() {
        Store<EntityStore> store = entityStore.getStore();
        for (WorldChunk chunk : chunks.values()) {
            chunk.setTicking(players.values().stream().anyMatch(p -> chunk.isWithin(TICK_RANGE,
                    store.getComponent(p.getReference(), TransformComponent.getComponentType()).getPosition())));
        }
    }

    private void tick() {
        long now = System.nanoTime();
        float units = (now - lastTick) / 1e9f * 30f; // 1800 farming units a real minute
        lastTick = now;
        for (WorldChunk chunk : chunks.values()) chunk.growCrops(units);
    }

    public void shutdown() {
        thread.shutdownNow();
    }
}
