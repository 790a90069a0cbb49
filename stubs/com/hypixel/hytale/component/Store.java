// Stand-in for the game server's API, not the real server: the entities of one world's entity or chunk store, each a set
// of components. Adding and removing an entity tells the registry's RefSystems whose query matches.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.RefSystem;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public final class Store<S> {
    private final ComponentRegistry<S> registry;
    private final S externalData;
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Component<S>>> entities = new ConcurrentHashMap<>();

    public Store(ComponentRegistry<S> registry, S externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    public S getExternalData() {
        return externalData;
    }

    public Ref<S> addEntity(Holder<S> holder, AddReason reason) {
        Ref<S> ref = new Ref<>();
        entities.put(ref, new ConcurrentHashMap<>(holder.components));
        for (RefSystem<S> system : systems(RefSystem.class, ref)) {
            system.onEntityAdded(ref, reason, this, new CommandBuffer<>(this));
        }
        return ref;
    }

    public void addEntities(Holder<S>[] holders, AddReason reason) {
        for (Holder<S> holder : holders) addEntity(holder, reason);
    }

    public void removeEntity(Ref<S> ref, RemoveReason reason) {
        if (!entities.containsKey(ref)) return;
        for (RefSystem<S> system : systems(RefSystem.class, ref)) {
            system.onEntityRemove(ref, reason, this, new CommandBuffer<>(this));
        }
        entities.remove(ref);
        ref.valid = false;
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<S>> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Component<S>> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T extends Component<S>> void putComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        entities.get(ref).put(type, component);
    }

    public void removeComponent(Ref<S> ref, ComponentType<S, ?> type) {
        entities.get(ref).remove(type);
    }

    public Archetype<S> getArchetype(Ref<S> ref) {
        return new Archetype<>(Set.copyOf(entities.get(ref).keySet()));
    }

    public List<Ref<S>> getRefs() {
        return List.copyOf(entities.keySet());
    }

    /** A copy of the entity's components, to add it again later. */
    public Holder<S> copyToHolder(Ref<S> ref) {
        Holder<S> holder = new Holder<>();
        holder.components.putAll(entities.get(ref));
        return holder;
    }

    public void forEachChunk(BiConsumer<ArchetypeChunk<S>, CommandBuffer<S>> action) {
        getRefs().stream().collect(Collectors.groupingBy(this::getArchetype)).values()
                .forEach(refs -> action.accept(new ArchetypeChunk<>(this, refs), new CommandBuffer<>(this)));
    }

    /** Runs an event on an entity through the event systems of its type in the group (null: no group). */
    @SuppressWarnings("unchecked")
    public void invoke(Ref<S> ref, Object event, SystemGroup<S> group) {
        for (EntityEventSystem<S, Object> system : systems(EntityEventSystem.class, ref)) {
            if (system.getEventType().isInstance(event) && system.getGroup() == group) {
                system.handle(0, new ArchetypeChunk<>(this, List.of(ref)), this, new CommandBuffer<>(this), event);
            }
        }
    }

    private <T> List<T> systems(Class<T> kind, Ref<S> ref) {
        Archetype<S> archetype = getArchetype(ref);
        return registry.systems.stream().filter(kind::isInstance)
                .filter(s -> s.getQuery() == null || s.getQuery().test(archetype)).map(kind::cast).toList();
    }
}
