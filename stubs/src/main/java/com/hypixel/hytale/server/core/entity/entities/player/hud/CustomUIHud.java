// Stand-in of the game server's custom HUD base, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public abstract class CustomUIHud {
    private final PlayerRef playerRef;

    protected CustomUIHud(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    protected abstract void build(UICommandBuilder builder);

    public void show() {
        UICommandBuilder builder = new UICommandBuilder();
        build(builder);
        update(true, builder);
    }

    public void update(boolean clear, UICommandBuilder builder) {
        playerRef.applyUi(clear, builder.getCommands());
    }
}
