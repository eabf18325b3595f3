// Stand-in of the game server's required (positional) command argument; not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import java.util.function.Function;

public class RequiredArg<T> extends Argument<T> {
    public RequiredArg(String name, String description, Function<String, T> type) {
        super(name, description, type);
    }
}
