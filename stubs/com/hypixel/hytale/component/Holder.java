// Stand-in for the game server's API, not the real server: the components of an entity that is not in a store.
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

public final class Holder<S> {
    final Map<ComponentType<S, ?>, Component<S>> components = new HashMap<>();

    public <T extends Component<S>> Holder<S> putComponent(ComponentType<S, T> type, T component) {
        components.put(type, component);
        return this;
    }
}
