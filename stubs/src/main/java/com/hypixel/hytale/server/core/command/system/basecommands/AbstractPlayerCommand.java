// Stand-in of the game server's player command base, written from the plug-in's calls; not the real server.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractPlayerCommand> subCommands = new ArrayList<>();
    private final List<Argument<?>> arguments = new ArrayList<>();

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addAliases(String... names) {
        aliases.addAll(Arrays.asList(names));
    }

    public void addSubCommand(AbstractPlayerCommand command) {
        subCommands.add(command);
    }

    protected boolean canGeneratePermission() {
        return true;
    }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, argDescription, type);
        arguments.add(arg);
        return arg;
    }

    protected <T> OptionalArg<T> withOptionalArg(String argName, String argDescription, Function<String, T> type) {
        OptionalArg<T> arg = new OptionalArg<>(argName, argDescription, type);
        arguments.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    public boolean matches(String token) {
        if (name.equalsIgnoreCase(token)) return true;
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(token)) return true;
        }
        return false;
    }

    /** Picks a subcommand by its first token, else fills the arguments and executes; a wrong count gets the usage. */
    public void run(Player player, String path, List<String> tokens) {
        if (!tokens.isEmpty()) {
            for (AbstractPlayerCommand sub : subCommands) {
                if (sub.matches(tokens.get(0))) {
                    sub.run(player, path + " " + sub.name, tokens.subList(1, tokens.size()));
                    return;
                }
            }
        }
        Map<Argument<?>, String> input = new HashMap<>();
        List<String> positional = new ArrayList<>();
        boolean valid = true;
        for (String token : tokens) {
            int eq = token.indexOf('=');
            if (!token.startsWith("--") || eq < 3) {
                positional.add(token);
                continue;
            }
            Argument<?> option = null;
            for (Argument<?> arg : arguments) {
                if (arg instanceof OptionalArg && arg.getName().equalsIgnoreCase(token.substring(2, eq))) option = arg;
            }
            if (option == null) valid = false;
            else input.put(option, token.substring(eq + 1));
        }
        StringBuilder usage = new StringBuilder("Usage: " + path);
        int required = 0;
        for (Argument<?> arg : arguments) {
            if (arg instanceof RequiredArg) {
                if (required < positional.size()) input.put(arg, positional.get(required));
                required++;
                usage.append(" <").append(arg.getName()).append('>');
            } else {
                usage.append(" [--").append(arg.getName()).append("=<").append(arg.getName()).append(">]");
            }
        }
        if (!valid || required != positional.size()) {
            player.sendMessage(Message.raw(usage.toString()));
            return;
        }
        PlayerRef playerRef = player.getPlayerRef();
        Ref<EntityStore> ref = playerRef.getReference();
        execute(new CommandContext(player, input), ref.getStore(), ref, playerRef, player.getWorld());
    }
}
