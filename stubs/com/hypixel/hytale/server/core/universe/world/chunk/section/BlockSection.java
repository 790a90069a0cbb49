// Stand-in for the game server's API, not the real server: the block ids of a 32x32x32 section of a chunk column.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public final class BlockSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(BlockSection.class, "BlockSection", null);

    /** The world position of the section's first block. */
    public final int x, y, z;
    private final int[] blocks = new int[32 * 32 * 32];

    public BlockSection(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    /** The index of a block in its section; the coordinates may be world coordinates. */
    public static int indexOf(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }

    public int get(int index) {
        return blocks[index];
    }

    public int get(int x, int y, int z) {
        return blocks[indexOf(x, y, z)];
    }

    public void set(int index, int blockId) {
        blocks[index] = blockId;
    }
}
