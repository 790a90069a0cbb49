// Stand-in for the game server's API, not the real server: the base of a plug-in. The server calls setup, then start
// once the assets are loaded, and shutdown when it stops.
package com.hypixel.hytale.server.core.plugin;

import com.google.common.flogger.FluentLogger;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();

    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public ComponentRegistry<ChunkStore> getChunkStoreRegistry() {
        return ChunkStore.REGISTRY;
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return EntityStore.REGISTRY;
    }

    public CommandRegistry getCommandRegistry() {
        return CommandRegistry.get();
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public FluentLogger getLogger() {
        return LOGGER;
    }
}
