/*
 * Tests the plug-in end to end by starting a server that prints to an in-memory buffer, feeding it
 * console lines through handle and checking both the printed replies and the JSON marker files it
 * writes. Each test first clears the marker folder and starts a fresh server, and stops it
 * afterwards, so no markers carry over between tests. The helpers run, answer, mapLine and hudWhen
 * turn batches of console lines into text. The saved helper reads one world's marker file back as
 * JSON.
 */
package com.example.minimap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drives the plug-in as the stand-in server loads it, through console lines. */
class MinimapPluginTest {
    /**
     * Relative to the working directory; saved reads one file per world here, named
     * <world>_markers.json.
     */
    private static final Path MARKERS = Path.of("mods", "markers");
    /**
     * One buffer outlives every server started in a test; run resets it before each batch, so each
     * result holds only that batch's output.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private HytaleServer server;

    @BeforeEach
    void startWithNoMarkers() throws Exception {
        // Only files directly in the folder are deleted, and this happens before the server starts
        // so the plug-in loads no markers left by an earlier test.
        if (Files.exists(MARKERS)) {
            try (Stream<Path> files = Files.list(MARKERS)) {
                for (Path file : files.toList()) Files.delete(file);
            }
        }
        server = startServer();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private HytaleServer startServer() throws Exception {
        // Auto-flush is on so each printed line reaches the buffer before run reads it.
        HytaleServer started = new HytaleServer(new PrintStream(output, true, StandardCharsets.UTF_8));
        started.start();
        return started;
    }

    /**
     * Lines are handled in order and everything they print is returned together. A failing line
     * shows up as an "Error:" line rather than an exception, so tests must assert on the text.
     */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) server.handle(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Strips the trailing newline so a one-line reply can be compared with assertEquals.
     */
    private String answer(String line) {
        return run(line).strip();
    }

    /** The map line of the marker whose id starts with the prefix, or "". */
    private static String mapLine(String map, String idPrefix) {
        // Returns the empty string when no line matches, so the assertion that follows fails and
        // shows what it got.
        return map.lines().filter(l -> l.startsWith(idPrefix)).findFirst().orElse("");
    }

    /**
     * Polls up to 50 times at 100 ms intervals, about five seconds in all, because the expected
     * HUD text may not be there yet. It returns the last HUD even on timeout so the caller's
     * assertion reports it.
     */
    private String hudWhen(String player, String expected) throws InterruptedException {
        String hud = "";
        for (int i = 0; i < 50 && !hud.contains(expected); i++) {
            Thread.sleep(100);
            hud = run("hud " + player);
        }
        return hud;
    }

    /**
     * Keys of the returned object are the lowercased marker names, as the assertion on "old mine"
     * shows.
     */
    private static JsonObject saved(String world) throws IOException {
        return JsonParser.parseString(Files.readString(MARKERS.resolve(world + "_markers.json"))).getAsJsonObject();
    }

    @Test
    void addAndListMarkersSavesThemByLowercaseName() throws IOException {
        // Home is made at the join position 0 64 0. Old Mine is made after moving to 10.4 70 -5,
        // so the chat shows X:10 while the file keeps x = 10.4. The quotes keep "Old Mine" as one
        // argument.
        String out = run("join p1", "p1: /marker add Home --icon=home", "move p1 10.4 70 -5",
            "p1: /wp add \"Old Mine\"", "p1: /marker list");
        assertTrue(out.contains("[p1] Marker 'Home' (Home) created at X:0 Y:64 Z:0"), out);
        assertTrue(out.contains("[p1] Marker 'Old Mine' (Coordinate) created at X:10 Y:70 Z:-5"), out);
        assertTrue(out.contains("[p1] === Markers (2) ==="), out);
        assertTrue(out.contains("[p1] Old Mine - X:10 Y:70 Z:-5 (by p1)"), out);
        JsonObject saved = saved("default");
        assertEquals(Set.of("home", "old mine"), saved.keySet());
        assertEquals("Home", saved.getAsJsonObject("home").get("icon").getAsString());
        assertEquals("Coordinate", saved.getAsJsonObject("old mine").get("icon").getAsString());
        assertEquals(10.4, saved.getAsJsonObject("old mine").get("x").getAsDouble());
    }

    @Test
    void mapShowsMarkersWithMenuAndTeleportOnlyForAdmins() {
        // The id "marker_camp_campfire" joins the lowercased name and icon. Only p2 is given the
        // "*" permission, so only p2's map line should carry the teleport entry.
        run("join p1", "join p2", "op p2", "move p1 10.4 64.0 -3.6", "p1: /marker add Camp --icon=campfire");
        String camp = mapLine(run("map p1"), "marker_camp_campfire");
        assertTrue(camp.startsWith("marker_camp_campfire | Camp (by p1) | Campfire.png | 10.4 64.0 -3.6 |"), camp);
        assertTrue(camp.contains(" | Delete Marker: marker remove Camp | Icon: Pin: marker icon Camp Coordinate"), camp);
        assertFalse(camp.contains("Teleport Here"), camp);
        camp = mapLine(run("map p2"), "marker_camp_campfire");
        // For a marker at 10.4 64.0 -3.6 the expected teleport command is tp 10 65 -4.
        assertTrue(camp.contains(" | Teleport Here: tp 10 65 -4 | Delete Marker: marker remove Camp"), camp);
    }

    @Test
    void onlyOwnerOrAdminRemovesAndChangesIcons() throws IOException {
        run("join p1", "join p2", "p1: /marker add Home");
        assertEquals("[p2] You can only remove your own markers! (Created by p1)", answer("p2: /marker remove Home"));
        assertEquals("[p2] You can only change icons on your own markers!", answer("p2: /marker icon Home Spawn"));
        // Both the name and the icon are matched ignoring case. The reply echoes the typed 'home',
        // while the map keeps the stored name Home and shows the new id marker_home_spawn.
        assertEquals("[p1] Marker 'home' icon changed to Spawn!", answer("p1: /marker icon home spawn"));
        String map = run("map p2");
        assertTrue(map.contains("marker_home_spawn | Home (by p1) | Spawn.png"), map);
        assertFalse(map.contains("marker_home_coordinate"), map);
        assertEquals("Spawn", saved("default").getAsJsonObject("home").get("icon").getAsString());

        // Once op, p2 may edit and remove p1's marker. The removal reply adds "(Created by p1)"
        // only when the remover is not the creator, which is why the owner's own removal via the
        // alias "/m rm" has no suffix.
        run("op p2");
        assertEquals("[p2] Marker 'Home' icon changed to Warp!", answer("p2: /marker icon Home warp"));
        assertEquals("[p2] Marker 'HOME' removed! (Created by p1)", answer("p2: /marker remove HOME"));
        run("p1: /marker add Shed");
        assertEquals("[p1] Marker 'Shed' removed!", answer("p1: /m rm Shed"));
        assertEquals(0, saved("default").size());
    }

    @Test
    void markersPersistPerWorldAndAMalformedFileStartsEmptyAndIsKept() throws Exception {
        // Each world gets its own file. After the restart the nether world must be announced again
        // before p2 can join it and see Cave.
        run("join p1", "p1: /marker add Home", "world nether", "join p2 nether", "p2: /marker add Cave");
        server.stop();
        server = startServer();
        String out = run("world nether", "join p1", "join p2 nether", "p1: /marker list", "p2: /marker list", "map p2");
        assertTrue(out.contains("[p1] === Markers (1) ===\n[p1] Home - X:0 Y:64 Z:0 (by p1)"), out);
        assertTrue(out.contains("[p2] === Markers (1) ===\n[p2] Cave - X:0 Y:64 Z:0 (by p2)"), out);
        assertTrue(out.contains("marker_cave_coordinate | Cave (by p2)"), out);
        assertEquals(Set.of("cave"), saved("nether").keySet());

        // The server is stopped before the file is broken so the next start reads the bad text.
        // The expectations are that it starts empty, saves only the new marker, and leaves exactly
        // one .bak file holding the bad text unchanged.
        server.stop();
        Files.writeString(MARKERS.resolve("default_markers.json"), "{ not json");
        server = startServer();
        out = run("join p1", "p1: /marker list", "p1: /marker add Well");
        assertTrue(out.contains("[p1] No markers in this world."), out);
        assertEquals(Set.of("well"), saved("default").keySet());
        try (Stream<Path> files = Files.list(MARKERS)) {
            List<Path> kept = files.filter(f -> f.toString().endsWith(".bak")).toList();
            assertEquals(1, kept.size());
            assertEquals("{ not json", Files.readString(kept.get(0)));
        }
    }

    @Test
    void mapShowsSelfAndPlayersWithin256BlocksHorizontally() {
        // p2 is 200 blocks away horizontally and 336 higher, yet is shown; p3 at 257 blocks is
        // not. Only the second map output is checked.
        run("join p1", "join p2", "join p3", "move p2 0 400 200", "move p3 257 64 0", "map p1");
        String map = run("map p1");
        assertTrue(map.contains(" | YOU | UI/WorldMap/MapMarkers/Player.png | 0.0 64.0 0.0"), map);
        assertTrue(map.contains(" | p2 | UI/WorldMap/MapMarkers/Player.png | 0.0 400.0 200.0"), map);
        assertFalse(map.contains(" | p3 | "), map);
    }

    @Test
    void hudShowsLocationAndNearestPlayersUntilDisconnect() throws Exception {
        // A fresh player at yaw 0 is expected to face N and have an unknown biome.
        run("join p1");
        String hud = hudWhen("p1", "Facing: N");
        assertTrue(hud.contains("#CoordLabel: X: 0  Y: 64  Z: 0\n#DirectionLabel: Facing: N\n#BiomeLabel: Biome: Unknown\n"
            + "#NearbyList: No players nearby"), hud);

        // Seven other players are placed so that a, b, c, d and e sit at 10, 20, 30, 40 and 50
        // blocks. For example, e at (30, -40) is 50 blocks away towards NE, with negative Z as
        // north. Only five are listed in distance order, and one of f and g is counted as "+1
        // more...". Yaw 1.5708 turns p1 to face W, and the biome id is shown as "Dark Forest".
        for (String name : List.of("f", "e", "d", "c", "b", "a", "g")) run("join " + name);
        run("move a 10 64 0", "move b 0 64 20", "move c -30 64 0", "move d 0 64 -40", "move e 30 64 -40",
            "move f -70 64 70", "move g 0 194 0", "biome p1 Biome_dark_forest", "move p1 0 64 0 1.5708");
        hud = hudWhen("p1", "Facing: W");
        assertTrue(hud.contains("#DirectionLabel: Facing: W\n#BiomeLabel: Biome: Dark Forest\n"), hud);
        assertTrue(hud.contains("#NearbyList: a (10m E)\nb (20m S)\nc (30m W)\nd (40m N)\ne (50m NE)\n+1 more...\n"), hud);

        // The client's HUD is kept after leaving. Moving a and waiting 1.5 s checks that p1's HUD
        // no longer updates after the disconnect.
        run("leave p1");
        Thread.sleep(200);
        run("move a 500 64 0");
        Thread.sleep(1500);
        assertTrue(run("hud p1").contains("#NearbyList: a (10m E)\n"));
    }

    @Test
    void markerCommandErrorsAnswerWithoutChangingMarkers() throws IOException {
        run("join p1", "p1: /marker add Home");
        assertEquals("[p1] A marker named 'home' already exists!", answer("p1: /marker add home"));
        assertTrue(answer("p1: /marker add Shed --icon=castle").startsWith("[p1] Invalid icon! Valid icons: Coordinate"));
        assertEquals("[p1] Marker 'Nope' not found!", answer("p1: /marker remove Nope"));
        assertEquals("[p1] Marker 'Nope' not found!", answer("p1: /marker icon Nope Home"));
        assertEquals("[p1] Invalid icon!", answer("p1: /marker icon Home castle"));
        assertTrue(answer("p1: /marker").startsWith("[p1] === Marker Commands ==="));
        JsonObject saved = saved("default");
        assertEquals(Set.of("home"), saved.keySet());
        assertEquals("Coordinate", saved.getAsJsonObject("home").get("icon").getAsString());
    }
}
