// Stand-in for the game server's API, not the real server: converts a typed word to an argument value, or throws.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public interface ArgType<T> {
    T parse(String word);
}
