// Stand-in for the game server's API, not the real server: the permissions granted to players; "*" grants every one.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> permissions = granted.getOrDefault(uuid, Set.of());
        return permissions.contains(permission) || permissions.contains("*");
    }

    public void setPermissions(UUID uuid, Set<String> permissions) {
        granted.put(uuid, permissions);
    }
}
