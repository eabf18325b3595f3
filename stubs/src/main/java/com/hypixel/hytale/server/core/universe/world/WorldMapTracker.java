// Stand-in of the game server's per-player world map tracker: keeps the markers the player's map took; not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorldMapTracker {
    private final Player player;
    private final Map<String, MapMarker> takenMarkers = new LinkedHashMap<>();
    private volatile String currentBiomeName;

    public WorldMapTracker(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
    public String getCurrentBiomeName() { return currentBiomeName; }
    public void setCurrentBiomeName(String name) { currentBiomeName = name; }

    /** Takes the marker when the radius is negative or its chunk (32 blocks) lies within the radius of the given chunk. */
    public synchronized void trySendMarker(int chunkViewRadius, int chunkX, int chunkZ, MapMarker marker) {
        int markerChunkX = (int) Math.floor(marker.transform.position.x) >> 5;
        int markerChunkZ = (int) Math.floor(marker.transform.position.z) >> 5;
        if (chunkViewRadius < 0 || (Math.abs(markerChunkX - chunkX) <= chunkViewRadius
                && Math.abs(markerChunkZ - chunkZ) <= chunkViewRadius)) {
            takenMarkers.put(marker.id, marker);
        }
    }

    /** The markers taken since the last call: the latest of each id. */
    public synchronized List<MapMarker> takeMarkers() {
        List<MapMarker> taken = new ArrayList<>(takenMarkers.values());
        takenMarkers.clear();
        return taken;
    }
}
