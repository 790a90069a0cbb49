// Stand-in for the game server's API, not the real server: marks an NPC and holds its role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public final class NPCEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCEntity> TYPE =
            EntityStore.REGISTRY.registerComponent(NPCEntity.class, "NPCEntity", null);

    private final Role role;

    public NPCEntity(Role role) {
        this.role = role;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public String getRoleName() {
        return role.getRoleName();
    }

    public Role getRole() {
        return role;
    }
}
