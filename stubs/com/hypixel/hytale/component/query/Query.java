// Stand-in for the game server's API, not the real server: selects entities by the component types they carry.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

import java.util.Arrays;

public interface Query<S> {
    boolean test(Archetype<S> archetype);

    @SafeVarargs
    static <S> Query<S> and(Query<S>... queries) {
        return archetype -> Arrays.stream(queries).allMatch(q -> q.test(archetype));
    }
}
