// Stand-in for the game server's API, not the real server: a handle on an entity; invalid once the entity is removed.
package com.hypixel.hytale.component;

public final class Ref<S> {
    volatile boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
