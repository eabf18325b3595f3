// Stand-in of the game server's component type key, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.component;

public class ComponentType<ECS_TYPE, T> {
}
