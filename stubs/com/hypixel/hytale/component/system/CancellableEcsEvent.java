// Stand-in for the game server's API, not the real server: an event that a system can cancel.
package com.hypixel.hytale.component.system;

public abstract class CancellableEcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
