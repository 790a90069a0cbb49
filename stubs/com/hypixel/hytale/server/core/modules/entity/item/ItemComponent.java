// Stand-in for the game server's API, not the real server: an item lying in the world.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import org.joml.Vector3d;

public final class ItemComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ItemComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(ItemComponent.class, "Item", null);

    private final ItemStack itemStack;

    public ItemComponent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return TYPE;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** One dropped item entity per stack, at the position. */
    @SuppressWarnings("unchecked")
    public static Holder<EntityStore>[] generateItemDrops(Store<EntityStore> store, List<ItemStack> stacks,
                                                          Vector3d position, Rotation3f rotation) {
        return stacks.stream().map(stack -> new Holder<EntityStore>()
                .putComponent(TYPE, new ItemComponent(stack))
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation)))
                .toArray(Holder[]::new);
    }
}
