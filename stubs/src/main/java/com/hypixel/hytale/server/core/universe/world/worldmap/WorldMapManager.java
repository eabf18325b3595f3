// Stand-in of the game server's world map manager: holds marker providers and runs them for a player's map; not the real server.
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorldMapManager {
    private static final int VIEW_RADIUS_CHUNKS = 16;
    private final World world;
    private final GameplayConfig gameplayConfig = new GameplayConfig();
    private final Map<String, MarkerProvider> markerProviders = new LinkedHashMap<>();

    public WorldMapManager(World world) {
        this.world = world;
    }

    public void addMarkerProvider(String key, MarkerProvider provider) {
        markerProviders.put(key, provider);
    }

    /** Refreshes the tracker's map from every provider around the player's chunk. */
    public void updateTracker(WorldMapTracker tracker) {
        Vector3d pos = tracker.getPlayer().getTransformComponent().getPosition();
        int chunkX = (int) Math.floor(pos.getX()) >> 5;
        int chunkZ = (int) Math.floor(pos.getZ()) >> 5;
        for (MarkerProvider provider : markerProviders.values()) {
            provider.update(world, gameplayConfig, tracker, VIEW_RADIUS_CHUNKS, chunkX, chunkZ);
        }
    }

    public interface MarkerProvider {
        void update(World world, GameplayConfig gameplayConfig, WorldMapTracker tracker,
                    int chunkViewRadius, int playerChunkX, int playerChunkZ);
    }
}
