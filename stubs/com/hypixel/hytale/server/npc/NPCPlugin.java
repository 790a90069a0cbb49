// Stand-in for the game server's API, not the real server: the NPC roles (each with its model asset) and NPC spawning.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.Pair;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.joml.Vector3d;

public final class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final List<String> roles = new CopyOnWriteArrayList<>();
    private final Map<String, String> modelAssetIds = new ConcurrentHashMap<>();

    public static NPCPlugin get() {
        return INSTANCE;
    }

    public void registerRole(String role, String modelAssetId) {
        roles.add(role);
        modelAssetIds.put(role, modelAssetId);
    }

    /** The role's index, or -1 for an unknown role. */
    public int getIndex(String role) {
        return roles.indexOf(role);
    }

    public String getModelAssetId(int roleIndex) {
        return modelAssetIds.get(roles.get(roleIndex));
    }

    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Model model,
                                                         Consumer<Ref<EntityStore>> onSpawned) {
        NPCEntity npc = new NPCEntity(new Role(roles.get(roleIndex)));
        Ref<EntityStore> ref = store.addEntity(new Holder<EntityStore>()
                .putComponent(NPCEntity.getComponentType(), npc)
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation))
                .putComponent(ModelComponent.getComponentType(), new ModelComponent(model))
                .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID())), AddReason.SPAWN);
        if (onSpawned != null) onSpawned.accept(ref);
        return Pair.of(ref, npc);
    }
}
