/*
 * End-to-end tests, each starting a server in a fresh temporary folder with an optional config,
 * driving it through console commands such as join, place, look, hit, unload and /gseedlings, and
 * asserting on the printed lines. Growth is sped up with growthMinutes 0.1 (6 s) wherever a test
 * waits for a crop to grow. Players are placed with join, and their distance to a crop decides
 * whether it grows and shows its display animal. Debug commands are switched on through config
 * only in the tests that plant or unplant.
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

/** One test per feature, each on a stand-in server started as the README's start does. */
class FeaturesTest {
    /**
     * JUnit gives each test method its own empty folder, so no config or world carries over
     * between tests.
     */
    @TempDir
    Path dir;

    @Test
    void loadsStartsAndStops() throws Exception {
        try (Console c = new Console(dir, null)) {
            // The ready line reports the plug-in version and how many animals and crop block ids
            // it registered.
            assertTrue(c.ready.contains("[FenmenexSeedlings] 5.0.0 ready: 8 animals, 40 crop block ids"), c.ready);
            c.send("/gseedlings status");
            c.await("[to console] FenmenexSeedlings 5.0.0 - 0 seedling(s) tracked");
            assertEquals(0, c.stop());
        }
    }

    @Test
    void writesTheDefaultConfigWithNotes() throws Exception {
        try (Console c = new Console(dir, null)) {
            JsonObject json = JsonParser.parseString(Files.readString(c.config)).getAsJsonObject();
            // With no config given the plug-in writes its defaults, which the next lines pin down.
            assertEquals(48.0, json.get("growthMinutes").getAsDouble());
            assertEquals(20, json.get("bonusSeedChancePct").getAsInt());
            assertEquals(20, json.get("maxPerChunk").getAsInt());
            assertEquals(0.33, json.getAsJsonObject("animals").getAsJsonObject("Cow").get("fullGrownScale").getAsDouble());
            // Besides the settings, the file carries note entries keyed with a leading underscore.
            assertTrue(json.has("_about") && json.has("_maxPerChunk"), json.toString());
        }
    }

    @Test
    void growthMinutesSetTheGrowthTime() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1}")) {
            c.send("join alice 5 65 5", "place alice AnimalSeed_Cow 5 65 5");
            c.await("alice placed AnimalCrop_Cow_Block");
            long start = System.nanoTime();
            c.lookUntil(5, 65, 5, "StageFinal", 15);
            double seconds = (System.nanoTime() - start) / 1e9;
            // 0.1 minutes is 6 s; the window from 4.5 to 12 s allows for the 200 ms look polling
            // and for stage ends picked at random within their duration ranges.
            assertTrue(seconds > 4.5 && seconds < 12, "grown in " + seconds + " s");
        }
    }

    @Test
    void tracksPlantingsAcrossAChunkReload() throws Exception {
        try (Console c = new Console(dir, null)) {
            c.send("join alice 5 65 5", "place alice AnimalSeed_Cow 5 65 5");
            String status = c.statusUntil("1 seedling(s) tracked (default: 1)");
            // Counts at the stages seed/1/2/3/grown; a fresh planting is at seed.
            assertTrue(status.contains("stages seed/1/2/3/grown = 1/0/0/0/0"), status);
            c.send("unload 5 5");
            c.await("Unloaded the column");
            // The look brings the unloaded column back, so the seedling is seen again on load.
            c.look(5, 65, 5);
            // One placement, one load and one removal by the unload: 1 + 1 + 1 gives the 3
            // processed events.
            status = c.statusUntil("placed/loaded/removed/dropped = 1/1/1/0, processed 3");
            assertTrue(status.contains("1 seedling(s) tracked (default: 1)"), status);
        }
    }

    @Test
    void tracksEveryReportPastTheKeepersCapOfTwentyThousand() throws Exception {
        try (Console c = new Console(dir, "{'maxPerChunk': 30000}")) {
            c.send("join alice 1000 65 1000");
            // x is i mod 32 and z is i/32 mod 32, so every planting lies in column 0,0, filling a
            // 32 by 32 layer per 1024 plantings; y climbs from 65 to 84 for i up to 20000.
            // maxPerChunk 30000 keeps the limit from refusing any.
            for (int i = 0; i < 20001; i++) c.send("place alice AnimalSeed_Cow " + i % 32 + " " + (65 + i / 1024) + " " + i / 32 % 32);
            c.statusUntil("- 20001 seedling(s) tracked");
            c.send("unload 0 0");
            // Unloading the one column drops all 20001 from tracking.
            c.statusUntil("- 0 seedling(s) tracked");
        }
    }

    @Test
    void showsAScaledDisplayAnimalUntilTheCropIsBroken() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1}")) {
            c.send("join alice 5 65 5", "place alice AnimalSeed_Chicken 5 65 5");
            // The chicken's default full-grown scale is 0.8; the $ requires the display to be the
            // last thing on the line.
            c.lookUntil(5, 65, 5, "StageFinal \\| npc FenmenexSeedling_Chicken scale 0.8$", 15);
            c.send("place alice Soil_Dirt_Tilled 5 65 5");
            // Placing soil over the crop replaces it, and the display must be gone within 6 s.
            c.lookUntil(5, 65, 5, "Soil_Dirt_Tilled$", 6);
        }
    }

    @Test
    void refundsAPlantingPastTheChunkLimit() throws Exception {
        try (Console c = new Console(dir, "{'maxPerChunk': 1}")) {
            c.send("join alice 5 65 5", "join bob 6 65 6", "place alice AnimalSeed_Cow 1 65 1");
            c.statusUntil("1 seedling(s) tracked");
            // 31,31 is still in column 0,0 with the alice planting at 1,1, so with maxPerChunk 1
            // this second one is refused.
            c.send("place bob AnimalSeed_Sheep 31 65 31");
            c.await("[to bob] Too many seedlings in this chunk (max 1) - seed returned.");
            // The refused crop block is gone and the seed lies as an item at its place.
            assertEquals("block 31 65 31: Empty | item AnimalSeed_Sheep x1", c.look(31, 65, 31));
            assertEquals("block 1 65 1: AnimalCrop_Cow_Block", c.look(1, 65, 1));
        }
    }

    @Test
    void harvestsAGrownAnimalWhenAPlayerHitsIt() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1, 'bonusSeedChancePct': 0}")) {
            c.send("join alice 5 65 5", "place alice AnimalSeed_Cow 5 65 5");
            c.lookUntil(5, 65, 5, "StageFinal \\| npc FenmenexSeedling_Cow scale 0.33$", 15);
            // A hit by the world rather than a player is cancelled but must leave crop and display
            // in place.
            c.send("hit world 5 65 5");
            c.await("The hit was cancelled");
            assertTrue(c.look(5, 65, 5).endsWith("StageFinal | npc FenmenexSeedling_Cow scale 0.33"));
            c.send("hit alice 5 65 5");
            c.await("The hit was cancelled");
            String harvested = c.lookUntil(5, 65, 5, "Empty", 5);
            // Counting separators: two items after the block name. bonusSeedChancePct 0 rules out
            // a third.
            assertEquals(2, harvested.split("\\|").length - 1, harvested);
            assertTrue(harvested.contains("item AnimalSeed_Cow x1") && harvested.contains("item Produce_Cow x1"), harvested);
            c.statusUntil("0 seedling(s) tracked");
        }
    }

    @Test
    void sweepsStraySeedlingAnimals() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1}")) {
            // The Ram animal is spawned with no crop under it, so it is the stray; the pig stands
            // over its crop.
            c.send("join alice 5 65 5", "place alice AnimalSeed_Pig 5 65 5", "spawn FenmenexSeedling_Ram 40 65 40");
            c.lookUntil(5, 65, 5, "npc FenmenexSeedling_Pig", 15);
            // The sweep may take up to 30 s to run.
            c.await("[FenmenexSeedlings] removed 1 stray seedling animal(s) in default", 30);
            assertEquals("block 40 65 40: Empty", c.look(40, 65, 40));
            assertTrue(c.look(5, 65, 5).contains("npc FenmenexSeedling_Pig"));
        }
    }

    @Test
    void rootCommandPrintsStatusAndUsage() throws Exception {
        try (Console c = new Console(dir, null)) {
            c.send("/gseedlings");
            c.await("[to console] FenmenexSeedlings 5.0.0 - 0 seedling(s) tracked");
            // The root command prints status, then the usage line; without debug commands only
            // status and reload are listed.
            assertEquals("[to console] /gseedlings status | reload (OP)", c.await("[to console] /gseedlings"));
        }
    }

    @Test
    void statusIsForAnyone() throws Exception {
        try (Console c = new Console(dir, null)) {
            c.send("join bob 5 65 5", "as bob /gseedlings status");
            // bob joined without op, yet status is answered.
            c.await("[to bob] FenmenexSeedlings 5.0.0 - 0 seedling(s) tracked");
        }
    }

    @Test
    void reloadRereadsTheConfigAndRescalesDisplays() throws Exception {
        try (Console c = new Console(dir, "{'growthMinutes': 0.1}")) {
            // The trailing op makes alice an operator, which reload needs.
            c.send("join alice 5 65 5 op", "place alice AnimalSeed_Cow 5 65 5");
            c.lookUntil(5, 65, 5, "StageFinal \\| npc FenmenexSeedling_Cow scale 0.33", 15);
            // Written while the server runs; the cow scale goes from its default 0.33 to 1.5.
            c.writeConfig("{'growthMinutes': 5, 'animals': {'Cow': {'fullGrownScale': 1.5}}}");
            c.send("as alice /gseedlings reload");
            // Settings left out of the new file are reported at their defaults, bonus 20 % and max
            // 20.
            c.await("[to alice] Config reloaded: growth 5 min, bonus seed 20 %, max 20/chunk");
            // The existing display is rescaled without replanting.
            c.lookUntil(5, 65, 5, "npc FenmenexSeedling_Cow scale 1.5", 5);
        }
    }

    @Test
    void plantTillsAndPlantsInAPinnedColumn() throws Exception {
        try (Console c = new Console(dir, "{'debugCommands': true}")) {
            c.send("/gseedlings plant cow 40 65 40 default");
            // plant needs debugCommands; it tills the block below and pins the column ticking.
            c.await("[to console] Planted Cow at 40 65 40 in default (chunk pinned ticking)");
            assertEquals("block 40 64 40: Soil_Dirt_Tilled", c.look(40, 64, 40));
            assertEquals("block 40 65 40: AnimalCrop_Cow_Block", c.look(40, 65, 40));
            c.statusUntil("1 seedling(s) tracked");
            c.send("unload 40 40");
            // The pinned column refuses to unload.
            c.await("Not unloaded");
        }
    }

    @Test
    void unplantBreaksTheBlockWithItsDrops() throws Exception {
        try (Console c = new Console(dir, "{'debugCommands': true}")) {
            c.send("/gseedlings plant cow 40 65 40 default");
            c.statusUntil("1 seedling(s) tracked");
            c.send("/gseedlings unplant 40 65 40 default");
            c.await("[to console] Removed block");
            // Unplanting breaks the crop with its drops, here the seed.
            assertEquals("block 40 65 40: Empty | item AnimalSeed_Cow x1", c.look(40, 65, 40));
            c.statusUntil("0 seedling(s) tracked");
        }
    }

    @Test
    void probeReportsAPosition() throws Exception {
        try (Console c = new Console(dir, null)) {
            c.send("join alice 5 65 5", "place alice AnimalSeed_Pig 5 65 5");
            c.statusUntil("1 seedling(s) tracked");
            c.send("/gseedlings probe 5 65 5 default");
            String probe = c.await("[to console] probe 5 65 5 in default: ");
            // The probe reports the block and stage, ticking, the block entity, the tracking state
            // and what the display shows.
            assertTrue(probe.endsWith("AnimalCrop_Pig_Block (Pig stage 0), ticking true, blockEntity in type true, "
                    + "blockEntity in world true, marker true, farming true, tracked true (animal none, shown stage 0)"), probe);
        }
    }

    @Test
    void pinnedColumnGrowsWithoutPlayers() throws Exception {
        // debugNoPresenceGate lets the display spawn with no player near; the pin keeps column
        // 300,300 ticking while alice is 300 blocks away at 0,0.
        try (Console c = new Console(dir, "{'growthMinutes': 0.1, 'debugCommands': true, 'debugNoPresenceGate': true}")) {
            c.send("/gseedlings plant goat 300 65 300 default");
            c.await("Planted Goat");
            c.send("join alice 0 65 0");
            c.lookUntil(300, 65, 300, "StageFinal \\| npc FenmenexSeedling_Goat scale 0.6$", 15);
        }
    }
}
