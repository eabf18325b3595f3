// Stand-in of the game server's per-player HUD manager, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public class HudManager {
    public void setCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        hud.show();
    }
}
