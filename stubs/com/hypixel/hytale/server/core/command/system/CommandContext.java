// Stand-in for the game server's API, not the real server: one run of a command: its sender and its converted arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;

public final class CommandContext {
    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> values = new HashMap<>();

    public CommandContext(CommandSender sender) {
        this.sender = sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    public boolean isPlayer() {
        return sender instanceof PlayerRef;
    }

    public CommandSender sender() {
        return sender;
    }

    void set(RequiredArg<?> arg, Object value) {
        values.put(arg, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) {
        return (T) values.get(arg);
    }
}
