// Stand-in for the game server's API, not the real server: the set of component types an entity carries; as a query
// it matches entities that carry all of them.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public record Archetype<S>(Set<ComponentType<S, ?>> types) implements Query<S> {
    public static <S> Archetype<S> empty() {
        return new Archetype<>(Set.of());
    }

    public boolean contains(ComponentType<S, ?> type) {
        return types.contains(type);
    }

    @Override
    public boolean test(Archetype<S> archetype) {
        return archetype.types.containsAll(types);
    }
}
