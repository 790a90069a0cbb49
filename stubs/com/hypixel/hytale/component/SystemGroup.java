// Stand-in for the game server's API, not the real server: a named group of event systems that an event runs through.
package com.hypixel.hytale.component;

public final class SystemGroup<S> {
}
