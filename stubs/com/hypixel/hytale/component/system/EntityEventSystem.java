// Stand-in for the game server's API, not the real server: handles events of one type that happen to a matching entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

public abstract class EntityEventSystem<S, E> implements QuerySystem<S> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public Class<E> getEventType() {
        return eventType;
    }

    public Set<Dependency<S>> getDependencies() {
        return Set.of();
    }

    /** The group whose events this system handles; null for events outside any group. */
    public SystemGroup<S> getGroup() {
        return null;
    }

    public abstract void handle(int index, ArchetypeChunk<S> chunk, Store<S> store, CommandBuffer<S> cmd, E event);
}
