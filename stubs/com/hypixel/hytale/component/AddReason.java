// Stand-in for the game server's API, not the real server: why an entity was added: placed or spawned, or loaded with its chunk.
package com.hypixel.hytale.component;

public enum AddReason { SPAWN, LOAD }
