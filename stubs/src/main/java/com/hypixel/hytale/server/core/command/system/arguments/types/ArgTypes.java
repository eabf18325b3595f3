// Stand-in of the game server's argument types: each turns the typed text into a value; not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {
    public static final Function<String, String> STRING = text -> text;
    public static final Function<String, Double> DOUBLE = Double::parseDouble;

    private ArgTypes() {}
}
