// Stand-in of the game server's UI command builder: records append and set commands for the client; not the real server.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    private final List<String[]> commands = new ArrayList<>();

    public UICommandBuilder append(String documentPath) {
        commands.add(new String[] {"append", documentPath});
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        commands.add(new String[] {"set", selector, value});
        return this;
    }

    public List<String[]> getCommands() {
        return commands;
    }
}
