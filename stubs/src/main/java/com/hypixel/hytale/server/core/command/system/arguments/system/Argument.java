// Stand-in of the game server's command argument, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public abstract class Argument<T> {
    private final String name;
    private final Function<String, T> type;

    protected Argument(String name, String description, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public T get(CommandContext context) {
        String input = context.getInput(this);
        return input == null ? null : type.apply(input);
    }
}
