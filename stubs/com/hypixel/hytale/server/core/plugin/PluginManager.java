// Stand-in for the game server's API, not the real server: loads the plug-in that manifest.json at the root of the
// class path names (Group, Name, Version, Main), with its data folder mods/<Group>_<Name> under the
// server folder, and runs its setup, start and shutdown.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class PluginManager {
    private PluginManager() {
    }

    public static JavaPlugin setup(Path serverDir) throws Exception {
        JsonObject manifest;
        try (Reader in = new InputStreamReader(PluginManager.class.getResourceAsStream("/manifest.json"),
                StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        Path data = serverDir.resolve("mods")
                .resolve(manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(data));
        plugin.setup();
        return plugin;
    }

    public static void start(JavaPlugin plugin) {
        plugin.start();
    }

    public static void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
