/*
 * Keeps named map markers for each world, stores each world's set as a pretty-printed JSON file
 * under mods/markers, and draws them, along with nearby players, on each player's world map. A
 * per-player tracker also refreshes a corner HUD with position, facing, biome and nearby players.
 * setup creates the data folder. start loads the file for every existing and later-added world
 * before registering that world's marker providers, and it creates a PlayerTracker whenever a
 * player becomes ready. A shared scheduled task queues each tracker's update onto its world's
 * thread once a second. The /marker subcommands change the shared worldMarkers map and save the
 * affected world's file at once, and shutdown cancels the task and saves every world again.
 */
package com.example.minimap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.ContextMenuItem;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Holds the plug-in's state: the marker maps of all worlds, the per-player trackers and the
 * repeating tracker task. The inner classes reach that state through the enclosing instance.
 */
public class MinimapPlugin extends JavaPlugin {

    /**
     * Set by the constructor, so getInstance returns null until the plug-in has been constructed.
     */
    private static MinimapPlugin instance;

    // Map: worldName -> Map<markerName, Waypoint>
    private final Map<String, Map<String, Waypoint>> worldMarkers = new ConcurrentHashMap<>();

    /**
     * One shared Gson instance serves both loading and saving. Pretty printing makes the saved
     * files indented JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A relative path, resolved against the server's working directory, and assigned in setup.
     * loadMarkers and saveMarkers resolve every per-world file name against it, so setup must run
     * before either of them.
     */
    private Path dataFolder;

    /**
     * Holds one tracker per ready player, keyed by player UUID. The ready handler adds entries,
     * the disconnect handler removes them, and the scheduled task iterates over them from another
     * thread, which is why this is a concurrent map.
     */
    private final Map<UUID, PlayerTracker> trackers = new ConcurrentHashMap<>();
    /**
     * Kept so that shutdown can cancel the repeating task started in start.
     */
    private ScheduledFuture<?> trackerTask;

    /**
     * Publishes this instance through the static field before setup or start run.
     */
    public MinimapPlugin(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static MinimapPlugin getInstance() {
        return instance;
    }

    // ============================================
    // PlayerMarkerProvider - shows player markers on map
    // ============================================

    public static class PlayerMarkerProvider implements WorldMapManager.MarkerProvider {
        /**
         * Called per viewing player's WorldMapTracker. It sends that player's own marker first and
         * then one marker for every other player in the same world within 256 blocks horizontally.
         */
        @Override
        public void update(@Nonnull World world, @Nonnull GameplayConfig gameplayConfig,
                          @Nonnull WorldMapTracker tracker, int chunkViewRadius, int playerChunkX, int playerChunkZ) {
            // Get the player this tracker belongs to
            Player player = tracker.getPlayer();
            // With no player behind the tracker there is neither a centre nor a self marker, so
            // nothing is sent at all.
            if (player == null) return;

            var transformComponent = player.getTransformComponent();
            if (transformComponent == null) return;

            // This position serves both as the self marker's location and as the centre of the
            // distance test below.
            Vector3d playerPos = transformComponent.getPosition();

            // 1. ALWAYS show the receiving player's own marker
            String playerUuid = player.getUuid().toString();
            // The id carries the UUID, so each viewer's self marker is distinct.
            // PlayerTracker.update builds the same id string.
            String selfMarkerId = "minimap_self_" + playerUuid;
            // The heading is the Y component of the rotation, which is used as yaw.
            MapMarker selfMarker = createMarker(selfMarkerId, "YOU", playerPos, transformComponent.getRotation().getY());
            tracker.trySendMarker(chunkViewRadius, playerChunkX, playerChunkZ, selfMarker);

            // 2. Show OTHER players within 256 blocks
            double nearbyRadius = 256.0;
            // Only players of the world being updated are considered. Anyone whose transform is
            // still missing is skipped rather than drawn at a default position.
            for (Player otherPlayer : world.getPlayers()) {
                // Skip self (we already added our own marker above)
                if (otherPlayer.getUuid().equals(player.getUuid())) continue;

                var otherTransform = otherPlayer.getTransformComponent();
                if (otherTransform == null) continue;

                Vector3d otherPos = otherTransform.getPosition();

                // Calculate horizontal distance
                double dx = playerPos.getX() - otherPos.getX();
                double dz = playerPos.getZ() - otherPos.getZ();
                // Height is ignored here. With dx = 200 and dz = 150 the distance is 250, so that
                // player is shown, while dx = dz = 200 gives about 282.8, so that player is not.
                double distance = Math.sqrt(dx * dx + dz * dz);

                if (distance <= nearbyRadius) {
                    // This uses the same id pattern as PlayerTracker.update, so both paths send
                    // markers under one id per player.
                    String playerId = "minimap_player_" + otherPlayer.getUuid().toString();
                    String label = otherPlayer.getDisplayName();
                    float heading = otherTransform.getRotation().getY();

                    MapMarker marker = createMarker(playerId, label, otherPos, heading);
                    tracker.trySendMarker(chunkViewRadius, playerChunkX, playerChunkZ, marker);
                }
            }
        }

        /**
         * Builds a player-style marker at the given position, turned by the given heading. Pitch
         * and roll are zero, and there is no context menu.
         */
        private static MapMarker createMarker(String id, String label, Vector3d pos, float heading) {
            Position position = new Position();
            position.x = pos.getX();
            position.y = pos.getY();
            position.z = pos.getZ();

            Direction direction = new Direction();
            direction.yaw = heading;
            direction.pitch = 0;
            direction.roll = 0;

            Transform transform = new Transform();
            transform.position = position;
            transform.orientation = direction;

            // The image is the full UI path of the player icon, unlike the bare "<icon>.png" names
            // used for waypoints.
            return new MapMarker(id, label, "UI/WorldMap/MapMarkers/Player.png", transform, null);
        }
    }

    /**
     * Runs before start and ensures the data folder exists. If creating the folder fails, the
     * failure is only logged and later file reads and writes will fail on their own.
     */
    @Override
    protected void setup() {
        getLogger().atInfo().log("[HyMarkers] Setting up...");

        // Files are stored as mods/markers/<world>_markers.json.
        dataFolder = Path.of("mods", "markers");
        try {
            Files.createDirectories(dataFolder);
        } catch (IOException e) {
            getLogger().atWarning().withCause(e).log("[HyMarkers] Failed to create data folder");
        }
    }

    /**
     * Wires up world registration, per-player trackers, the one-second tracker task and the
     * /marker command.
     */
    @Override
    protected void start() {
        getLogger().atInfo().log("[HyMarkers] Starting...");

        // The handler is registered before the existing worlds are walked, so a world that appears
        // in between can reach registerWorldMarkers twice. The name guard in that method turns the
        // second call into a no-op.
        getEventRegistry().registerGlobal(AddWorldEvent.class, e -> {
            registerWorldMarkers(e.getWorld());
        });

        // A failure here is logged and start carries on, so the commands and trackers are still
        // set up.
        try {
            for (World world : Universe.get().getWorlds().values()) {
                registerWorldMarkers(world);
            }
        } catch (Exception e) {
            getLogger().atWarning().withCause(e).log("[HyMarkers] Error registering existing worlds");
        }

        // One tracker per ready player, updated once a second on its world's thread.
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, e -> {
            // initHud runs before the tracker is stored, so the HUD already exists by the first
            // scheduled update. A second ready event for the same UUID replaces the stored
            // tracker.
            PlayerTracker tracker = new PlayerTracker(e.getPlayer());
            tracker.initHud();
            trackers.put(e.getPlayer().getUuid(), tracker);
        });
        // Removing the tracker first keeps the scheduled task from updating it again. cleanup then
        // clears the tracker's own state.
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, e -> {
            PlayerTracker tracker = trackers.remove(e.getPlayerRef().getUuid());
            if (tracker != null) tracker.cleanup();
        });
        // Runs on the server's shared scheduled executor, first after one second and then every
        // second.
        trackerTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            for (PlayerTracker tracker : trackers.values()) {
                World world = tracker.getWorld();
                // Only the update is queued onto the tracker's world, so the players and
                // transforms are read on that world's thread. A tracker whose player has no world
                // is skipped for this tick.
                if (world != null) world.execute(tracker::update);
            }
        }, 1, 1, TimeUnit.SECONDS);

        // Register commands
        getCommandRegistry().registerCommand(new MarkerCommand());

        getLogger().atInfo().log("[HyMarkers] Started! Use /marker add <name> to create markers.");
    }

    /**
     * Loads the world's marker file and adds two marker providers to the world's map manager,
     * under the keys "markers" and "playerMarkers".
     */
    private void registerWorldMarkers(World world) {
        String worldName = world.getName();

        // Every branch of loadMarkers stores a map for the world, so a repeated call with the same
        // world name stops here and does not add the providers a second time.
        if (worldMarkers.containsKey(worldName)) {
            getLogger().atInfo().log("[HyMarkers] World '%s' already registered, skipping", worldName);
            return;
        }

        getLogger().atInfo().log("[HyMarkers] Registering marker provider for world: %s", worldName);

        // The map has to be loaded before the provider is added, because MarkerProvider.update
        // returns early while the world has no map.
        loadMarkers(worldName);

        WorldMapManager worldMapManager = world.getWorldMapManager();
        // The provider is bound to the world by name and reads worldMarkers on every update, so
        // later command changes appear on the map without any re-registration.
        worldMapManager.addMarkerProvider("markers", new MarkerProvider(worldName));
        worldMapManager.addMarkerProvider("playerMarkers", new PlayerMarkerProvider());

        getLogger().atInfo().log("[HyMarkers] MarkerProvider registered for world: %s", worldName);
    }

    /**
     * Stops the tracker task and then writes every loaded world's markers to disk.
     */
    @Override
    protected void shutdown() {
        // Passing false lets a tick that is already running finish instead of interrupting it.
        if (trackerTask != null) trackerTask.cancel(false);
        getLogger().atInfo().log("[HyMarkers] Saving all markers...");
        // Every world that has an entry is rewritten, including one whose map is empty.
        for (String worldName : worldMarkers.keySet()) {
            saveMarkers(worldName);
        }
        getLogger().atInfo().log("[HyMarkers] Stopped.");
    }

    /**
     * Fills worldMarkers for one world from its JSON file. Every path through this method,
     * including a missing file and any failure, leaves a map stored for the world.
     */
    private void loadMarkers(String worldName) {
        // For a world named "overworld" this resolves to mods/markers/overworld_markers.json.
        Path file = dataFolder.resolve(worldName + "_markers.json");
        // A world without a file starts with an empty map, and its file is only created by the
        // first save.
        if (!Files.exists(file)) {
            worldMarkers.put(worldName, new ConcurrentHashMap<>());
            return;
        }

        // Any failure here, including malformed JSON, leaves an empty map for the world. The
        // unreadable file is moved aside first, so the next save does not overwrite it.
        try (Reader reader = Files.newBufferedReader(file)) {
            // The TypeToken keeps the generic Map<String, Waypoint> type, so Gson builds Waypoint
            // objects instead of plain maps.
            Type type = new TypeToken<Map<String, Waypoint>>(){}.getType();
            Map<String, Waypoint> loaded = GSON.fromJson(reader, type);
            // Gson returns null for a file with no JSON content, and that case also ends with an
            // empty map. The loaded map is copied into a ConcurrentHashMap because the commands
            // and the providers share it.
            if (loaded != null) {
                worldMarkers.put(worldName, new ConcurrentHashMap<>(loaded));
                getLogger().atInfo().log("[HyMarkers] Loaded %d markers for world '%s'", loaded.size(), worldName);
            } else {
                worldMarkers.put(worldName, new ConcurrentHashMap<>());
            }
        } catch (Exception e) {
            getLogger().atWarning().withCause(e).log("[HyMarkers] Failed to load markers for %s", worldName);
            // The millisecond timestamp in the name keeps each failed load's copy separate, for
            // example overworld_markers.json.<millis>.bak.
            Path kept = dataFolder.resolve(worldName + "_markers.json." + System.currentTimeMillis() + ".bak");
            try {
                Files.move(file, kept);
                getLogger().atWarning().log("[HyMarkers] The unreadable file was kept as %s", kept);
            } catch (IOException moveError) {
                getLogger().atWarning().withCause(moveError).log("[HyMarkers] Could not move the unreadable file aside");
            }
            worldMarkers.put(worldName, new ConcurrentHashMap<>());
        }
    }

    /**
     * Writes the world's whole marker map as pretty-printed JSON, replacing the earlier file
     * contents. A world with no map entry writes nothing.
     */
    private void saveMarkers(String worldName) {
        Map<String, Waypoint> markers = worldMarkers.get(worldName);
        if (markers == null) return;

        Path file = dataFolder.resolve(worldName + "_markers.json");
        // newBufferedWriter with its default options creates the file or truncates an existing
        // one. try-with-resources closes and flushes it even when serialising throws.
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(markers, writer);
        } catch (IOException e) {
            getLogger().atWarning().withCause(e).log("[HyMarkers] Failed to save markers for %s", worldName);
        }
    }

    public void addMarker(String worldName, Waypoint waypoint) {
        // The key is the lowercased name, so "Home" and "home" share one slot and a second put
        // replaces the first. AddSubCommand checks for a taken key before calling this.
        worldMarkers.computeIfAbsent(worldName, k -> new ConcurrentHashMap<>())
            .put(waypoint.name.toLowerCase(), waypoint);
        // Every change rewrites the world's file immediately on the calling thread.
        saveMarkers(worldName);
    }

    /**
     * Looks the marker up by its lowercased name. It returns true only when an entry was actually
     * removed, and only then does it save.
     */
    public boolean removeMarker(String worldName, String markerName) {
        Map<String, Waypoint> markers = worldMarkers.get(worldName);
        if (markers != null && markers.remove(markerName.toLowerCase()) != null) {
            saveMarkers(worldName);
            return true;
        }
        return false;
    }

    /**
     * Returns the live stored map, so changes to the Waypoint objects inside it, as made by
     * IconSubCommand, are seen by the providers. For a world without an entry it returns an
     * immutable empty map.
     */
    public Map<String, Waypoint> getMarkers(String worldName) {
        return worldMarkers.getOrDefault(worldName, Collections.emptyMap());
    }

    /**
     * Gson serialises the public fields as they are, and the marker providers and commands read
     * and change them directly.
     */
    public static class Waypoint {
        public String name;
        public double x, y, z;
        public String createdBy;
        public String createdByUuid;
        public long createdAt;
        /**
         * This default also applies to entries loaded from older files that have no "icon" field,
         * because Gson builds each entry with the no-argument constructor.
         */
        public String icon = "Coordinate";
        public String description;

        /**
         * Used by Gson during loading, so the field defaults above apply to every loaded entry.
         */
        public Waypoint() {}

        /**
         * Used by AddSubCommand. The creator's display name and UUID string are stored so that
         * later remove and icon commands can check ownership.
         */
        public Waypoint(String name, double x, double y, double z, String createdBy, String createdByUuid) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.createdBy = createdBy;
            this.createdByUuid = createdByUuid;
            // Milliseconds since the epoch.
            this.createdAt = System.currentTimeMillis();
        }

        // The map image for this marker's icon, e.g. "Home.png".
        public String getIconPath() {
            // Icon names are normalised to the canonical spelling by the commands, so an icon
            // given as "home" ends up as "Home.png".
            return icon + ".png";
        }
    }

    /**
     * Draws a combined list of waypoints from all worlds. The list is rebuilt from worldMarkers
     * only on every hundredth update call, so it is empty until the first rebuild.
     */
    public class WaypointMarkerProvider implements WorldMapManager.MarkerProvider {
        /**
         * Counts this provider's update calls across all viewers and resets at 100.
         */
        private int tickCounter = 0;
        /**
         * A snapshot of the Waypoint references, so between rebuilds it does not pick up added or
         * removed markers.
         */
        private final List<Waypoint> waypoints = new ArrayList<>();

        // Refills the list from the markers of every world the plug-in holds.
        private void checkReload() {
            // Clearing first keeps markers that have since been deleted from lingering in the
            // snapshot.
            waypoints.clear();
            for (Map<String, Waypoint> markers : worldMarkers.values()) {
                waypoints.addAll(markers.values());
            }
        }

        /**
         * Sends one marker per cached waypoint to this viewer, labelled with the name and, when
         * present, " - " followed by the description.
         */
        @Override
        public void update(@Nonnull World world, @Nonnull GameplayConfig gameplayConfig,
                          @Nonnull WorldMapTracker tracker, int chunkViewRadius, int fromChunkX, int fromChunkZ) {
            // Check for reload every 100 updates
            tickCounter++;
            // On the 100th call the counter returns to zero and the snapshot is rebuilt, so
            // rebuilds happen on calls 100, 200 and so on.
            if (tickCounter >= 100) {
                tickCounter = 0;
                checkReload();
            }

            // This covers the first 99 calls and every world with no markers at all.
            if (waypoints.isEmpty()) return;

            for (Waypoint wp : waypoints) {
                // "My Base" becomes "waypoint_my_base".
                String markerId = "waypoint_" + wp.name.toLowerCase().replace(" ", "_");

                Position position = new Position();
                position.x = wp.x;
                position.y = wp.y;
                position.z = wp.z;

                Direction direction = new Direction();
                direction.yaw = 0;
                direction.pitch = 0;
                direction.roll = 0;

                Transform transform = new Transform();
                transform.position = position;
                transform.orientation = direction;

                // Create marker with name and description
                String markerName = wp.name;
                if (wp.description != null && !wp.description.isEmpty()) {
                    markerName += " - " + wp.description;
                }

                MapMarker marker = new MapMarker(markerId, markerName, wp.getIconPath(), transform, null);
                // A radius of -1 is passed here, where the player providers pass the chunk view
                // radius.
                tracker.trySendMarker(-1, fromChunkX, fromChunkZ, marker);
            }
        }
    }

    /**
     * Draws one world's saved markers for each viewing player, each carrying a right-click menu of
     * /marker commands. The menu also offers teleporting when the viewer holds the "*" permission.
     */
    public class MarkerProvider implements WorldMapManager.MarkerProvider {
        private final String worldName;
        private int debugCounter = 0;

        public MarkerProvider(String worldName) {
            this.worldName = worldName;
        }

        /**
         * Reads the world's map on every call, so the effects of add, remove and icon commands
         * appear on the next update.
         */
        @Override
        public void update(@Nonnull World world, @Nonnull GameplayConfig gameplayConfig,
                          @Nonnull WorldMapTracker tracker, int chunkViewRadius, int fromChunkX, int fromChunkZ) {
            Map<String, Waypoint> markers = worldMarkers.get(worldName);
            // Nothing is sent while the world has no map or has no markers.
            if (markers == null || markers.isEmpty()) return;

            Player player = tracker.getPlayer();
            boolean playerIsAdmin = false;
            if (player != null) {
                try {
                    // The admin test is made once per viewer and update, not once per marker. Any
                    // exception from the permission module counts as not admin.
                    playerIsAdmin = PermissionsModule.get().hasPermission(player.getUuid(), "*", false);
                } catch (Exception e) {
                    // Fallback if permission check fails
                    playerIsAdmin = false;
                }
            }

            for (Waypoint marker : markers.values()) {
                // The icon is part of the id, so "My Base" with the Home icon becomes
                // "marker_my_base_home", and changing the icon gives the marker a new id.
                String markerId = "marker_" + marker.name.toLowerCase().replace(" ", "_") + "_" + marker.icon.toLowerCase();

                Position position = new Position();
                position.x = marker.x;
                position.y = marker.y;
                position.z = marker.z;

                Direction direction = new Direction();
                direction.yaw = 0;
                direction.pitch = 0;
                direction.roll = 0;

                Transform transform = new Transform();
                transform.position = position;
                transform.orientation = direction;

                // The label shows the creator's display name as it was stored when the marker was
                // made.
                String markerName = marker.name + " (by " + marker.createdBy + ")";

                // Build context menu based on permissions
                List<ContextMenuItem> contextMenu = new ArrayList<>();
                if (playerIsAdmin) {
                    // The target is one block above the marker, and %.0f rounds each coordinate. A
                    // marker at (10.6, 64.2, -3.4) gives "tp 11 65 -3".
                    contextMenu.add(new ContextMenuItem("Teleport Here", String.format("tp %.0f %.0f %.0f", marker.x, marker.y + 1, marker.z)));
                }
                // The delete and icon entries are offered to every viewer. RemoveSubCommand and
                // IconSubCommand check ownership or the "*" permission when the command actually
                // runs.
                contextMenu.add(new ContextMenuItem("Delete Marker", "marker remove " + marker.name));
                contextMenu.add(new ContextMenuItem("Icon: Pin", "marker icon " + marker.name + " Coordinate"));
                contextMenu.add(new ContextMenuItem("Icon: Home", "marker icon " + marker.name + " Home"));
                contextMenu.add(new ContextMenuItem("Icon: Spawn", "marker icon " + marker.name + " Spawn"));
                contextMenu.add(new ContextMenuItem("Icon: Campfire", "marker icon " + marker.name + " Campfire"));
                contextMenu.add(new ContextMenuItem("Icon: Portal", "marker icon " + marker.name + " Portal"));
                contextMenu.add(new ContextMenuItem("Icon: Temple", "marker icon " + marker.name + " Temple_Gateway"));
                contextMenu.add(new ContextMenuItem("Icon: Death", "marker icon " + marker.name + " Death"));
                contextMenu.add(new ContextMenuItem("Icon: Warp", "marker icon " + marker.name + " Warp"));

                // Without the teleport entry the array holds nine items, and with it ten.
                ContextMenuItem[] contextMenuArray = contextMenu.toArray(new ContextMenuItem[0]);

                MapMarker mapMarker = new MapMarker(markerId, markerName, marker.getIconPath(), transform, contextMenuArray);
                // As in WaypointMarkerProvider, -1 is passed instead of the chunk view radius.
                tracker.trySendMarker(-1, fromChunkX, fromChunkZ, mapMarker);
            }
        }
    }

    // Simple data class for nearby player info
    private static class NearbyPlayer {
        String name;
        /**
         * Whole blocks, truncated, so a distance of 12.9 is stored as 12. The tracker sorts by
         * this value.
         */
        int distance;
        String direction;

        NearbyPlayer(String name, int distance, String direction) {
            this.name = name;
            this.distance = distance;
            this.direction = direction;
        }
    }

    /**
     * These eight points run clockwise from north in 45-degree steps, and compassPoint indexes
     * into them.
     */
    private static final String[] COMPASS_POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    // North is -Z and east is +X; the bearing is in radians, clockwise from north.
    private static String compassPoint(double bearing) {
        // Dividing by 45 and rounding picks the nearest point. 90 degrees gives index 2, "E", and
        // 22.5 degrees rounds up to index 1, "NE".
        int index = (int) Math.round(Math.toDegrees(bearing) / 45.0);
        // floorMod maps negative and wrapped indexes back into 0 to 7, so -45 degrees gives -1,
        // then 7, "NW", and 360 degrees gives 8, then 0, "N".
        return COMPASS_POINTS[Math.floorMod(index, COMPASS_POINTS.length)];
    }

    // Yaw 0 faces north and a positive yaw turns towards west, so the bearing is -yaw.
    private static String getCardinalDirection(float yaw) {
        // A yaw of π/2 becomes a bearing of -π/2, which gives index -2, then 6, "W".
        return compassPoint(-yaw);
    }

    /**
     * Gives the compass point from one position towards another, ignoring height.
     */
    private static String getRelativeDirection(Vector3d from, Vector3d to) {
        // The first argument is the eastward offset and the second the northward one, because
        // north is -Z. A target 10 blocks east gives atan2(10, 0) = π/2, "E", and one 10 blocks
        // north gives atan2(0, 10) = 0, "N".
        return compassPoint(Math.atan2(to.getX() - from.getX(), from.getZ() - to.getZ()));
    }

    // ============================================
    // PlayerTracker - per-player map markers and nearby info
    // ============================================

    private class PlayerTracker {
        /**
         * Fixed for the tracker's lifetime. The world is looked up from the player on every call,
         * so a change of world is followed.
         */
        private final Player player;
        /**
         * Maps each player already sent as a marker to that marker's id. Entries are added in
         * update and dropped only by cleanup.
         */
        private final Map<UUID, String> trackedPlayers = new ConcurrentHashMap<>();
        /**
         * Guards initHud so that repeated calls do not build a second HUD.
         */
        private boolean hudInitialized = false;
        private LocationHud hud;
        private int lastX;
        private int lastY;
        private int lastZ;
        private String lastDirection = "";
        private String lastBiome = "";
        private String lastNearby = "";

        /**
         * Built on PlayerReadyEvent and then initHud is called straight away.
         */
        public PlayerTracker(Player player) {
            this.player = player;
        }

        /**
         * The scheduled task uses this to choose the thread on which update runs.
         */
        public World getWorld() {
            return player != null ? player.getWorld() : null;
        }

        /**
         * Creates the LocationHud and installs it as the player's custom HUD. It runs once per
         * tracker.
         */
        public void initHud() {
            if (player != null && !hudInitialized) {
                hudInitialized = true;
                // Keeping this reference is what lets update push values. Without it, update skips
                // the HUD step.
                hud = new LocationHud(player.getPlayerRef());
                player.getHudManager().setCustomHud(player.getPlayerRef(), hud);
                getLogger().atInfo().log("[Minimap] HUD shown - tracker active for %s", player.getDisplayName());
            }
        }

        /**
         * Runs once a second on the player's world thread. It sends markers for players within 128
         * blocks and for the player itself to the player's map, then hands position, facing, biome
         * and the nearby list to the HUD.
         */
        public void update() {
            if (player == null) return;

            World world = player.getWorld();
            if (world == null) return;

            var transformComponent = player.getTransformComponent();
            if (transformComponent == null) return;

            Vector3d pos = transformComponent.getPosition();
            // Chunks are 32 blocks wide
            int chunkX = (int) pos.getX() >> 5;
            // As with chunkX, the cast truncates before >> 5, and the shift then rounds down, so x
            // = 70.4 gives 70 >> 5 = 2 and x = -33.7 gives -33 >> 5 = -2.
            int chunkZ = (int) pos.getZ() >> 5;
            // A fixed radius of 5 chunks is passed with every marker this tracker sends.
            int chunkViewRadius = 5;
            // The casts truncate toward zero, so -3.7 is shown as -3. These values feed only the
            // HUD's coordinate line.
            int blockX = (int) pos.getX();
            int blockY = (int) pos.getY();
            int blockZ = (int) pos.getZ();
            // This yaw drives both the HUD facing text and the heading of the self marker.
            float yaw = transformComponent.getRotation().getY();
            // getCardinalDirection turns the yaw into one of the eight COMPASS_POINTS labels, for
            // example "NE".
            String direction = getCardinalDirection(yaw);

            WorldMapTracker worldMapTracker = player.getWorldMapTracker();
            String biome = "";
            // If the tracker or its biome name is missing, the biome stays empty, and the HUD then
            // shows "Unknown".
            if (worldMapTracker != null && worldMapTracker.getCurrentBiomeName() != null) {
                biome = worldMapTracker.getCurrentBiomeName();
            }

            // Collect other players within 128 blocks (3D distance)
            List<NearbyPlayer> nearbyPlayers = new ArrayList<>();
            // Only players of the same world are considered. Players without a transform are
            // skipped.
            for (Player otherPlayer : world.getPlayers()) {
                if (otherPlayer.getUuid().equals(player.getUuid())) continue;

                var otherTransform = otherPlayer.getTransformComponent();
                if (otherTransform == null) continue;

                Vector3d otherPos = otherTransform.getPosition();
                double dx = pos.getX() - otherPos.getX();
                double dy = pos.getY() - otherPos.getY();
                double dz = pos.getZ() - otherPos.getZ();
                // Unlike PlayerMarkerProvider, height counts here. A player 100 blocks away
                // horizontally and 90 blocks above is about 134.5 blocks away, so they are left
                // out.
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

                if (distance <= 128.0) {
                    // Direction from this player to the other, such as "SW", which appears on the
                    // HUD line for that player.
                    String relativeDirection = getRelativeDirection(pos, otherPos);
                    // The distance is cast to int, which truncates it for display and sorting.
                    nearbyPlayers.add(new NearbyPlayer(otherPlayer.getDisplayName(), (int) distance, relativeDirection));

                    String markerId = "minimap_player_" + otherPlayer.getUuid().toString();
                    MapMarker marker = createPlayerMarker(markerId, otherPlayer.getDisplayName(), otherPos,
                        otherTransform.getRotation().getY());
                    // When the map tracker is missing, the player still counts for the HUD but no
                    // marker is sent.
                    if (worldMapTracker != null) {
                        worldMapTracker.trySendMarker(chunkViewRadius, chunkX, chunkZ, marker);
                    }
                    trackedPlayers.put(otherPlayer.getUuid(), markerId);
                }
            }

            // Nearest first. List.sort is stable, so players at the same whole-block distance keep
            // the order given by world.getPlayers.
            nearbyPlayers.sort(Comparator.comparingInt(p -> p.distance));

            // The self marker is sent after the other players' markers, with the same id and label
            // as in PlayerMarkerProvider.
            if (worldMapTracker != null) {
                worldMapTracker.trySendMarker(chunkViewRadius, chunkX, chunkZ,
                    createSelfMarker("minimap_self_" + player.getUuid().toString(), "YOU", pos, yaw));
            }

            // Nearby summary text (the HUD builds its own list from nearbyPlayers)
            String nearbyText;
            if (!nearbyPlayers.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                for (NearbyPlayer nearby : nearbyPlayers) {
                    if (count >= 5) {
                        sb.append(" +").append(nearbyPlayers.size() - 5).append(" more");
                        break;
                    }
                    if (count > 0) {
                        sb.append(", ");
                    }
                    sb.append(nearby.name).append(" (").append(nearby.distance).append("m ")
                        .append(nearby.direction).append(")");
                    count++;
                }
                nearbyText = sb.toString();
            } else {
                nearbyText = "None nearby";
            }

            // hud is null only if initHud did not create it, and in that case the HUD step is
            // skipped.
            if (hud != null) {
                hud.updateValues(blockX, blockY, blockZ, direction, biome, nearbyPlayers);
            }
        }

        /**
         * Builds the same marker as PlayerMarkerProvider.createMarker: the player icon turned by
         * the heading, with pitch and roll at zero and no menu.
         */
        private MapMarker createPlayerMarker(String id, String label, Vector3d pos, float heading) {
            Position position = new Position();
            position.x = pos.getX();
            position.y = pos.getY();
            position.z = pos.getZ();

            Direction direction = new Direction();
            direction.yaw = heading;
            direction.pitch = 0;
            direction.roll = 0;

            Transform transform = new Transform();
            transform.position = position;
            transform.orientation = direction;

            return new MapMarker(id, label, "UI/WorldMap/MapMarkers/Player.png", transform, null);
        }

        /**
         * Identical in content to createPlayerMarker. Only the id and label passed in set the two
         * apart.
         */
        private MapMarker createSelfMarker(String id, String label, Vector3d pos, float heading) {
            Position position = new Position();
            position.x = pos.getX();
            position.y = pos.getY();
            position.z = pos.getZ();

            Direction direction = new Direction();
            direction.yaw = heading;
            direction.pitch = 0;
            direction.roll = 0;

            Transform transform = new Transform();
            transform.position = position;
            transform.orientation = direction;

            return new MapMarker(id, label, "UI/WorldMap/MapMarkers/Player.png", transform, null);
        }

        /**
         * Called after the tracker has been removed from the plug-in's map. It clears the
         * sent-marker record and resets the flag that guards initHud.
         */
        public void cleanup() {
            trackedPlayers.clear();
            hudInitialized = false;
        }
    }

    // ============================================
    // HUD - shows location and nearby players in corner
    // ============================================

    private class LocationHud extends CustomUIHud {
        private String lastBiome = "";
        private int lastX = 0;
        private int lastY = 0;
        private int lastZ = 0;
        private String lastDirection = "";
        private List<String> lastNearbyPlayers = new ArrayList<>();

        /**
         * The HUD is bound to one player's reference and is built from the layout appended in
         * build.
         */
        public LocationHud(@Nonnull PlayerRef playerRef) {
            super(playerRef);
        }

        /**
         * updateValues later sets the Text of #CoordLabel, #DirectionLabel, #BiomeLabel and
         * #NearbyList on what this builds.
         */
        @Override
        protected void build(@Nonnull UICommandBuilder builder) {
            builder.append("Custom/UI/MinimapHud.ui");
        }

        /**
         * Compares the new values with the last ones sent and pushes a single update setting all
         * four labels only when at least one tracked value changed.
         */
        public void updateValues(int x, int y, int z, String direction, String biome, List<NearbyPlayer> nearbyPlayers) {
            boolean changed = false;
            // The first call always counts as a change, because the direction is one of the eight
            // compass labels and never the empty starting value.
            if (x != lastX || y != lastY || z != lastZ) {
                lastX = x;
                lastY = y;
                lastZ = z;
                changed = true;
            }
            if (!direction.equals(lastDirection)) {
                lastDirection = direction;
                changed = true;
            }
            if (!biome.equals(lastBiome)) {
                lastBiome = biome;
                changed = true;
            }

            // Only names are compared, in order. A reordering counts as a change, while
            // differences in distance or direction alone do not.
            List<String> nearbyNames = new ArrayList<>();
            for (NearbyPlayer nearby : nearbyPlayers) {
                nearbyNames.add(nearby.name);
            }
            // A copy is stored so that later edits to nearbyNames cannot change the remembered
            // list.
            if (!nearbyNames.equals(lastNearbyPlayers)) {
                lastNearbyPlayers = new ArrayList<>(nearbyNames);
                changed = true;
            }

            // Only push an update when something changed
            if (!changed) return;

            // A fresh builder per push carries only set commands for the existing elements, not
            // the layout.
            UICommandBuilder builder = new UICommandBuilder();
            // Two spaces separate the axes, for example "X: 12  Y: 64  Z: -3".
            builder.set("#CoordLabel.Text", String.format("X: %d  Y: %d  Z: %d", x, y, z));
            builder.set("#DirectionLabel.Text", "Facing: " + direction);
            // An empty biome shows "Unknown", and any other biome is reformatted for display.
            builder.set("#BiomeLabel.Text", "Biome: " + (biome.isEmpty() ? "Unknown" : formatBiomeName(biome)));

            String nearbyText;
            // Each player takes one line, such as "Name (12m NE)". With 7 nearby players, the
            // first five are listed and then a line "+2 more...".
            if (!nearbyPlayers.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                for (NearbyPlayer nearby : nearbyPlayers) {
                    if (count >= 5) {
                        sb.append(String.format("\n+%d more...", nearbyPlayers.size() - 5));
                        break;
                    }
                    if (count > 0) {
                        sb.append("\n");
                    }
                    sb.append(String.format("%s (%dm %s)", nearby.name, nearby.distance, nearby.direction));
                    count++;
                }
                nearbyText = sb.toString();
            } else {
                nearbyText = "No players nearby";
            }
            builder.set("#NearbyList.Text", nearbyText);
            // The update is sent only after all four labels have been set on the builder.
            update(false, builder);
        }

        // Turns e.g. "Biome_dark_forest" into "Dark Forest"
        private String formatBiomeName(String biome) {
            if (biome == null || biome.isEmpty()) {
                return "Unknown";
            }
            // replace removes every occurrence, not just a leading one. Any text left empty by
            // this comes back as an empty string rather than "Unknown".
            String stripped = biome.replace("Biome_", "").replace("biome_", "");
            StringBuilder sb = new StringBuilder();
            boolean capitalizeNext = true;
            // Underscores and hyphens become spaces and mark the next letter to be capitalised.
            // All other letters keep their case, so "DARK_forest" becomes "DARK Forest".
            for (char c : stripped.toCharArray()) {
                if (c == '_' || c == '-') {
                    sb.append(' ');
                    capitalizeNext = true;
                } else if (capitalizeNext) {
                    sb.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }

    // ============================================
    // Commands
    // ============================================

    public class MarkerCommand extends AbstractPlayerCommand {
        /**
         * Registers /marker with the aliases m, waypoint and wp, plus the add, remove, icon and
         * list subcommands.
         */
        public MarkerCommand() {
            super("marker", "Create and manage map markers");
            addAliases("m", "waypoint", "wp");
            addSubCommand(new AddSubCommand());
            addSubCommand(new RemoveSubCommand());
            addSubCommand(new IconSubCommand());
            addSubCommand(new ListSubCommand());

        }

        @Override
        protected boolean canGeneratePermission() {
            return false;
        }

        /**
         * Runs for a bare /marker and only prints the usage help.
         */
        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            context.sendMessage(Message.raw("=== Marker Commands ==="));
            context.sendMessage(Message.raw("/marker add <name> --icon=Type  - Create marker at your location"));
            context.sendMessage(Message.raw("/marker remove <name>  - Remove a marker"));
            context.sendMessage(Message.raw("/marker list  - List all markers"));
            context.sendMessage(Message.raw("Icons: Coordinate, Home, Spawn, Death, Campfire, Portal, Warp, Temple_Gateway, Prefab"));
        }

        /**
         * Creates a marker at the player's current position in the current world, with an optional
         * icon.
         */
        public class AddSubCommand extends AbstractPlayerCommand {
            /**
             * A single string argument, which becomes both the stored name and, lowercased, the
             * map key.
             */
            @Nonnull
            private final RequiredArg<String> nameArg = withRequiredArg("name", "Name for the marker", ArgTypes.STRING);
            /**
             * Optional. When it is absent, the marker keeps the Coordinate icon.
             */
            @Nonnull
            private final OptionalArg<String> iconArg = withOptionalArg("icon", "Icon type (Coordinate, Home, Spawn, Death, Campfire, Portal, Warp, Temple_Gateway, Prefab)", ArgTypes.STRING);

            public AddSubCommand() {
                super("add", "Create a marker at your location");
                addAliases("set", "create", "new");
            }

            @Override
            protected boolean canGeneratePermission() {
                return false;
            }

            /**
             * Checks, in order, that the name is free, that the icon is valid and that a player
             * with a position exists, then stores and saves the marker.
             */
            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                String name = nameArg.get(context);
                String worldName = world.getName();

                // The check ignores case, matching addMarker's lowercased key, so "home" is
                // rejected when "Home" exists.
                if (getMarkers(worldName).containsKey(name.toLowerCase())) {
                    context.sendMessage(Message.raw("A marker named '" + name + "' already exists!"));
                    return;
                }

                // Get the icon type (default to Coordinate if not specified)
                String iconType = "Coordinate";
                // Matching ignores case and then swaps in the canonical spelling, so
                // "temple_gateway" is stored as "Temple_Gateway" and maps to Temple_Gateway.png.
                if (iconArg.provided(context)) {
                    iconType = iconArg.get(context);
                    // Validate icon type
                    String[] validIcons = {"Coordinate", "Home", "Spawn", "Death", "Campfire", "Portal", "PortalInvasion", "Warp", "Temple_Gateway", "Prefab", "Player"};
                    boolean found = false;
                    for (String icon : validIcons) {
                        if (icon.equalsIgnoreCase(iconType)) {
                            iconType = icon; // Normalize case
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        context.sendMessage(Message.raw("Invalid icon! Valid icons: Coordinate, Home, Spawn, Death, Campfire, Portal, Warp, Temple_Gateway, Prefab"));
                        return;
                    }
                }

                // Get player position
                Player player = store.getComponent(ref, Player.getComponentType());
                // Returning here leaves the world's markers unchanged.
                if (player == null) {
                    context.sendMessage(Message.raw("Could not get player data!"));
                    return;
                }

                var transformComponent = player.getTransformComponent();
                if (transformComponent == null) {
                    context.sendMessage(Message.raw("Could not get your position!"));
                    return;
                }

                Vector3d pos = transformComponent.getPosition();
                String username = player.getDisplayName();
                String uuid = player.getUuid().toString();

                // The exact double coordinates are stored. Only the chat message and the log round
                // them.
                Waypoint marker = new Waypoint(name, pos.getX(), pos.getY(), pos.getZ(), username, uuid);
                // The icon is set after construction, replacing the "Coordinate" default.
                marker.icon = iconType;
                // The save happens inside addMarker, before the confirmation is sent.
                addMarker(worldName, marker);

                context.sendMessage(Message.raw(String.format(
                    "Marker '%s' (%s) created at X:%.0f Y:%.0f Z:%.0f",
                    name, iconType, pos.getX(), pos.getY(), pos.getZ()
                )));
                context.sendMessage(Message.raw("It's now visible on the world map for everyone!"));

                getLogger().atInfo().log("[HyMarkers] %s created marker '%s' (%s) at (%.0f, %.0f, %.0f)",
                    username, name, iconType, pos.getX(), pos.getY(), pos.getZ());
            }
        }

        /**
         * Deletes a marker by name. Only its creator or a sender with the "*" permission may do
         * so.
         */
        public class RemoveSubCommand extends AbstractPlayerCommand {
            @Nonnull
            private final RequiredArg<String> nameArg = withRequiredArg("name", "Name of marker to remove", ArgTypes.STRING);

            public RemoveSubCommand() {
                super("remove", "Remove a marker");
                addAliases("delete", "del", "rm");
            }

            @Override
            protected boolean canGeneratePermission() {
                return false;
            }

            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                // The map's right-click "Delete Marker" entry issues this command with the
                // marker's stored name.
                String name = nameArg.get(context);
                String worldName = world.getName();
                // Looks the marker up by its lowercased name, as it was stored.
                Waypoint marker = getMarkers(worldName).get(name.toLowerCase());

                if (marker == null) {
                    context.sendMessage(Message.raw("Marker '" + name + "' not found!"));
                    return;
                }

                // With no player component the UUID stays empty and the username stays "Unknown",
                // and the latter appears only in the log.
                Player player = store.getComponent(ref, Player.getComponentType());
                String playerUuid = "";
                String username = "Unknown";
                if (player != null) {
                    playerUuid = player.getUuid().toString();
                    username = player.getDisplayName();
                }

                // Check if player owns the marker (or has admin permission)
                boolean isOwner = playerUuid.equals(marker.createdByUuid);
                // This checks the command sender's permission, whereas MarkerProvider checks
                // through PermissionsModule by UUID.
                boolean hasAdminPerm = context.sender().hasPermission("*", false);

                // Ownership is decided by the stored UUID string, not by the display name.
                if (!isOwner && !hasAdminPerm) {
                    context.sendMessage(Message.raw("You can only remove your own markers! (Created by " + marker.createdBy + ")"));
                    return;
                }

                // If the entry has already gone by the time of removal, removeMarker returns false
                // and no message is sent.
                if (removeMarker(worldName, name)) {
                    // The message names the creator only when someone other than the owner removed
                    // the marker.
                    if (isOwner) {
                        context.sendMessage(Message.raw("Marker '" + name + "' removed!"));
                    } else {
                        context.sendMessage(Message.raw("Marker '" + name + "' removed! (Created by " + marker.createdBy + ")"));
                    }
                    getLogger().atInfo().log("[HyMarkers] %s removed marker '%s'", username, name);
                }
            }
        }

        /**
         * Changes the icon of a named marker. It applies the same ownership rule as removing and
         * the same icon list as adding.
         */
        public class IconSubCommand extends AbstractPlayerCommand {
            @Nonnull
            private final RequiredArg<String> nameArg = withRequiredArg("name", "Name of marker", ArgTypes.STRING);
            @Nonnull
            private final RequiredArg<String> iconArg = withRequiredArg("icon", "New icon type", ArgTypes.STRING);

            public IconSubCommand() {
                super("icon", "Change a marker's icon");
            }

            @Override
            protected boolean canGeneratePermission() {
                return false;
            }

            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                // Both arguments are required, and the map's "Icon: ..." menu entries supply them.
                String name = nameArg.get(context);
                String newIcon = iconArg.get(context);
                String worldName = world.getName();
                // The Waypoint comes from the live map, so setting its icon below changes what the
                // providers draw.
                Waypoint marker = getMarkers(worldName).get(name.toLowerCase());

                if (marker == null) {
                    context.sendMessage(Message.raw("Marker '" + name + "' not found!"));
                    return;
                }

                // Check permission
                Player player = store.getComponent(ref, Player.getComponentType());
                // A missing player leaves an empty UUID, and then only the "*" permission lets the
                // change through.
                String playerUuid = player != null ? player.getUuid().toString() : "";
                boolean isOwner = playerUuid.equals(marker.createdByUuid);
                boolean hasAdminPerm = context.sender().hasPermission("*", false);

                if (!isOwner && !hasAdminPerm) {
                    context.sendMessage(Message.raw("You can only change icons on your own markers!"));
                    return;
                }

                // Validate and normalize icon
                String[] validIcons = {"Coordinate", "Home", "Spawn", "Death", "Campfire", "Portal", "PortalInvasion", "Warp", "Temple_Gateway", "Prefab", "Player"};
                // The icon is validated only after the permission check, so an unauthorised sender
                // gets the ownership message even when the icon is also invalid.
                boolean found = false;
                for (String icon : validIcons) {
                    if (icon.equalsIgnoreCase(newIcon)) {
                        newIcon = icon;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    context.sendMessage(Message.raw("Invalid icon!"));
                    return;
                }

                // Because the marker id includes the icon, the map marker takes a new id from this
                // change onward.
                marker.icon = newIcon;
                // saveMarkers is called directly here, because the Waypoint was changed in place
                // rather than put into the map again.
                saveMarkers(worldName);
                context.sendMessage(Message.raw("Marker '" + name + "' icon changed to " + newIcon + "!"));
            }
        }

        /**
         * Lists every marker of the sender's current world with its rounded coordinates and
         * creator.
         */
        public class ListSubCommand extends AbstractPlayerCommand {
            public ListSubCommand() {
                super("list", "List all markers");
                addAliases("ls");
            }

            @Override
            protected boolean canGeneratePermission() {
                return false;
            }

            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                String worldName = world.getName();
                // An unknown world gives the immutable empty map, which leads to the "No markers"
                // reply.
                Map<String, Waypoint> markers = getMarkers(worldName);

                if (markers.isEmpty()) {
                    context.sendMessage(Message.raw("No markers in this world. Use /marker add <name> to create one!"));
                    return;
                }

                context.sendMessage(Message.raw("=== Markers (" + markers.size() + ") ==="));

                // The order follows the concurrent map's iteration order and is not sorted by name
                // or by time of creation.
                for (Waypoint m : markers.values()) {
                    context.sendMessage(Message.raw(String.format("%s - X:%.0f Y:%.0f Z:%.0f (by %s)",
                        m.name, m.x, m.y, m.z, m.createdBy)));
                }
            }
        }
    }
}
