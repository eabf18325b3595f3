// Stand-in of what the game server hands a plug-in at creation: its event and command registries; not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

public class JavaPluginInit {
    private final EventRegistry eventRegistry;
    private final CommandRegistry commandRegistry;

    public JavaPluginInit(EventRegistry eventRegistry, CommandRegistry commandRegistry) {
        this.eventRegistry = eventRegistry;
        this.commandRegistry = commandRegistry;
    }

    public EventRegistry getEventRegistry() { return eventRegistry; }
    public CommandRegistry getCommandRegistry() { return commandRegistry; }
}
