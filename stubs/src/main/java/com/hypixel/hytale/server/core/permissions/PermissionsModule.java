// Stand-in of the game server's permissions module, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> userPermissions = new ConcurrentHashMap<>();

    public PermissionsModule() {
        instance = this;
    }

    public static PermissionsModule get() {
        return instance;
    }

    public void addUserPermission(UUID uuid, String permission) {
        userPermissions.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    /** True when the user holds the permission or "*"; otherwise the default. */
    public boolean hasPermission(UUID uuid, String permission, boolean defaultValue) {
        Set<String> granted = userPermissions.get(uuid);
        if (granted != null && (granted.contains(permission) || granted.contains("*"))) return true;
        return defaultValue;
    }
}
