// Stand-in for the game server's API, not the real server: the drop list of a block broken by hand.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public final class SoftBlockDropType {
    private final String dropListId;

    public SoftBlockDropType(String dropListId) {
        this.dropListId = dropListId;
    }

    public String getDropListId() {
        return dropListId;
    }
}
