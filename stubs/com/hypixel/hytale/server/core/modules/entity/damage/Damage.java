// Stand-in for the game server's API, not the real server: damage about to be dealt to an entity, and where it comes from.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Damage extends CancellableEcsEvent {
    private final Source source;

    public Damage(Source source) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    public interface Source {
    }

    /** Damage dealt by an entity. */
    public static final class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }
}
