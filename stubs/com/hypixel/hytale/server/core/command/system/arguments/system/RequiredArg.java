// Stand-in for the game server's API, not the real server: an argument a command needs, and its value in one run.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgType;

public record RequiredArg<T>(String name, String description, ArgType<T> type) {
    public T get(CommandContext ctx) {
        return ctx.get(this);
    }
}
