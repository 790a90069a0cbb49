// Stand-in for the game server's API, not the real server: the server's commands.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandRegistry {
    private static final CommandRegistry INSTANCE = new CommandRegistry();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandRegistry get() {
        return INSTANCE;
    }

    public void registerCommand(AbstractCommand command) {
        commands.put(command.getName(), command);
    }

    /** Runs a command line, typed without its slash, for the sender. */
    public void dispatch(CommandSender sender, String line) {
        List<String> words = List.of(line.trim().split("\\s+"));
        AbstractCommand command = commands.get(words.get(0).toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage(Message.raw("Unknown command: /" + words.get(0)));
        else command.run(new CommandContext(sender), words.subList(1, words.size()));
    }
}
