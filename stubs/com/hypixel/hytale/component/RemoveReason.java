// Stand-in for the game server's API, not the real server: why an entity was removed: for good, or unloaded with its chunk.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE, UNLOAD }
