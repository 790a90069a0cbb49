// Stand-in for the game server's API, not the real server: the model an entity wears.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ModelComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ModelComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(ModelComponent.class, "Model", null);

    private final Model model;

    public ModelComponent(Model model) {
        this.model = model;
    }

    public static ComponentType<EntityStore, ModelComponent> getComponentType() {
        return TYPE;
    }

    public Model getModel() {
        return model;
    }
}
