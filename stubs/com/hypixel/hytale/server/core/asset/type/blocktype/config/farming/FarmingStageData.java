// Stand-in for the game server's API, not the real server: one growth stage: its block and how long it lasts
// (farming units, 1800 a real minute; null for the last stage).
package com.hypixel.hytale.server.core.asset.type.blocktype.config.farming;

import com.hypixel.hytale.protocol.Rangef;

public final class FarmingStageData {
    private final String block;
    private final Rangef duration;

    public FarmingStageData(String block, Rangef duration) {
        this.block = block;
        this.duration = duration;
    }

    public String getBlock() {
        return block;
    }

    public Rangef getDuration() {
        return duration;
    }
}
