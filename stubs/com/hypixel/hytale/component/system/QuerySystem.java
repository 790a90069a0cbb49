// Stand-in for the game server's API, not the real server: a system that runs for the entities its query matches
// (a null query matches every entity).
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

public interface QuerySystem<S> {
    Query<S> getQuery();
}
