// Stand-in for the game server's API, not the real server: an ordering wish of a system.
package com.hypixel.hytale.component.dependency;

public interface Dependency<S> {
}
