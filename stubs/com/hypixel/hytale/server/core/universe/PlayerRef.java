// Stand-in for the game server's API, not the real server: a connected player; messages to it are printed on the
// console with its name.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public final class PlayerRef implements Component<EntityStore>, CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerRef.class, "PlayerRef", null);

    private final String username;
    private final UUID uuid;
    private Ref<EntityStore> reference;

    public PlayerRef(String username, UUID uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    @Override
    public void sendMessage(Message message) {
        System.out.println("[to " + username + "] " + message.text());
    }
}
