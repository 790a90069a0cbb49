// Stand-in for the game server's API, not the real server: block entities.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

public final class BlockModule {
    private BlockModule() {
    }

    /** Where a block entity stands: its section and its index there. */
    public static final class BlockStateInfo implements Component<ChunkStore> {
        private static final ComponentType<ChunkStore, BlockStateInfo> TYPE =
                ChunkStore.REGISTRY.registerComponent(BlockStateInfo.class, "BlockStateInfo", null);

        private final Ref<ChunkStore> sectionRef;
        private final int index;

        public BlockStateInfo(Ref<ChunkStore> sectionRef, int index) {
            this.sectionRef = sectionRef;
            this.index = index;
        }

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() {
            return TYPE;
        }

        /** Sets pos to the block's world position; false where the section is gone. */
        public boolean fillWorldPos(CommandBuffer<ChunkStore> cmd, Vector3i pos) {
            BlockSection section = cmd.getComponent(sectionRef, BlockSection.getComponentType());
            if (section == null) return false;
            pos.set(section.x + (index & 31), section.y + (index >> 10), section.z + ((index >> 5) & 31));
            return true;
        }

        public Ref<ChunkStore> getSectionRef() {
            return sectionRef;
        }

        public int getIndex() {
            return index;
        }
    }
}
