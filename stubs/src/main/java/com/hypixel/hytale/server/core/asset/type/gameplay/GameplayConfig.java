// Stand-in of the game server's gameplay config, which the map hands to marker providers; not the real server.
package com.hypixel.hytale.server.core.asset.type.gameplay;

public class GameplayConfig {
}
