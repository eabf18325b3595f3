// Stand-in of the game server's plug-in base class, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.google.common.flogger.FluentLogger;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

public abstract class JavaPlugin {
    private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();
    private final JavaPluginInit init;

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    public FluentLogger getLogger() {
        return LOGGER;
    }

    public EventRegistry getEventRegistry() {
        return init.getEventRegistry();
    }

    public CommandRegistry getCommandRegistry() {
        return init.getCommandRegistry();
    }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}
}
