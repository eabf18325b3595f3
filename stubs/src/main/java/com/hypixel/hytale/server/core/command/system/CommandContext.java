// Stand-in of the game server's command context, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;

import java.util.Map;

public class CommandContext {
    private final CommandSender sender;
    private final Map<Argument<?>, String> input;

    public CommandContext(CommandSender sender, Map<Argument<?>, String> input) {
        this.sender = sender;
        this.input = input;
    }

    public CommandSender sender() {
        return sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    public String getInput(Argument<?> argument) {
        return input.get(argument);
    }
}
