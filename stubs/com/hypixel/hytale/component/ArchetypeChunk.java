// Stand-in for the game server's API, not the real server: entities of one archetype, handed to systems by index.
package com.hypixel.hytale.component;

import java.util.List;

public record ArchetypeChunk<S>(Store<S> store, List<Ref<S>> refs) {
    public <T extends Component<S>> T getComponent(int index, ComponentType<S, T> type) {
        return store.getComponent(refs.get(index), type);
    }

    public int size() {
        return refs.size();
    }

    public Ref<S> getReferenceTo(int index) {
        return refs.get(index);
    }
}
