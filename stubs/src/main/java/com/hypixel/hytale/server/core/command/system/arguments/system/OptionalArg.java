// Stand-in of the game server's optional command argument, given as --name=value; not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public class OptionalArg<T> extends Argument<T> {
    public OptionalArg(String name, String description, Function<String, T> type) {
        super(name, description, type);
    }

    public boolean provided(CommandContext context) {
        return context.getInput(this) != null;
    }
}
