// Stand-in for the game server's API, not the real server: the growth stage chains of a crop, by name.
package com.hypixel.hytale.server.core.asset.type.blocktype.config.farming;

import java.util.Map;

public final class FarmingData {
    private final Map<String, FarmingStageData[]> stages;

    public FarmingData(Map<String, FarmingStageData[]> stages) {
        this.stages = stages;
    }

    public Map<String, FarmingStageData[]> getStages() {
        return stages;
    }
}
