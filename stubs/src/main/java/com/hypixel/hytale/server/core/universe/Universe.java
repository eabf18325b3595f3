// Stand-in of the game server's universe of worlds, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static Universe instance;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public Universe() {
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }
}
