// Stand-in for the game server's API, not the real server: a chunk column of 32x32 blocks, 256 high in eight sections.
// While it is unloaded, its blocks stay here and its block entities and saved entities wait for the
// next load.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.builtin.adventure.farming.states.FarmingBlock;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.NonTicking;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

public final class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE =
            ChunkStore.REGISTRY.registerComponent(WorldChunk.class, "WorldChunk", null);
    public static final int HEIGHT = 256;

    private final World world;
    private final long index;
    private final BlockSection[] sections = new BlockSection[HEIGHT / 32];
    @SuppressWarnings("unchecked")
    private final Ref<ChunkStore>[] sectionRefs = new Ref[HEIGHT / 32];
    /** Block entities by column index: section number << 15 | index in the section. */
    private final Map<Integer, Ref<ChunkStore>> blockEntities = new HashMap<>();
    private final Map<Integer, Holder<ChunkStore>> savedBlockEntities = new HashMap<>();
    private final List<Holder<EntityStore>> savedEntities = new ArrayList<>();
    private Ref<ChunkStore> reference;
    private int keepLoaded;

    public WorldChunk(World world, long index) {
        this.world = world;
        this.index = index;
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new BlockSection((int) (index >> 32) << 5, i << 5, (int) index << 5);
        }
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    public Ref<ChunkStore> getReference() {
        return reference;
    }

    public Ref<ChunkStore> getSection(int y) {
        return y < 0 || y >= HEIGHT ? null : sectionRefs[y >> 5];
    }

    public int getBlock(int x, int y, int z) {
        return y < 0 || y >= HEIGHT ? 0 : sections[y >> 5].get(x, y, z);
    }

    /**
     * Sets a block, as placing it would: the old block entity goes (REMOVE), and a block type with a
     * block entity gets a new one (SPAWN). False for an unknown id or a height outside the world.
     */
    public boolean setBlock(int x, int y, int z, int blockId) {
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        if (type == null || y < 0 || y >= HEIGHT) return false;
        int i = columnIndex(x, y, z);
        Ref<ChunkStore> old = blockEntities.remove(i);
        if (old != null) world.getChunkStore().getStore().removeEntity(old, RemoveReason.REMOVE);
        sections[y >> 5].set(i & 0x7FFF, blockId);
        if (type.getBlockEntity() != null) {
            Holder<ChunkStore> holder = new Holder<>();
            type.getBlockEntity().forEach(componentType -> componentType.addNewTo(holder));
            addBlockEntity(i, holder, AddReason.SPAWN);
        }
        return true;
    }

    public Ref<ChunkStore> getBlockEntity(int x, int y, int z) {
        return y < 0 || y >= HEIGHT ? null : blockEntities.get(columnIndex(x, y, z));
    }

    private static int columnIndex(int x, int y, int z) {
        return (y >> 5) << 15 | BlockSection.indexOf(x, y, z);
    }

    private void addBlockEntity(int i, Holder<ChunkStore> holder, AddReason reason) {
        holder.putComponent(BlockModule.BlockStateInfo.getComponentType(),
                new BlockModule.BlockStateInfo(sectionRefs[i >> 15], i & 0x7FFF));
        blockEntities.put(i, world.getChunkStore().getStore().addEntity(holder, reason));
    }

    /** A section ticks unless it carries NonTicking. */
    public void setTicking(boolean ticking) {
        Store<ChunkStore> store = world.getChunkStore().getStore();
        ComponentType<ChunkStore, NonTicking<ChunkStore>> nonTicking = ChunkStore.REGISTRY.getNonTickingComponentType();
        for (Ref<ChunkStore> section : sectionRefs) {
            if (ticking) store.removeComponent(section, nonTicking);
            else store.putComponent(section, nonTicking, NonTicking.get());
        }
    }

    /** Whether a position lies within range of the column, horizontally. */
    public boolean isWithin(double range, Vector3d pos) {
        double dx = Math.max(0, Math.max(sections[0].x - pos.x, pos.x - sections[0].x - 32));
        double dz = Math.max(0, Math.max(sections[0].z - pos.z, pos.z - sections[0].z - 32));
        return dx * dx + dz * dz <= range * range;
    }

    /** The console's unload leaves a column alone while this holds it. */
    public void addKeepLoaded() {
        keepLoaded++;
    }

    /** The stand-in unloads a column only by the console's unload, so there is no idle time to reset. */
    public void resetKeepAlive() {
    }

    /** As resetKeepAlive. */
    public void resetActiveTimer() {
    }

    /** Grows the crops of ticking sections by the given farming units. */
    public void growCrops(float units) {
        Store<ChunkStore> store = world.getChunkStore().getStore();
        blockEntities.forEach((i, ref) -> {
            FarmingBlock farming = store.getComponent(ref, FarmingBlock.getComponentType());
            if (farming == null || store.getArchetype(sectionRefs[i >> 15])
                    .contains(ChunkStore.REGISTRY.getNonTickingComponentType())) return;
            BlockSection section = sections[i >> 15];
            String next = farming.grow(BlockType.getAssetMap().getAsset(section.get(i & 0x7FFF)), units);
            if (next != null) section.set(i & 0x7FFF, BlockType.getAssetMap().getIndex(next));
        });
    }

    /** Adds the column, its sections, block entities and saved entities to the stores (LOAD). */
    public void load() {
        Store<ChunkStore> store = world.getChunkStore().getStore();
        reference = store.addEntity(new Holder<ChunkStore>().putComponent(TYPE, this), AddReason.LOAD);
        for (int i = 0; i < sections.length; i++) {
            sectionRefs[i] = store.addEntity(
                    new Holder<ChunkStore>().putComponent(BlockSection.getComponentType(), sections[i]), AddReason.LOAD);
        }
        savedBlockEntities.forEach((i, holder) -> addBlockEntity(i, holder, AddReason.LOAD));
        savedBlockEntities.clear();
        Store<EntityStore> entities = world.getEntityStore().getStore();
        savedEntities.forEach(holder -> entities.addEntity(holder, AddReason.LOAD));
        savedEntities.clear();
    }

    /**
     * Removes the column's entities but players (keeping those without NonSerialized), then its
     * block entities, sections and itself (UNLOAD). False while it is kept loaded.
     */
    public boolean unload() {
        if (keepLoaded > 0) return false;
        Store<EntityStore> entities = world.getEntityStore().getStore();
        for (Ref<EntityStore> ref : entities.getRefs()) {
            TransformComponent t = entities.getComponent(ref, TransformComponent.getComponentType());
            if (t == null || entities.getComponent(ref, PlayerRef.getComponentType()) != null) continue;
            Vector3d pos = t.getPosition();
            if (ChunkUtil.indexChunkFromBlock((int) Math.floor(pos.x), (int) Math.floor(pos.z)) != index) continue;
            if (entities.getComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType()) == null) {
                savedEntities.add(entities.copyToHolder(ref));
            }
            entities.removeEntity(ref, RemoveReason.UNLOAD);
        }
        Store<ChunkStore> store = world.getChunkStore().getStore();
        blockEntities.forEach((i, ref) -> {
            savedBlockEntities.put(i, store.copyToHolder(ref));
            store.removeEntity(ref, RemoveReason.UNLOAD);
        });
        blockEntities.clear();
        for (Ref<ChunkStore> section : sectionRefs) store.removeEntity(section, RemoveReason.UNLOAD);
        store.removeEntity(reference, RemoveReason.UNLOAD);
        return true;
    }
}
