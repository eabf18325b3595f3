// Stand-in of the game server's plug-in loader: reads manifest.json, creates Main, runs setup, start and shutdown; not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class PluginManager {
    private JavaPlugin plugin;

    public void load(JavaPluginInit init) throws Exception {
        try (Reader reader = new InputStreamReader(
                PluginManager.class.getClassLoader().getResourceAsStream("manifest.json"), StandardCharsets.UTF_8)) {
            JsonObject manifest = JsonParser.parseReader(reader).getAsJsonObject();
            plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(init);
        }
        plugin.setup();
        plugin.start();
    }

    public void shutdown() {
        if (plugin != null) plugin.shutdown();
    }
}
