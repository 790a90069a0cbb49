// Stand-in for the game server's API, not the real server: a chat or console message.
package com.hypixel.hytale.server.core;

public record Message(String text) {
    public static Message raw(String text) {
        return new Message(text);
    }
}
