// Stand-in of the game server: loads the plug-in from manifest.json and plays the players from console lines; not the real server.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.worldmap.ContextMenuItem;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private final PrintStream out;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final PluginManager pluginManager = new PluginManager();
    private final Universe universe = new Universe();
    private final PermissionsModule permissions = new PermissionsModule();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    /** Each player's client side, kept after the player leaves. */
    private final Map<String, PlayerRef> clients = new ConcurrentHashMap<>();

    public HytaleServer(PrintStream out) {
        this.out = out;
        universe.addWorld("default");
        commandRegistry.registerCommand(new TeleportCommand());
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
    }

    public void start() throws Exception {
        pluginManager.load(new JavaPluginInit(eventRegistry, commandRegistry));
    }

    public void stop() {
        pluginManager.shutdown();
    }

    /** Runs one console line; see README.md for the lines. */
    public void handle(String line) {
        String[] parts = line.trim().split("\\s+");
        try {
            if (parts[0].endsWith(":")) {
                commandRegistry.dispatch(player(parts[0].substring(0, parts[0].length() - 1)), line.substring(line.indexOf(':') + 1));
                return;
            }
            switch (parts[0]) {
                case "" -> { }
                case "world" -> eventRegistry.dispatch(new AddWorldEvent(universe.addWorld(parts[1])));
                case "join" -> join(parts[1], parts.length > 2 ? parts[2] : "default");
                case "leave" -> {
                    Player player = player(parts[1]);
                    players.remove(parts[1]);
                    player.getWorld().getPlayers().remove(player);
                    eventRegistry.dispatch(new PlayerDisconnectEvent(player.getPlayerRef()));
                }
                case "move" -> {
                    TransformComponent transform = player(parts[1]).getTransformComponent();
                    transform.setPosition(new Vector3d(Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4])));
                    if (parts.length > 5) transform.setRotation(new Vector3f(0, Float.parseFloat(parts[5]), 0));
                }
                case "op" -> permissions.addUserPermission(player(parts[1]).getUuid(), "*");
                case "biome" -> player(parts[1]).getWorldMapTracker().setCurrentBiomeName(parts.length > 2 ? parts[2] : null);
                case "map" -> printMap(player(parts[1]));
                case "hud" -> {
                    PlayerRef client = clients.get(parts[1]);
                    if (client == null) throw new IllegalArgumentException("Unknown player: " + parts[1]);
                    for (Map.Entry<String, String> element : client.getUi().entrySet()) {
                        out.println("#" + element.getKey() + ": " + element.getValue());
                    }
                }
                default -> out.println("Unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("Unknown player: " + name);
        return player;
    }

    private void join(String name, String worldName) {
        World world = universe.getWorlds().get(worldName);
        if (world == null) throw new IllegalArgumentException("Unknown world: " + worldName);
        if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        Ref<EntityStore> ref = new Ref<>(world.getEntityStore());
        PlayerRef playerRef = new PlayerRef(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, ref, out);
        Player player = new Player(playerRef, world, new TransformComponent(new Vector3d(0, 64, 0), new Vector3f(0, 0, 0)));
        world.getEntityStore().putComponent(ref, Player.getComponentType(), player);
        world.getPlayers().add(player);
        players.put(name, player);
        clients.put(name, playerRef);
        eventRegistry.dispatch(new PlayerReadyEvent(player));
        out.println(name + " joined " + worldName);
    }

    private void printMap(Player player) {
        player.getWorld().getWorldMapManager().updateTracker(player.getWorldMapTracker());
        for (MapMarker marker : player.getWorldMapTracker().takeMarkers()) {
            Position p = marker.transform.position;
            StringBuilder line = new StringBuilder(String.format("%s | %s | %s | %s %s %s | yaw %s",
                marker.id, marker.name, marker.markerImage, p.x, p.y, p.z, marker.transform.orientation.yaw));
            if (marker.contextMenuItems != null) {
                for (ContextMenuItem item : marker.contextMenuItems) {
                    line.append(" | ").append(item.name).append(": ").append(item.command);
                }
            }
            out.println(line);
        }
    }

    /** The server's own teleport, which the map's "Teleport Here" entry runs. */
    private static class TeleportCommand extends AbstractPlayerCommand {
        private final RequiredArg<Double> x = withRequiredArg("x", "X", ArgTypes.DOUBLE);
        private final RequiredArg<Double> y = withRequiredArg("y", "Y", ArgTypes.DOUBLE);
        private final RequiredArg<Double> z = withRequiredArg("z", "Z", ArgTypes.DOUBLE);

        TeleportCommand() {
            super("tp", "Teleport to a position");
        }

        @Override
        protected void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                               PlayerRef playerRef, World world) {
            Vector3d target = new Vector3d(x.get(context), y.get(context), z.get(context));
            store.getComponent(ref, Player.getComponentType()).getTransformComponent().setPosition(target);
            context.sendMessage(Message.raw("Teleported to " + target.getX() + " " + target.getY() + " " + target.getZ()));
        }
    }
}
