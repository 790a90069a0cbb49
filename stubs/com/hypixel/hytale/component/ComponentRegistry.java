// Stand-in for the game server's API, not the real server: the component types and systems of one kind of store.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.QuerySystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentRegistry<S> {
    private final Map<String, ComponentType<S, ?>> types = new ConcurrentHashMap<>();
    final List<QuerySystem<S>> systems = new CopyOnWriteArrayList<>();
    private final ComponentType<S, NonTicking<S>> nonTicking = registerComponent(NonTicking.class, "NonTicking", null);
    private final ComponentType<S, NonSerialized<S>> nonSerialized =
            registerComponent(NonSerialized.class, "NonSerialized", null);

    public <T extends Component<S>> ComponentType<S, T> registerComponent(Class<? super T> type, String id,
                                                                           BuilderCodec<T> codec) {
        ComponentType<S, T> componentType = new ComponentType<>(codec == null ? null : codec.supplier());
        types.put(id, componentType);
        return componentType;
    }

    public void registerSystem(QuerySystem<S> system) {
        systems.add(system);
    }

    /** The type registered under this id, or null. */
    public ComponentType<S, ?> getComponentType(String id) {
        return types.get(id);
    }

    public ComponentType<S, NonTicking<S>> getNonTickingComponentType() {
        return nonTicking;
    }

    public ComponentType<S, NonSerialized<S>> getNonSerializedComponentType() {
        return nonSerialized;
    }
}
