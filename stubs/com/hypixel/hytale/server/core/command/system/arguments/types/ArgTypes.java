// Stand-in for the game server's API, not the real server: the argument types.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgType<String> STRING = word -> word;
    public static final ArgType<Integer> INTEGER = Integer::valueOf;

    private ArgTypes() {
    }
}
