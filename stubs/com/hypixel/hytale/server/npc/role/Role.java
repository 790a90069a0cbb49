// Stand-in for the game server's API, not the real server: an NPC's role. The stand-in's NPCs stand still, so its
// motion controllers are only the bounding box they move with.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Role {
    private final String roleName;
    private Box boundingBox;

    public Role(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void updateMotionControllers(Ref<EntityStore> ref, Model model, Box boundingBox, Store<EntityStore> store) {
        this.boundingBox = boundingBox;
    }
}
