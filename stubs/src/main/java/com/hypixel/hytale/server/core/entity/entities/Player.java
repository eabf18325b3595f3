// Stand-in of the game server's player entity, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class Player implements CommandSender {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>();
    private final PlayerRef playerRef;
    private final World world;
    private final TransformComponent transformComponent;
    private final WorldMapTracker worldMapTracker = new WorldMapTracker(this);
    private final HudManager hudManager = new HudManager();

    public Player(PlayerRef playerRef, World world, TransformComponent transformComponent) {
        this.playerRef = playerRef;
        this.world = world;
        this.transformComponent = transformComponent;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    public PlayerRef getPlayerRef() { return playerRef; }
    public UUID getUuid() { return playerRef.getUuid(); }
    public String getDisplayName() { return playerRef.getUsername(); }
    public World getWorld() { return world; }
    public TransformComponent getTransformComponent() { return transformComponent; }
    public WorldMapTracker getWorldMapTracker() { return worldMapTracker; }
    public HudManager getHudManager() { return hudManager; }

    @Override
    public boolean hasPermission(String permission, boolean defaultValue) {
        return PermissionsModule.get().hasPermission(getUuid(), permission, defaultValue);
    }

    @Override
    public void sendMessage(Message message) {
        playerRef.sendMessage(message);
    }
}
