/*
 * End-to-end checks of the rules beneath the features: clamping and rewriting of config values,
 * the per-column planting limit, harvest drops by stage, display scale by stage, the
 * player-presence gate on displays, and the op and debug gates on commands. Each test drives a
 * server through Console as the feature tests do; tests that need two servers give each its own
 * subfolder of the temporary folder so their configs stay apart.
 */
package de.fenmenex.seedlings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the features rest on. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void configIsClampedAndAnUnreadableOneLeftUntouched() throws Exception {
        // Every value lies out of range: growth below, bonus above, max at zero, one scale too
        // large and one too small.
        try (Console c = new Console(dir.resolve("clamped"), "{'growthMinutes': 0.01, 'bonusSeedChancePct': 150, "
                + "'maxPerChunk': 0, 'animals': {'Cow': {'fullGrownScale': 9}, 'Pig': {'fullGrownScale': 0.01}}}")) {
            assertTrue(c.ready.contains("growth 0.1 min unmodified, bonus seed 100 %, max 1 per chunk"), c.ready);
            JsonObject json = JsonParser.parseString(Files.readString(c.config)).getAsJsonObject();
            // The clamped values are written back: 0.01 to 0.1, 0 to 1, Cow 9 to 3 and Pig 0.01 to
            // 0.05.
            assertEquals(0.1, json.get("growthMinutes").getAsDouble());
            assertEquals(1, json.get("maxPerChunk").getAsInt());
            JsonObject animals = json.getAsJsonObject("animals");
            assertEquals(3.0, animals.getAsJsonObject("Cow").get("fullGrownScale").getAsDouble());
            assertEquals(0.05, animals.getAsJsonObject("Pig").get("fullGrownScale").getAsDouble());
        }
        // Invalid JSON, cut off after a comma.
        try (Console c = new Console(dir.resolve("broken"), "{'growthMinutes': 0.1,")) {
            assertTrue(c.ready.contains("growth 48 min"), c.ready);
            // The unreadable file keeps its exact content (quotes already turned) and defaults
            // apply, as the status and reload lines say.
            assertEquals("{\"growthMinutes\": 0.1,", Files.readString(c.config));
            assertTrue(c.statusUntil("0 seedling(s)").endsWith("[config.json unreadable - defaults]"));
            c.send("/gseedlings reload");
            c.await("[to console] Config reloaded: growth 48 min, bonus seed 20 %, max 20/chunk - config.json unreadable, defaults active");
        }
    }

    @Test
    void chunkLimitCountsFreshPlantingsPerColumn() throws Exception {
        try (Console c = new Console(dir, "{'maxPerChunk': 2}")) {
            // -1 and -32 lie in column -1, 0 in column 0.
            c.send("join alice 0 65 0", "place alice AnimalSeed_Cow -1 65 -1", "place alice AnimalSeed_Pig -32 65 -32",
                    "place alice AnimalSeed_Goat 0 65 0");
            c.statusUntil("3 seedling(s) tracked");
            // -20,-5 also lies in column -1, which already holds two, so this third planting is
            // refused.
            c.send("place alice AnimalSeed_Sheep -20 65 -5");
            c.await("[to alice] Too many seedlings in this chunk (max 2) - seed returned.");
            assertEquals("block -20 65 -5: Empty | item AnimalSeed_Sheep x1", c.look(-20, 65, -5));
            // Loaded seedlings are tracked again, even past a lower limit.
            c.writeConfig("{'maxPerChunk': 1}");
            // The limit drops to 1 before column -1, holding two seedlings, is unloaded and then
            // loaded again by the look.
            c.send("/gseedlings reload", "unload -1 -1");
            c.await("Unloaded the column");
            c.look(-1, 65, -1);
            // Placed counts four plantings, the refused one among them; loaded 2 are the two
            // seedlings of column -1; 4 + 2 + 3 gives 9 processed.
            String status = c.statusUntil("placed/loaded/removed/dropped = 4/2/3/0, processed 9");
            assertTrue(status.contains("3 seedling(s) tracked"), status);
            // Neither reloaded seedling is refused under the lower limit.
            assertEquals("block -32 65 -32: AnimalCrop_Pig_Block", c.look(-32, 65, -32));
        }
    }

    @Test
    void harvestDropsTheStagesListAndAtFullGrowthTheBonusSeed() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1, 'bonusSeedChancePct': 100}")) {
            c.send("join alice 5 65 5", "join bob 300 65 300", "place alice AnimalSeed_Cow 5 65 5",
                    "place bob AnimalSeed_Pig 300 65 300");
            c.lookUntil(300, 65, 300, "npc FenmenexSeedling_Pig", 10);
            // Moving bob 300 blocks off stops the pig's growth, so it is hit while still at stage
            // 1, 2 or 3.
            c.send("join bob 600 65 600");
            String growing = c.look(300, 65, 300);
            assertTrue(growing.matches(".*Stage[123] \\| npc.*"), growing);
            c.send("hit bob 300 65 300");
            // A crop not fully grown gives back only its seed, with no produce and no bonus even
            // at 100 %.
            assertEquals("block 300 65 300: Empty | item AnimalSeed_Pig x1", c.lookUntil(300, 65, 300, "Empty", 5));

            c.lookUntil(5, 65, 5, "StageFinal \\| npc", 15);
            c.send("hit alice 5 65 5");
            String grown = c.lookUntil(5, 65, 5, "Empty", 5);
            // Three items after the block: the seed twice, the bonus seed at 100 %, plus the
            // produce.
            assertEquals(3, grown.split("\\|").length - 1, grown);
            assertEquals(2, grown.split("AnimalSeed_Cow x1").length - 1, grown);
            assertTrue(grown.contains("Produce_Cow x1"), grown);
        }
    }

    @Test
    void displayScaleFollowsTheStage() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1, 'animals': {'Pig': {'fullGrownScale': 2.0}}}")) {
            c.send("join alice 5 65 5", "place alice AnimalSeed_Pig 5 65 5");
            c.lookUntil(5, 65, 5, "npc", 10);
            // Moving alice away freezes the stage while the display stays.
            c.send("join alice 500 65 500");
            String frozen = c.look(5, 65, 5);
            // Reads the stage digit after "_Stage".
            int stage = frozen.charAt(frozen.indexOf("_Stage") + 6) - '0';
            // The scale is the stage over four times fullGrownScale 2.0: stage 1 gives 0.5, stage
            // 2 gives 1.0, stage 3 gives 1.5.
            c.lookUntil(5, 65, 5, "_Stage" + stage + " \\| npc FenmenexSeedling_Pig scale " + stage * 0.5 + "$", 5);
            c.send("join alice 5 65 5");
            // Back near the crop, it finishes growing and the full-grown display has the full 2.0.
            c.lookUntil(5, 65, 5, "StageFinal \\| npc FenmenexSeedling_Pig scale 2.0$", 10);
        }
    }

    @Test
    void displaysSpawnOnlyWithAPlayerNear() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1, 'debugCommands': true}")) {
            c.send("/gseedlings plant goat 300 65 300 default");
            c.await("Planted Goat");
            c.send("join alice 0 65 0");
            // The pinned column grows with alice 300 blocks away, but no display animal appears.
            c.lookUntil(300, 65, 300, "StageFinal$", 15);
            Console.pause(4500);
            // After 4.5 s more there is still no display.
            assertTrue(c.look(300, 65, 300).endsWith("StageFinal"));
            // alice stands 50 blocks from the crop, near enough for the display to spawn.
            c.send("join alice 300 65 250");
            c.lookUntil(300, 65, 300, "npc FenmenexSeedling_Goat", 5);
        }
    }

    @Test
    void aReloadThatEnablesDebugCommandsInstallsNoTickingPin() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1}")) {
            // Debug commands are enabled only by the reload, not at start.
            c.writeConfig("{'growthMinutes': 0.1, 'debugCommands': true}");
            c.send("/gseedlings reload", "/gseedlings plant goat 300 65 300 default");
            c.await("Planted Goat");
            c.send("join alice 0 65 0");
            Console.pause(4000);
            // Still the seed block after 4 s with no player near, so the column wasn't kept
            // ticking.
            assertEquals("block 300 65 300: AnimalCrop_Goat_Block", c.look(300, 65, 300));
        }
    }

    @Test
    void opAndDebugCommandsRefusals() throws Exception {
        try (Console c = new Console(dir.resolve("plain"), null)) {
            // Without debugCommands, plant and unplant are refused even from the console.
            c.send("join bob 5 65 5", "/gseedlings plant cow 1 65 1 default", "/gseedlings unplant 1 65 1 default");
            c.await("[to console] Disabled - set debugCommands=true in config.json.");
            c.await("[to console] Disabled - set debugCommands=true in config.json.");
            // reload and probe need op, which bob lacks.
            c.send("as bob /gseedlings reload", "as bob /gseedlings probe 1 65 1 default");
            c.await("[to bob] OP only.");
            c.await("[to bob] OP only.");
        }
        try (Console c = new Console(dir.resolve("debug"), "{'debugCommands': true}")) {
            // With debug commands on, a non-op player is still refused plant and unplant.
            c.send("join bob 5 65 5", "join alice 6 65 6 op", "as bob /gseedlings plant cow 1 65 1 default",
                    "as bob /gseedlings unplant 1 65 1 default");
            c.await("[to bob] OP only.");
            c.await("[to bob] OP only.");
            // horse isn't a known animal and nether isn't a loaded world; each is refused with its
            // own message.
            c.send("as alice /gseedlings plant horse 1 65 1 default", "as alice /gseedlings plant cow 1 65 1 nether");
            c.await("[to alice] Unknown animal.");
            c.await("[to alice] Unknown world.");
            c.send("/gseedlings");
            // With debug commands on, the usage line also lists plant and unplant.
            assertTrue(c.await("[to console] /gseedlings status").contains(
                    "| plant <animal> <x> <y> <z> <world> | unplant <x> <y> <z> <world> (OP, debug)"));
        }
    }
}
