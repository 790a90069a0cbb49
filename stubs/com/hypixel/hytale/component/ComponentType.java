// Stand-in for the game server's API, not the real server: the key of one kind of component; as a query it matches
// the entities that carry it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

public final class ComponentType<S, T extends Component<S>> implements Query<S> {
    private final Supplier<T> supplier;

    ComponentType(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    /** Puts a new component of this type, made by its codec, into the holder. */
    public void addNewTo(Holder<S> holder) {
        holder.putComponent(this, supplier.get());
    }

    @Override
    public boolean test(Archetype<S> archetype) {
        return archetype.contains(this);
    }
}
