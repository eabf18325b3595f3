// Stand-in of the game server's world: its players, entity store, map manager and its own thread; not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class World implements Executor {
    private final String name;
    private final Store<EntityStore> entityStore = new Store<>();
    private final WorldMapManager worldMapManager = new WorldMapManager(this);
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final ExecutorService thread;

    public World(String name) {
        this.name = name;
        // A plain daemon single-thread executor that only runs queued tasks, with no world ticks
        // between them, unlike the real world's thread.
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }
    public Store<EntityStore> getEntityStore() { return entityStore; }
    public WorldMapManager getWorldMapManager() { return worldMapManager; }
    public List<Player> getPlayers() { return players; }

    /** Runs the task on this world's thread. */
    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
