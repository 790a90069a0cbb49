// Stand-in for the game server's API, not the real server: what breaking a block gives.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class BlockGathering {
    private final SoftBlockDropType soft;

    public BlockGathering(SoftBlockDropType soft) {
        this.soft = soft;
    }

    public SoftBlockDropType getSoft() {
        return soft;
    }
}
