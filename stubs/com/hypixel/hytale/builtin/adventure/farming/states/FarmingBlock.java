// Stand-in for the game server's API, not the real server: the growth state of a crop's block entity. The world grows
// it on each tick while its section ticks.
package com.hypixel.hytale.builtin.adventure.farming.states;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.Rangef;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.ThreadLocalRandom;

public final class FarmingBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, FarmingBlock> TYPE = ChunkStore.REGISTRY.registerComponent(
            FarmingBlock.class, "FarmingBlock", BuilderCodec.builder(FarmingBlock.class, FarmingBlock::new).build());

    /** Units grown in the current stage. */
    private float growth;
    /** Where in its duration range a stage of this crop ends. */
    private final float spread = ThreadLocalRandom.current().nextFloat();

    public static ComponentType<ChunkStore, FarmingBlock> getComponentType() {
        return TYPE;
    }

    /** Grows a crop whose block is of this type; the next stage's block key once the stage is done, else null. */
    public String grow(BlockType type, float units) {
        FarmingData farming = type.getFarming();
        if (farming == null) return null;
        growth += units;
        for (FarmingStageData[] chain : farming.getStages().values()) {
            for (int i = 0; i + 1 < chain.length; i++) {
                Rangef d = chain[i].getDuration();
                if (!chain[i].getBlock().equals(type.getId()) || d == null) continue;
                if (growth < d.min + spread * (d.max - d.min)) return null;
                growth = 0;
                return chain[i + 1].getBlock();
            }
        }
        return null;
    }
}
