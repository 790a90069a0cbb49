// Stand-in for the game server's API, not the real server: a piece of data on an entity of store S.
package com.hypixel.hytale.component;

public interface Component<S> {
}
