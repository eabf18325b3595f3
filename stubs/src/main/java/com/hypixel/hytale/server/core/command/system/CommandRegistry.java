// Stand-in of the game server's command registry and dispatch, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandRegistry {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final List<AbstractPlayerCommand> commands = new CopyOnWriteArrayList<>();

    public void registerCommand(AbstractPlayerCommand command) {
        commands.add(command);
    }

    /** Runs a typed line, such as {@code /marker add "Old Mine" --icon=Home}, for the player. */
    public void dispatch(Player player, String line) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(line.trim().replaceFirst("^/", ""));
        while (m.find()) tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
        if (tokens.isEmpty()) return;
        for (AbstractPlayerCommand command : commands) {
            if (command.matches(tokens.get(0))) {
                command.run(player, "/" + command.getName(), tokens.subList(1, tokens.size()));
                return;
            }
        }
        player.sendMessage(Message.raw("Unknown command: " + tokens.get(0)));
    }
}
