// Stand-in for the game server's API, not the real server: a command with subcommands and required arguments. The words
// after its name go to the subcommand they name, or are converted to its arguments; where they don't
// fit, the sender gets the usage.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private AbstractCommand parent;
    private boolean permissionRequired = true;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    protected void requireNoPermission() {
        permissionRequired = false;
    }

    protected void addSubCommand(AbstractCommand command) {
        command.parent = this;
        subCommands.put(command.name, command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        args.add(arg);
        return arg;
    }

    protected abstract CompletableFuture<Void> execute(CommandContext ctx);

    void run(CommandContext ctx, List<String> words) {
        AbstractCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0).toLowerCase(Locale.ROOT));
        if (sub != null) {
            sub.run(ctx, words.subList(1, words.size()));
            return;
        }
        String path = path();
        if (permissionRequired && ctx.isPlayer() && !PermissionsModule.get().hasPermission(
                ctx.sender().getUuid(), "command." + path.substring(1).replace(' ', '.'))) {
            ctx.sendMessage(Message.raw("You do not have permission to run " + path + "."));
            return;
        }
        String usage = "Usage: " + path + args.stream().map(a -> " <" + a.name() + ">").collect(Collectors.joining())
                + " - " + description;
        if (words.size() != args.size()) {
            ctx.sendMessage(Message.raw(usage));
            return;
        }
        for (int i = 0; i < args.size(); i++) {
            try {
                ctx.set(args.get(i), args.get(i).type().parse(words.get(i)));
            } catch (RuntimeException e) {
                ctx.sendMessage(Message.raw("Not a valid " + args.get(i).name() + ": " + words.get(i) + ". " + usage));
                return;
            }
        }
        execute(ctx);
    }

    private String path() {
        return (parent == null ? "/" : parent.path() + " ") + name;
    }
}
