/*
 * Turns animal crop blocks into growing display animals. A chunk-store system queues a per-world
 * event whenever a marked crop block entity is added or removed. Every two seconds a keeper task
 * on each world's thread drains that queue into a per-world map of seedlings and enforces the
 * per-chunk limit on fresh plantings. The keeper then spawns or rescales an unsaved display NPC
 * whose size follows the stage read from the crop's block id. A damage-filter system cancels all
 * damage to those NPCs and, on a player's hit, schedules a harvest that breaks the block and
 * spawns drops; a sweep every minute deletes seedling-role NPCs not owned through byNpc. setup
 * must register the marker component before building CropSystem, and start must fill
 * stageByBlockId before applyGrowthTime and the tasks use it.
 */
package de.fenmenex.seedlings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.adventure.farming.states.FarmingBlock;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Rangef;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.SoftBlockDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * FenmenexSeedlings - animal seed bags that grow on tilled soil. The growth stage lives in the
 * crop block; a scaled display animal (NPC) shows the current stage and is harvested by hitting it.
 */
public class FenmenexSeedlings extends JavaPlugin {

    /**
     * Shown in the startup log, the status line and the _about text written into config.json.
     */
    static final String VERSION = "5.0.0";

    /** Marker component on seedling block entities. */
    static final String MARKER_ID = "FenmenexSeedlingCrop";

    /** NPC roles of the display animals: FenmenexSeedling_<Animal>. */
    static final String ROLE_PREFIX = "FenmenexSeedling_";

    /** Seed bag items: AnimalSeed_<Animal>. */
    static final String SEED_PREFIX = "AnimalSeed_";

    /** Crop blocks: AnimalCrop_<Animal>_Block. */
    static final String CROP_PREFIX = "AnimalCrop_";

    /**
     * Index order matters: DEFAULT_FULL_SCALE[i] belongs to ANIMALS[i]. Each name also builds the
     * seed item id, the crop block name, the display role name and the model asset id, so a new
     * entry needs all of those plus a scale at the same index.
     */
    static final String[] ANIMALS = {"Chicken","Cow","Pig","Sheep","Goat","Turkey","Ram","Bison"};

    /** Default size of the fully grown animal relative to the native model size, per entry of ANIMALS. */
    static final double[] DEFAULT_FULL_SCALE = {
            0.8, 0.33, 0.7, 0.6, 0.6, 0.55, 0.35, 0.35 };

    /** Block state suffixes of the growth stages (index 0 = AnimalCrop_<A>_Block). */
    static final String[] STAGE_SUFFIX = {"", "_State_Definitions_Stage1", "_State_Definitions_Stage2",
            "_State_Definitions_Stage3", "_State_Definitions_StageFinal"};

    /** Display size per growth stage: seeds only, then the four animal steps. */
    static final float[] STAGE_FRACTION = {0f, 0.25f, 0.50f, 0.75f, 1f};

    /**
     * Index of the last entry of STAGE_SUFFIX and STAGE_FRACTION; scaleFor clamps stages to it and
     * harvest grants the bonus seed only at it.
     */
    static final int FINAL_STAGE = 4;

    /** Farming duration units per real minute. */
    static final double UNITS_PER_MINUTE = 1800.0;

    /** A missing display animal is only spawned while a player is within this distance. */
    static final double KEEP_RANGE = 64.0;

    /** Break-block settings flag used where the plugin spawns the drops itself. */
    static final int SETTINGS_NO_DROP_ITEMS = 0x800;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Marks seedling block entities. */
    public static final class CropMarker implements Component<ChunkStore> {
        /**
         * The codec has no fields, so a stored marker carries nothing but its presence, which is
         * all CropSystem's query needs.
         */
        public static final BuilderCodec<CropMarker> CODEC = BuilderCodec
                .builder(CropMarker.class, CropMarker::new).build();
        /**
         * The marker has no state, so a fresh instance is a complete copy.
         */
        @Override public Component<ChunkStore> clone() { return new CropMarker(); }
    }

    // --- Configuration -------------------------------------------------------------------

    /** How big one animal gets when fully grown, relative to the native animal size. */
    static final class AnimalSettings {
        /**
         * Overwritten from DEFAULT_FULL_SCALE by Config.defaults and clamped to 0.05..3.0 by
         * loadConfig; scaleFor multiplies it by the stage fraction.
         */
        double fullGrownScale = 1.0;
    }

    /**
     * loadConfig builds a new instance, clamps it and only then assigns it to the config field, so
     * readers see either the old or the finished new object.
     */
    static final class Config {
        /**
         * Real minutes without boosts; applyGrowthTime turns them into per-stage duration units.
         */
        double growthMinutes = 48.0;
        /**
         * Clamped to 0..100 by loadConfig and compared against nextInt(100) in harvest.
         */
        int bonusSeedChancePct = 20;
        /**
         * Compared by drainEvents with countInChunk, and only for freshly placed crops.
         */
        int maxPerChunk = 20;
        /**
         * Read when a plant or unplant command runs, but the ticking pin is installed only in
         * setup, so switching it on by reload enables the subcommands without that call.
         */
        boolean debugCommands = false;
        /**
         * When true, keep spawns missing displays without checking player distance.
         */
        boolean debugNoPresenceGate = false;
        /**
         * Insertion order follows ANIMALS, keeping the written file's order stable; loadConfig
         * reads only names listed in ANIMALS, so other names in the file vanish on the rewrite.
         */
        LinkedHashMap<String, AnimalSettings> animals = new LinkedHashMap<>();

        /**
         * Also the fallback whenever config.json can't be read; each ANIMALS entry gets the scale
         * at the same index of DEFAULT_FULL_SCALE.
         */
        static Config defaults() {
            Config c = new Config();
            for (int i = 0; i < ANIMALS.length; i++) {
                AnimalSettings s = new AnimalSettings();
                s.fullGrownScale = DEFAULT_FULL_SCALE[i];
                c.animals.put(ANIMALS[i], s);
            }
            return c;
        }
    }

    /**
     * Replaced as a whole by loadConfig, including on reload.
     */
    Config config = Config.defaults();

    /** Was config.json unreadable (defaults are active and the file stays untouched)? */
    private boolean configBroken = false;

    /**
     * Assigned in setup before CropSystem is constructed, since CropSystem builds its query from
     * this field when it is created; swapping those two lines would build the query with null.
     */
    private ComponentType<ChunkStore, CropMarker> markerType;

    // --- State ---------------------------------------------------------------------------

    static final class StageInfo {
        final String animal;
        /**
         * 0 is the bare crop block with seeds only, up to FINAL_STAGE; used to index
         * STAGE_FRACTION and the status counters.
         */
        final int stage;
        StageInfo(String animal, int stage) { this.animal = animal; this.stage = stage; }
    }

    /**
     * One tracked crop position, stored in byWorld under posKey of its coordinates; npc links it
     * to byNpc.
     */
    static final class Seedling {
        final String world;
        final int x, y, z;
        final String animal;
        /**
         * UUID of the current display NPC, or null while none exists: seed stage, a UUID that
         * stopped resolving, no player near, or a failed spawn.
         */
        UUID npc;
        /** The stage with which the current display was spawned or rescaled. */
        int shownStage = -1;
        Seedling(String world, int x, int y, int z, String animal) {
            this.world = world; this.x = x; this.y = y; this.z = z; this.animal = animal;
        }
    }

    /** A seedling block entity that was added or removed, noted by the chunk system. */
    static final class CropEvent {
        final String world;
        final int x, y, z;
        /** -1 = unknown, the block id is then read from the world. */
        final int blockId;
        /**
         * true for an added block entity, false for a removed one; removals never look at blockId.
         */
        final boolean added;
        /**
         * true only for AddReason.SPAWN; only such events count against maxPerChunk, other adds
         * are taken as loads.
         */
        final boolean spawn;
        CropEvent(String world, int x, int y, int z, int blockId, boolean added, boolean spawn) {
            this.world = world; this.x = x; this.y = y; this.z = z;
            this.blockId = blockId; this.added = added; this.spawn = spawn;
        }
    }

    /** Crop block id -> animal and growth stage. */
    private final Map<Integer, StageInfo> stageByBlockId = new HashMap<>();

    /** Seedling positions per world; only changed on the world thread. */
    private final Map<String, Map<Long, Seedling>> byWorld = new ConcurrentHashMap<>();
    /** Display NPC UUID -> seedling. */
    private final Map<UUID, Seedling> byNpc = new ConcurrentHashMap<>();
    /** Pending block entity events per world, written by the chunk system and drained by the keeper. */
    private final Map<String, ConcurrentLinkedQueue<CropEvent>> eventsByWorld = new ConcurrentHashMap<>();

    /** Who recently placed a seed at a position, to notify them of a chunk-limit refund. */
    private final Map<String, UUID> recentPlacers = new ConcurrentHashMap<>();

    /** Topics that have already been warned about. */
    private final Map<String, Boolean> warnedOnce = new ConcurrentHashMap<>();

    // --- Diagnostics ---------------------------------------------------------------------
    private volatile int evSpawn, evLoad, evRemove, evDropped, evProcessed;

    /**
     * Kept so shutdown can cancel both repeating tasks.
     */
    private ScheduledFuture<?> keeperTask, sweepTask;
    /**
     * Volatile so the executor threads see the value set by shutdown; both ticks return at once
     * when it is true.
     */
    private volatile boolean shuttingDown = false;

    public FenmenexSeedlings(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * Config is read first because debugCommands decides below about the ticking pin, and the
     * marker must be registered before CropSystem reads markerType for its query.
     */
    @Override
    protected void setup() {
        loadConfig();

        markerType = getChunkStoreRegistry().registerComponent(
                CropMarker.class, MARKER_ID, CropMarker.CODEC);
        getChunkStoreRegistry().registerSystem(new CropSystem());

        // Both are entity-store event systems: damage drives harvesting, block placement records
        // who placed a seed bag.
        getEntityStoreRegistry().registerSystem(new HarvestSystem());
        getEntityStoreRegistry().registerSystem(new PlaceSystem());

        getCommandRegistry().registerCommand(new RootCommand());

        // The ticking pin is only installed together with the testing subcommands.
        if (config.debugCommands) WorldAccess.installTickingPin(this);
    }

    /**
     * resolveStageIds must run first: applyGrowthTime only edits block types whose ids are in
     * stageByBlockId, and the keeper needs the map to recognise crop blocks at all.
     */
    @Override
    protected void start() {
        resolveStageIds();
        applyGrowthTime();

        // Keeper every 2 s after a 2 s delay; sweep first after 20 s, then every 60 s.
        keeperTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::keeperTick, 2, 2, TimeUnit.SECONDS);
        sweepTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                this::sweepTick, 20, 60, TimeUnit.SECONDS);

        log("[FenmenexSeedlings] " + VERSION + " ready: " + ANIMALS.length + " animals, "
                + stageByBlockId.size() + " crop block ids, growth "
                + fmt(config.growthMinutes) + " min unmodified, bonus seed "
                + config.bonusSeedChancePct + " %, max " + config.maxPerChunk + " per chunk, config "
                + getDataDirectory().resolve("config.json"));
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a running tick finish; the flag also stops a tick that starts before
        // cancellation takes hold.
        shuttingDown = true;
        if (keeperTask != null) keeperTask.cancel(false);
        if (sweepTask != null) sweepTask.cancel(false);
    }

    // --- Config --------------------------------------------------------------------------

    private void loadConfig() {
        Path dir = getDataDirectory();
        Path file = dir.resolve("config.json");
        // Starting from defaults means any key missing from the file keeps its default value.
        Config result = Config.defaults();
        try {
            Files.createDirectories(dir);
            // Without a file the defaults pass through the clamps and are written out, which
            // creates config.json.
            if (Files.exists(file)) {
                JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                // A JSON array or number at the top level ends in the catch branch just like a
                // parse error.
                if (!el.isJsonObject()) throw new IllegalStateException("not a JSON object");
                JsonObject root = el.getAsJsonObject();
                // Gson's getAsDouble, getAsInt and getAsBoolean throw on a value of the wrong
                // kind, which also discards the whole read and falls back to defaults.
                if (root.has("growthMinutes")) result.growthMinutes = root.get("growthMinutes").getAsDouble();
                if (root.has("bonusSeedChancePct")) result.bonusSeedChancePct = root.get("bonusSeedChancePct").getAsInt();
                if (root.has("maxPerChunk")) result.maxPerChunk = root.get("maxPerChunk").getAsInt();
                if (root.has("debugCommands")) result.debugCommands = root.get("debugCommands").getAsBoolean();
                if (root.has("debugNoPresenceGate")) result.debugNoPresenceGate = root.get("debugNoPresenceGate").getAsBoolean();
                // An animal entry that isn't an object, or lacks fullGrownScale, keeps its default
                // scale.
                if (root.has("animals") && root.get("animals").isJsonObject()) {
                    JsonObject animals = root.getAsJsonObject("animals");
                    for (String a : ANIMALS) {
                        if (animals.has(a) && animals.get(a).isJsonObject()) {
                            JsonObject o = animals.getAsJsonObject(a);
                            if (o.has("fullGrownScale")) result.animals.get(a).fullGrownScale = o.get("fullGrownScale").getAsDouble();
                        }
                    }
                }
            }
            // Clamps with examples: growthMinutes 0 becomes 0.1, bonusSeedChancePct 150 becomes
            // 100 and -5 becomes 0, maxPerChunk 0 becomes 1, fullGrownScale 5.0 becomes 3.0.
            if (result.growthMinutes < 0.1) result.growthMinutes = 0.1;
            result.bonusSeedChancePct = Math.max(0, Math.min(100, result.bonusSeedChancePct));
            if (result.maxPerChunk < 1) result.maxPerChunk = 1;
            for (AnimalSettings s : result.animals.values()) {
                s.fullGrownScale = Math.max(0.05, Math.min(3.0, s.fullGrownScale));
            }
            // Assigned before writing so writeConfig serialises the clamped values; every
            // successful load rewrites the file, replacing hand formatting and unknown keys.
            config = result;
            writeConfig(file);
        } catch (Exception e) {
            // An unreadable file is left untouched; defaults stay active.
            configBroken = true;
            // configBroken is shown by status and reload; ReloadCommand clears it before calling
            // loadConfig, so it reflects only the latest read.
            config = Config.defaults();
            warn("[FenmenexSeedlings] config.json could not be read (" + e.getMessage()
                    + ") - using defaults, file left untouched: " + file);
        }
    }

    /** Writes the current config with explanatory "_" keys, through a temp file. */
    private void writeConfig(Path file) {
        try {
            // LinkedHashMap keeps each explanatory _key directly before its value in the output.
            LinkedHashMap<String, Object> root = new LinkedHashMap<>();
            root.put("_about", "FenmenexSeedlings " + VERSION
                    + " - animal seed bags that grow into animals on tilled soil. Changes need a server restart (or /gseedlings reload).");
            root.put("_growthMinutes", "Real minutes from planting to fully grown WITHOUT boosts, spread evenly over the 4 growth steps. "
                    + "Water (x2.5), fertilizer (x2) and light (x2) speed it up exactly like wheat, so 48 = wheat speed (19 min on watered soil). "
                    + "Minimum 0.1. Default 48.");
            root.put("growthMinutes", Double.valueOf(config.growthMinutes));
            root.put("_bonusSeedChancePct", "Chance in percent that harvesting a FULLY GROWN animal gives a second seed bag "
                    + "on top of the one it always returns. 0 = never, 100 = always. Default 20.");
            root.put("bonusSeedChancePct", Integer.valueOf(config.bonusSeedChancePct));
            root.put("_maxPerChunk", "Maximum number of seedlings per chunk (32x32 blocks, all heights). "
                    + "Planting beyond it refunds the seed and tells the player. Minimum 1. Default 20.");
            root.put("maxPerChunk", Integer.valueOf(config.maxPerChunk));
            root.put("_debugCommands", "true enables the testing subcommands /gseedlings plant <animal> <x> <y> <z> <world> and "
                    + "unplant <x> <y> <z> <world> for OPs and the console; planted test chunks keep ticking without players. "
                    + "Normal play never needs it. Default false.");
            root.put("debugCommands", Boolean.valueOf(config.debugCommands));
            root.put("_debugNoPresenceGate", "true shows the display animals even when no player is within 64 blocks (headless tests only). "
                    + "Leave false on a real server. Default false.");
            root.put("debugNoPresenceGate", Boolean.valueOf(config.debugNoPresenceGate));
            root.put("_animals", "Per animal: fullGrownScale = size of the fully grown animal, 1.0 = the native animal's size. "
                    + "Freshly planted shows seeds only; the four animal steps show 25/50/75/100 % of it. "
                    + "Allowed 0.05 to 3.0. Defaults: Chicken 0.8, Cow 0.33, Pig 0.7, Sheep 0.6, Goat 0.6, Turkey 0.55, Ram 0.35, Bison 0.35.");
            LinkedHashMap<String, Object> animals = new LinkedHashMap<>();
            for (String a : ANIMALS) {
                LinkedHashMap<String, Object> o = new LinkedHashMap<>();
                o.put("fullGrownScale", Double.valueOf(config.animals.get(a).fullGrownScale));
                animals.put(a, o);
            }
            root.put("animals", animals);
            // Only the temp file is written first, so an error in writeString leaves config.json
            // as it was.
            Path tmp = file.resolveSibling("config.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // A write failure only logs; the in-memory config stays in use.
            warn("[FenmenexSeedlings] config.json could not be written: " + e.getMessage());
        }
    }

    // --- Block ids and growth time -------------------------------------------------------

    /** Resolves all animals x stages against the BlockType asset map. */
    private void resolveStageIds() {
        // Cleared so the map holds exactly the ids found by this pass; at most 8 animals x 5
        // stages = 40 entries.
        stageByBlockId.clear();
        for (String a : ANIMALS) {
            String base = CROP_PREFIX + a + "_Block";
            for (int i = 0; i < STAGE_SUFFIX.length; i++) {
                // Stage 0 uses the plain block name, later stages the starred state key, e.g. Cow
                // stage 2 looks up "*AnimalCrop_Cow_Block_State_Definitions_Stage2".
                String key = i == 0 ? base : "*" + base + STAGE_SUFFIX[i];
                try {
                    int idx = BlockType.getAssetMap().getIndex(key);
                    // A key without an index is skipped, so the keeper, harvest and status never
                    // treat that block as a crop.
                    if (idx >= 0) stageByBlockId.put(idx, new StageInfo(a, i));
                    else warn("[FenmenexSeedlings] block id missing: " + key);
                } catch (Exception e) {
                    warn("[FenmenexSeedlings] block id missing: " + key + " (" + e.getMessage() + ")");
                }
            }
        }
    }

    /**
     * Sets the duration of every growth stage except the last so that growthMinutes are needed
     * without boosts, spread evenly over the four steps.
     */
    private void applyGrowthTime() {
        // Example: the default 48 minutes give 48 x 1800 / 4 = 21600 duration units per stage; min
        // and max below get the same value.
        float perStage = (float) (config.growthMinutes * UNITS_PER_MINUTE / 4.0);

        int touched = 0;
        for (int blockId : stageByBlockId.keySet()) {
            try {
                // The Rangef objects inside the loaded farming data are edited in place, which is
                // why reload can simply call this again with new minutes; a block type that throws
                // is skipped and the rest still change.
                BlockType bt = BlockType.getAssetMap().getAsset(blockId);
                FarmingData farming = bt == null ? null : bt.getFarming();
                if (farming == null || farming.getStages() == null) continue;
                for (FarmingStageData[] chain : farming.getStages().values()) {
                    if (chain == null) continue;
                    // Stops before the last entry of every chain, so that entry keeps its asset
                    // duration.
                    for (int i = 0; i < chain.length - 1; i++) {
                        FarmingStageData st = chain[i];
                        Rangef d = st == null ? null : st.getDuration();
                        if (d == null) continue;
                        d.min = perStage;
                        d.max = perStage;
                        touched++;
                    }
                }
            } catch (Exception ignored) {}
        }
        // touched counts edited durations; zero means no crop block had an editable stage.
        if (touched == 0) warn("[FenmenexSeedlings] growth time could not be applied - the asset default (48 min) stays active");
    }

    // --- Chunk system: note seedling block entities --------------------------------------

    /**
     * Notes added and removed seedling block entities into the per-world event queue; the
     * keeper applies them on the world thread.
     */
    final class CropSystem extends RefSystem<ChunkStore> {

        /**
         * Only block entities carrying both block state info and the plugin's marker reach the add
         * and remove callbacks.
         */
        private final Query<ChunkStore> query = Query.and(
                BlockModule.BlockStateInfo.getComponentType(), markerType);

        @Override
        public Query<ChunkStore> getQuery() {
            return query;
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> cmd) {
            // SPAWN marks a fresh placement; any other add reason is counted as a load and is
            // exempt from the chunk limit.
            note(ref, cmd, true, reason == AddReason.SPAWN);
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> cmd) {
            // The remove reason is ignored: drainEvents drops the seedling and its display for any
            // removal.
            note(ref, cmd, false, false);
        }

        /**
         * Runs inside the ECS callback, so it only reads through the command buffer and queues a
         * CropEvent; byWorld is changed later by drainEvents on the world thread.
         */
        private void note(Ref<ChunkStore> ref, CommandBuffer<ChunkStore> cmd, boolean added, boolean spawn) {
            try {
                // The counters feed the status line; an event lost at any check below is
                // additionally counted as dropped.
                if (added) { if (spawn) evSpawn++; else evLoad++; } else evRemove++;
                BlockModule.BlockStateInfo info = cmd.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
                if (info == null) { evDropped++; return; }
                Vector3i pos = new Vector3i();
                if (!info.fillWorldPos(cmd, pos)) { evDropped++; return; }
                World world = cmd.getExternalData().getWorld();
                if (world == null) { evDropped++; return; }
                int bid = -1;
                try {
                    // The block id is read from the section component that holds this block
                    // entity, at the block entity's index within that section.
                    Ref<ChunkStore> sref = info.getSectionRef();
                    BlockSection sect = sref == null || !sref.isValid() ? null
                            : cmd.getComponent(sref, BlockSection.getComponentType());
                    if (sect != null) bid = sect.get(info.getIndex());
                } catch (Throwable e) { /* unknown -> drainEvents reads the id from the world */ }
                // The queue is created on first use per world name and is never removed from
                // eventsByWorld, so keeperTick finds the same queue again.
                eventsByWorld.computeIfAbsent(world.getName(), k -> new ConcurrentLinkedQueue<>())
                        .add(new CropEvent(world.getName(), pos.x, pos.y, pos.z, bid, added, spawn));
            } catch (Throwable e) { /* must not throw into the ECS system */ }
        }
    }

    /** Remembers who placed a seed bag at a position, for the chunk-limit refund message. */
    public class PlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

        public PlaceSystem() {
            super(PlaceBlockEvent.class);
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            // Only placements by entities that carry a PlayerRef reach handle.
            return PlayerRef.getComponentType();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cmd,
                           @Nonnull PlaceBlockEvent event) {
            try {
                // Cancelled placements and empty hands are ignored; below, only items whose id
                // starts with SEED_PREFIX are recorded.
                if (event.isCancelled() || event.getItemInHand() == null) return;
                String itemId = event.getItemInHand().getItemId();
                if (itemId == null || !itemId.startsWith(SEED_PREFIX)) return;
                PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
                Vector3i target = event.getTargetBlock();
                World world = cmd.getExternalData().getWorld();
                if (player == null || target == null || world == null) return;
                // Same world:x:y:z form that refuse builds, e.g. "overworld:10:65:-3"; any other
                // format here would keep the refund message from finding its placer.
                String key = world.getName() + ":" + target.x + ":" + target.y + ":" + target.z;
                // refuse consumes the entry when it uses it; entries it never needs fall away
                // through the scheduled removal.
                recentPlacers.put(key, player.getUuid());
                // Forget the placer after 10 seconds.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(
                        () -> recentPlacers.remove(key), 10, TimeUnit.SECONDS);
            } catch (Throwable e) { /* must not throw into the ECS system */ }
        }
    }

    // --- Keeper: event queue, chunk limit, display animals -------------------------------

    /** Runs the keeper on the world thread of every world that has pending events or seedlings. */
    private void keeperTick() {
        if (shuttingDown) return;
        try {
            for (World world : Universe.get().getWorlds().values()) {
                // Worlds with neither queued events nor tracked seedlings get no task posted.
                boolean hasEvents = !eventsByWorld.getOrDefault(
                        world.getName(), new ConcurrentLinkedQueue<CropEvent>()).isEmpty();
                Map<Long, Seedling> plots = byWorld.get(world.getName());
                if (!hasEvents && (plots == null || plots.isEmpty())) continue;
                // keep reads block sections and adds and removes entities, so it runs via
                // world.execute on that world's thread; only its first failure overall is logged.
                world.execute(() -> { try { keep(world); } catch (Throwable e) { warnOnce("keep", "[FenmenexSeedlings] keeper: " + e); } });
            }
        } catch (Throwable e) { /* keep the scheduled task alive */ }
    }

    /**
     * Draining first means crops queued since the last tick are already tracked in this pass.
     */
    private void keep(World world) {
        drainEvents(world);
        Map<Long, Seedling> seedlings = byWorld.get(world.getName());
        if (seedlings == null || seedlings.isEmpty()) return;

        Store<EntityStore> entities = world.getEntityStore().getStore();
        ChunkStore chunks = world.getChunkStore();
        List<Vector3d> players = null; // only gathered when a display is missing

        // Iterates a copy because forget removes entries from the live map during the loop.
        for (Seedling s : new ArrayList<>(seedlings.values())) {
            Ref<ChunkStore> section;
            BlockSection sectionComp;
            try {
                section = chunks.getChunkSectionReferenceAtBlock(s.x, s.y, s.z);
                sectionComp = section == null || !section.isValid() ? null
                        : chunks.getStore().getComponent(section, BlockSection.getComponentType());
            } catch (Throwable e) { continue; }
            if (sectionComp == null) continue; // section not in memory
            // Growth shows up here as a different block id, which is how a display learns its
            // stage.
            int blockId = sectionComp.get(s.x, s.y, s.z);

            StageInfo info = stageByBlockId.get(blockId);
            if (info == null) {
                // The crop block is gone.
                forget(world, s, entities);
                continue;
            }

            Ref<EntityStore> npcRef = null;
            if (s.npc != null) {
                try { npcRef = world.getEntityRef(s.npc); } catch (Throwable ignored) {}
                // A UUID that no longer resolves to a valid entity is dropped from byNpc and
                // shownStage reset, so the missing-display branch below spawns a fresh one.
                if (npcRef == null || !npcRef.isValid()) { byNpc.remove(s.npc); s.npc = null; s.shownStage = -1; npcRef = null; }
            }

            float wanted = scaleFor(s.animal, info.stage);
            // Zero only at stage 0, since STAGE_FRACTION[0] is 0 and every scale is at least 0.05
            // after clamping.
            if (wanted <= 0f) {
                // Seed stage: no display animal.
                if (npcRef != null) removeNpc(world, entities, s);
                s.shownStage = info.stage;
                continue;
            }
            // When rescale fails shownStage keeps its old value, so the next tick two seconds
            // later tries again.
            if (npcRef != null) {
                // Display exists - only match its size to the stage.
                if (s.shownStage != info.stage && rescale(entities, npcRef, wanted)) s.shownStage = info.stage;
                continue;
            }

            // --- display missing -------------------------------------------------------
            if (!config.debugNoPresenceGate) {
                if (players == null) players = playerPositions(world, entities);
                // Out of range of every player the seedling stays tracked with no display and is
                // spawned on a later tick once someone comes within KEEP_RANGE.
                if (!anyPlayerNear(players, s.x, s.y, s.z)) continue;
            }
            // A section that isn't ticking also holds the spawn back; the seedling stays tracked.
            if (!sectionTicking(chunks, section)) continue;
            // On null nothing is recorded and the next tick retries; a missing role or model warns
            // only once per animal.
            UUID uuid = spawnDisplay(entities, s, wanted);
            if (uuid != null) {
                s.npc = uuid;
                s.shownStage = info.stage;
                byNpc.put(uuid, s);
            }
        }
    }

    /** Applies the queued block entity events to the seedling list. Runs on the world thread. */
    private void drainEvents(World world) {
        ConcurrentLinkedQueue<CropEvent> queue = eventsByWorld.get(world.getName());
        if (queue == null) return;
        Store<EntityStore> entities = world.getEntityStore().getStore();
        CropEvent e;
        int handled = 0;
        // At most 20000 polls per call, counting the final empty one; the rest stays queued for
        // the next keeper tick.
        while (handled++ < 20000 && (e = queue.poll()) != null) {
            evProcessed++;
            long key = posKey(e.x, e.y, e.z);
            // e.world equals this world's name, since note queues events under the world they came
            // from.
            Map<Long, Seedling> plots = byWorld.computeIfAbsent(e.world, k -> new ConcurrentHashMap<>());
            if (!e.added) {
                // A removal for an untracked position does nothing; that is the case when harvest
                // or refuse already dealt with the block before its removal event arrives.
                Seedling gone = plots.remove(key);
                if (gone != null) removeNpc(world, entities, gone);
                continue;
            }
            // The id seen when the event was noted is used; only an unknown id of -1 is read from
            // the world now.
            int blockId = e.blockId >= 0 ? e.blockId : WorldAccess.getBlock(world, e.x, e.y, e.z);
            StageInfo info = stageByBlockId.get(blockId);
            if (info == null) continue; // not a crop block (anymore)
            // An already tracked position is left as it is, which absorbs repeated add events for
            // the same block.
            if (plots.containsKey(key)) continue;
            // The chunk limit applies to fresh plantings only, not to chunk loads.
            if (e.spawn && countInChunk(plots, e.x, e.z) >= config.maxPerChunk) {
                // Example: with maxPerChunk 20 and 20 tracked plots in the same 32x32 column, the
                // 21st fresh planting there is refused and never tracked.
                refuse(world, entities, e.x, e.y, e.z, blockId, info);
                continue;
            }
            // The display animal is spawned by the keeper, not here.
            plots.put(key, new Seedling(e.world, e.x, e.y, e.z, info.animal));
        }
    }

    /** Breaks an over-limit planting, returns the seed bag and tells the placer. */
    private void refuse(World world, Store<EntityStore> entities, int x, int y, int z, int blockId,
                        StageInfo info) {
        try {
            List<ItemStack> drops = new ArrayList<>();
            // The refund is exactly one seed bag of the refused animal.
            drops.add(new ItemStack(SEED_PREFIX + info.animal, 1));
            // If breaking produces a removal event, drainEvents finds no plot at the position,
            // because the refused crop was never added.
            WorldAccess.breakBlock(world, x, y, z, SETTINGS_NO_DROP_ITEMS);
            spawnDrops(world, entities, x, y, z, drops);
            // Removal consumes the entry. No message goes out when the entry has expired, none was
            // recorded (e.g. a crop set by command), or the placer is not in this world; the seed
            // is dropped in every case.
            UUID placer = recentPlacers.remove(world.getName() + ":" + x + ":" + y + ":" + z);
            if (placer != null) {
                for (PlayerRef p : world.getPlayerRefs()) {
                    if (placer.equals(p.getUuid())) {
                        p.sendMessage(Message.raw(
                                "Too many seedlings in this chunk (max " + config.maxPerChunk + ") - seed returned."));
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            warnOnce("refuse", "[FenmenexSeedlings] chunk-limit refund failed: " + e);
        }
    }

    private int countInChunk(Map<Long, Seedling> plots, int x, int z) {
        // Arithmetic shift gives the chunk column, e.g. x = 31 -> 0, x = 32 -> 1, x = -1 -> -1;
        // every tracked plot in the world is scanned, at any height.
        int ccx = x >> 5, ccz = z >> 5;
        int n = 0;
        for (Seedling s : plots.values()) if ((s.x >> 5) == ccx && (s.z >> 5) == ccz) n++;
        return n;
    }

    private float scaleFor(String animal, int stage) {
        AnimalSettings a = config.animals.get(animal);
        double full = a == null ? 1.0 : a.fullGrownScale;
        // Example: Cow with scale 0.33 at stage 2 gives 0.33 x 0.50 = 0.165; an animal missing
        // from config uses 1.0, and out-of-range stages are clamped to 0..4.
        return (float) (full * STAGE_FRACTION[Math.max(0, Math.min(FINAL_STAGE, stage))]);
    }

    /** Drops the seedling from the list and removes its display animal. */
    private void forget(World world, Seedling s, Store<EntityStore> entities) {
        // Removes by the seedling's own world and key, then its display; a second call finds
        // nothing left to remove.
        Map<Long, Seedling> seedlings = byWorld.get(s.world);
        if (seedlings != null) seedlings.remove(posKey(s.x, s.y, s.z));
        removeNpc(world, entities, s);
    }

    private void removeNpc(World world, Store<EntityStore> entities, Seedling s) {
        if (s.npc == null) return;
        // byNpc is cleared before the entity removal, so a harvest already queued for this UUID no
        // longer finds the seedling.
        byNpc.remove(s.npc);
        try {
            Ref<EntityStore> r = world.getEntityRef(s.npc);
            if (r != null && r.isValid()) entities.removeEntity(r, RemoveReason.REMOVE);
        } catch (Throwable ignored) {}
        // Reset even when removal threw, so the seedling is treated as having no display from now
        // on.
        s.npc = null;
        s.shownStage = -1;
    }

    // --- Presence ------------------------------------------------------------------------

    private List<Vector3d> playerPositions(World world, Store<EntityStore> entities) {
        // Positions are copied into new vectors; a player whose lookup fails is left out, and a
        // failure of the whole list returns what was gathered so far.
        List<Vector3d> out = new ArrayList<>();
        try {
            for (PlayerRef p : world.getPlayerRefs()) {
                try {
                    Ref<EntityStore> ref = p.getReference();
                    if (ref == null || !ref.isValid()) continue;
                    TransformComponent t = entities.getComponent(ref, TransformComponent.getComponentType());
                    if (t != null) out.add(new Vector3d(t.getPosition()));
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static boolean anyPlayerNear(List<Vector3d> positions, int x, int y, int z) {
        // Measured from the block centre against the squared range 4096. Example: player at (10,
        // 64, 10), crop at (60, 64, 10): dx = -50.5, dy = dz = -0.5, sum 2550.75, so near.
        double px = x + 0.5, py = y + 0.5, pz = z + 0.5;
        double r2 = KEEP_RANGE * KEEP_RANGE;
        for (Vector3d t : positions) {
            double dx = t.x - px, dy = t.y - py, dz = t.z - pz;
            if (dx * dx + dy * dy + dz * dz <= r2) return true;
        }
        return false;
    }

    /**
     * Whether the chunk section is ticking (no non-ticking component in its archetype). A missing
     * or invalid section counts as not ticking; a failed check counts as ticking.
     */
    private static boolean sectionTicking(ChunkStore chunks, Ref<ChunkStore> section) {
        try {
            if (section == null || !section.isValid()) return false;
            // A section whose archetype holds the non-ticking component counts as not ticking.
            return !chunks.getStore().getArchetype(section)
                    .contains(ChunkStore.REGISTRY.getNonTickingComponentType());
        } catch (Throwable e) {
            // Failing open keeps an error in the check itself from blocking spawns.
            return true;
        }
    }

    // --- Displays ------------------------------------------------------------------------

    private UUID spawnDisplay(Store<EntityStore> entities, Seedling s, float scale) {
        try {
            NPCPlugin npcPlugin = NPCPlugin.get();
            // Role and model are looked up by name on each spawn; warning topics carry the animal,
            // e.g. "roleCow", so each animal warns once.
            int roleIndex = npcPlugin.getIndex(ROLE_PREFIX + s.animal);
            if (roleIndex < 0) { warnOnce("role" + s.animal, "[FenmenexSeedlings] role missing: " + ROLE_PREFIX + s.animal); return null; }
            ModelAsset modelAsset = ModelAsset.getAssetMap().getAsset(s.animal);
            // The model is built at the stage scale already, so keep can record shownStage right
            // after the spawn without a rescale.
            Model model = modelAsset == null ? null : Model.createScaledModel(modelAsset, scale);
            if (model == null) { warnOnce("model" + s.animal, "[FenmenexSeedlings] model asset missing: " + s.animal); return null; }

            // Yaw derived from the position, so a respawned display faces the same way.
            float yaw = (float) ((s.x * 73856093L ^ s.z * 19349663L ^ s.y * 83492791L) % 360L);
            // Java's % keeps the sign of the dividend, so the yaw lies in -359..359 and is the
            // same for every spawn at this position; the NPC stands at the block's horizontal
            // centre, on the block's own y.
            var spawned = npcPlugin.spawnEntity(entities, roleIndex,
                    new Vector3d(s.x + 0.5, s.y, s.z + 0.5), new Rotation3f(0f, yaw, 0f), model, null);
            if (spawned == null || spawned.first() == null) return null;
            Ref<EntityStore> ref = spawned.first();

            // The display is not saved with the chunk.
            entities.putComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType(),
                    NonSerialized.get());

            // This UUID is what keep stores in Seedling.npc and byNpc, and what harvest and sweep
            // look up later.
            UUIDComponent uc = entities.getComponent(ref, UUIDComponent.getComponentType());
            return uc == null ? null : uc.getUuid();
        } catch (Throwable e) {
            warnOnce("spawn", "[FenmenexSeedlings] spawn failed: " + e);
            return null;
        }
    }

    private boolean rescale(Store<EntityStore> entities, Ref<EntityStore> ref, float scale) {
        try {
            ModelComponent mc = entities.getComponent(ref, ModelComponent.getComponentType());
            // false leaves shownStage unchanged in keep, which retries on the next tick.
            if (mc == null || mc.getModel() == null) return false;
            Model current = mc.getModel();
            ModelAsset asset = ModelAsset.getAssetMap().getAsset(current.getModelAssetId());
            if (asset == null) return false;
            // Keep the random attachments of the current model.
            Map<String, String> attachments = current.getRandomAttachmentIds();
            Model scaled = attachments == null
                    ? Model.createScaledModel(asset, scale)
                    : Model.createScaledModel(asset, scale, attachments);
            // The model component is replaced as a whole rather than edited.
            entities.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(scaled));
            // Update the motion controllers to the new model and bounding box.
            NPCEntity npc = entities.getComponent(ref, NPCEntity.getComponentType());
            Role role = npc == null ? null : npc.getRole();
            if (role != null) {
                role.updateMotionControllers(ref, scaled, scaled.getBoundingBox(), entities);
            }
            return true;
        } catch (Throwable e) {
            warnOnce("rescale", "[FenmenexSeedlings] rescale failed: " + e);
            return false;
        }
    }

    // --- Harvest -------------------------------------------------------------------------

    /**
     * Cancels all damage to display animals in the filter damage group; a hit by a player
     * harvests the seedling on the world thread.
     */
    public class HarvestSystem extends EntityEventSystem<EntityStore, Damage> {

        public HarvestSystem() {
            super(Damage.class);
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            // Matches broadly; the NPC and role-name checks in handle decide what is a display
            // animal.
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getFilterDamageGroup();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> entityStore,
                           @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull Damage damage) {
            try {
                NPCEntity npcComp = archetypeChunk.getComponent(index, NPCEntity.getComponentType());
                if (npcComp == null) return;
                String roleName = npcComp.getRoleName();
                // Displays are identified by role name only, so every NPC whose role starts with
                // ROLE_PREFIX is protected, tracked or not.
                if (roleName == null || !roleName.startsWith(ROLE_PREFIX)) return;

                // Display animals never take damage.
                damage.setCancelled(true);

                Damage.Source source = damage.getSource();
                // Only entity sources whose attacker carries a PlayerRef lead to a harvest; all
                // other damage is just cancelled.
                if (!(source instanceof Damage.EntitySource)) return;
                Ref<EntityStore> attackerRef = ((Damage.EntitySource) source).getRef();
                if (attackerRef == null || !attackerRef.isValid()) return;
                if (entityStore.getComponent(attackerRef, PlayerRef.getComponentType()) == null) return;

                UUIDComponent uc = archetypeChunk.getComponent(index, UUIDComponent.getComponentType());
                if (uc == null) return;
                UUID uuid = uc.getUuid();

                World world = buffer.getExternalData().getWorld();
                if (world == null) return;
                // Deferred via world.execute so the block break and entity changes happen on the
                // world thread, outside this damage callback. Two quick hits queue two harvests;
                // the second finds no byNpc entry and tries to remove an entity that is already
                // gone.
                world.execute(() -> {
                    try { harvest(world, uuid); } catch (Throwable e) { warnOnce("harvest", "[FenmenexSeedlings] harvest failed: " + e); }
                });
            } catch (Throwable e) { /* must not throw into the ECS system */ }
        }
    }

    private void harvest(World world, UUID npcUuid) {
        Store<EntityStore> entities = world.getEntityStore().getStore();
        // byNpc is the only link from the hit entity back to its crop position.
        Seedling s = byNpc.get(npcUuid);
        if (s == null) {
            // Untracked display - just remove it.
            try {
                Ref<EntityStore> r = world.getEntityRef(npcUuid);
                if (r != null && r.isValid()) entities.removeEntity(r, RemoveReason.REMOVE);
            } catch (Throwable ignored) {}
            return;
        }

        // The stage is read again from the block, since it may have changed since the hit.
        int blockId = WorldAccess.getBlock(world, s.x, s.y, s.z);
        StageInfo info = stageByBlockId.get(blockId);
        if (info == null) { forget(world, s, entities); return; }

        BlockType bt = BlockType.getAssetMap().getAsset(blockId);
        List<ItemStack> drops = new ArrayList<>();

        // Drops of the current stage from the block's soft gathering drop list.
        try {
            BlockGathering gathering = bt == null ? null : bt.getGathering();
            SoftBlockDropType soft = gathering == null ? null : gathering.getSoft();
            // Drops come from the soft gathering drop list of this stage's block type, so each
            // stage block can define its own yield.
            List<ItemStack> fromAsset = BlockHarvestUtils.getDrops(bt, 1, null,
                    soft == null ? null : soft.getDropListId());
            if (fromAsset != null) drops.addAll(fromAsset);
        } catch (Throwable e) {
            warnOnce("drops", "[FenmenexSeedlings] drop list failed, seed only: " + e);
        }
        // When the list yields nothing or fails, one seed bag stands in.
        if (drops.isEmpty()) drops.add(new ItemStack(SEED_PREFIX + s.animal, 1));

        // Bonus seed, only when fully grown.
        if (info.stage == FINAL_STAGE
                && ThreadLocalRandom.current().nextInt(100) < config.bonusSeedChancePct) {
            // nextInt(100) returns 0..99, so with the default 20 the draws 0..19 win, a 20 %
            // chance; 0 never and 100 always grants the extra seed.
            drops.add(new ItemStack(SEED_PREFIX + s.animal, 1));
        }

        // Order: the block breaks without its own drops, the computed drops spawn at the block
        // centre, then forget drops the plot and the display; any later removal event finds
        // nothing.
        WorldAccess.breakBlock(world, s.x, s.y, s.z, SETTINGS_NO_DROP_ITEMS);
        spawnDrops(world, entities, s.x, s.y, s.z, drops);
        forget(world, s, entities);
    }

    private void spawnDrops(World world, Store<EntityStore> entities, int x, int y, int z,
                            List<ItemStack> drops) {
        try {
            if (drops == null || drops.isEmpty()) return;
            // Holders for all stacks are generated at the block centre and added together as SPAWN
            // entities.
            Holder<EntityStore>[] holders = ItemComponent.generateItemDrops(entities, drops,
                    new Vector3d(x + 0.5, y + 0.5, z + 0.5), Rotation3f.IDENTITY);
            if (holders != null && holders.length > 0) entities.addEntities(holders, AddReason.SPAWN);
        } catch (Throwable e) {
            warnOnce("spawnDrops", "[FenmenexSeedlings] drops could not be spawned: " + e);
        }
    }

    // --- Sweep: remove stray displays ----------------------------------------------------

    /** Runs the sweep on the world thread of every world with players online. */
    private void sweepTick() {
        if (shuttingDown) return;
        try {
            for (World world : Universe.get().getWorlds().values()) {
                // Worlds without players are skipped.
                if (world.getPlayerRefs().isEmpty()) continue;
                world.execute(() -> { try { sweep(world); } catch (Throwable e) { warnOnce("sweep", "[FenmenexSeedlings] sweep: " + e); } });
            }
        } catch (Throwable e) { /* keep the scheduled task alive */ }
    }

    /** Removes seedling-role NPCs that are not tracked or lack the non-serialized component. */
    private void sweep(World world) {
        Store<EntityStore> entities = world.getEntityStore().getStore();
        List<Ref<EntityStore>> toRemove = new ArrayList<>();
        // Refs are collected first and removed after forEachChunk returns, so the store isn't
        // changed while its chunks are being walked.
        entities.forEachChunk((chunk, cmd) -> {
            int n = chunk.size();
            for (int i = 0; i < n; i++) {
                try {
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    if (npc == null) continue;
                    String roleName = npc.getRoleName();
                    if (roleName == null || !roleName.startsWith(ROLE_PREFIX)) continue;
                    UUIDComponent uc = chunk.getComponent(i, UUIDComponent.getComponentType());
                    // Owned needs both a UUID present in byNpc and the NonSerialized component
                    // that spawnDisplay adds; an NPC with the role that misses either is removed.
                    boolean owned = uc != null && byNpc.containsKey(uc.getUuid())
                            && chunk.getComponent(i, EntityStore.REGISTRY.getNonSerializedComponentType()) != null;
                    if (!owned) {
                        Ref<EntityStore> ref = chunk.getReferenceTo(i);
                        if (ref != null && ref.isValid()) toRemove.add(ref);
                    }
                } catch (Throwable ignored) {}
            }
        });
        for (Ref<EntityStore> ref : toRemove) {
            try { entities.removeEntity(ref, RemoveReason.REMOVE); } catch (Throwable ignored) {}
        }
        if (!toRemove.isEmpty()) log("[FenmenexSeedlings] removed " + toRemove.size() + " stray seedling animal(s) in " + world.getName());
    }

    // --- Commands ------------------------------------------------------------------------

    /** The console is always admin; players need the "*" permission. */
    private boolean isAdmin(CommandContext ctx) {
        try {
            // Any sender that isn't a player, such as the console, passes.
            if (!ctx.isPlayer()) return true;
            UUID uuid = ctx.sender().getUuid();
            // A missing UUID or a failed permission lookup counts as not admin.
            return uuid != null && PermissionsModule.get().hasPermission(uuid, "*");
        } catch (Throwable e) {
            return false;
        }
    }

    public class RootCommand extends AbstractCommand {

        public RootCommand() {
            super("gseedlings", "FenmenexSeedlings: status, reload, plant (debug)");
            // requireNoPermission lets anyone run the commands; reload, plant, unplant and probe
            // check isAdmin themselves, while status stays open.
            requireNoPermission();
            addSubCommand(new StatusCommand());
            addSubCommand(new ReloadCommand());
            addSubCommand(new PlantCommand());
            addSubCommand(new UnplantCommand());
            addSubCommand(new ProbeCommand());
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext ctx) {
            ctx.sendMessage(Message.raw(statusText()));
            // The debug usage is listed only while debugCommands is on.
            ctx.sendMessage(Message.raw("/gseedlings status | reload (OP)"
                    + (config.debugCommands ? " | plant <animal> <x> <y> <z> <world> | unplant <x> <y> <z> <world> (OP, debug)" : "")));
            return CompletableFuture.completedFuture(null);
        }
    }

    public class StatusCommand extends AbstractCommand {
        public StatusCommand() {
            super("status", "Tracked seedlings and settings");
            requireNoPermission();
        }
        @Override
        protected CompletableFuture<Void> execute(CommandContext ctx) {
            ctx.sendMessage(Message.raw(statusText()));
            return CompletableFuture.completedFuture(null);
        }
    }

    public class ReloadCommand extends AbstractCommand {
        public ReloadCommand() {
            super("reload", "(OP) Re-read config.json and apply growth time and sizes");
            requireNoPermission();
        }
        @Override
        protected CompletableFuture<Void> execute(CommandContext ctx) {
            if (!isAdmin(ctx)) { ctx.sendMessage(Message.raw("OP only.")); return CompletableFuture.completedFuture(null); }
            // Cleared first so the flag shows only the result of this read.
            configBroken = false;
            loadConfig();
            applyGrowthTime();
            // Setting shownStage to -1 makes every living display differ from its stage, so the
            // next keeper pass rebuilds it at the new scale.
            for (Map<Long, Seedling> ws : byWorld.values())
                for (Seedling s : ws.values()) s.shownStage = -1; // the keeper rescales live animals
            ctx.sendMessage(Message.raw("Config reloaded: growth " + fmt(config.growthMinutes)
                    + " min, bonus seed " + config.bonusSeedChancePct + " %, max " + config.maxPerChunk + "/chunk"
                    + (configBroken ? " - config.json unreadable, defaults active" : "")));
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Places a seedling block on freshly tilled soil and pins its chunk ticking. */
    public class PlantCommand extends AbstractCommand {
        private final RequiredArg<String> animalArg = withRequiredArg("animal", "Chicken, Cow, Pig, Sheep, Goat, Turkey, Ram or Bison", ArgTypes.STRING);
        private final RequiredArg<Integer> xArg = withRequiredArg("x", "block x", ArgTypes.INTEGER);
        private final RequiredArg<Integer> yArg = withRequiredArg("y", "block y (the cell above the soil)", ArgTypes.INTEGER);
        private final RequiredArg<Integer> zArg = withRequiredArg("z", "block z", ArgTypes.INTEGER);
        private final RequiredArg<String> worldArg = withRequiredArg("world", "world name", ArgTypes.STRING);

        public PlantCommand() {
            super("plant", "(OP, debug) Place a seedling block: plant <animal> <x> <y> <z> <world>");
            requireNoPermission();
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext ctx) {
            if (!config.debugCommands) { ctx.sendMessage(Message.raw("Disabled - set debugCommands=true in config.json.")); return CompletableFuture.completedFuture(null); }
            if (!isAdmin(ctx)) { ctx.sendMessage(Message.raw("OP only.")); return CompletableFuture.completedFuture(null); }
            String typed = animalArg.get(ctx);
            String animal = null;
            // Case-insensitive, e.g. "cow" becomes Cow, so the block name uses the listed
            // spelling.
            for (String a : ANIMALS) if (a.equalsIgnoreCase(typed)) animal = a;
            if (animal == null) { ctx.sendMessage(Message.raw("Unknown animal.")); return CompletableFuture.completedFuture(null); }
            World world = null;
            try { world = Universe.get().getWorlds().get(worldArg.get(ctx)); } catch (Throwable ignored) {}
            if (world == null) { ctx.sendMessage(Message.raw("Unknown world.")); return CompletableFuture.completedFuture(null); }
            int x = xArg.get(ctx), y = yArg.get(ctx), z = zArg.get(ctx);
            String name = animal;
            World w = world;
            // Load the chunk first, then work on the world thread.
            WorldAccess.getChunkRefAsync(w, ChunkUtil.indexChunkFromBlock(x, z)).whenComplete((ref, error) -> w.execute(() -> {
                try {
                    if (ref == null) { ctx.sendMessage(Message.raw("Chunk could not be loaded" + (error != null ? ": " + error : "") + ".")); return; }
                    // Keep the chunk loaded, active and ticking.
                    try {
                        WorldChunk chunk = WorldAccess.worldChunk(w, ref);
                        if (chunk != null) { chunk.addKeepLoaded(); chunk.resetKeepAlive(); chunk.resetActiveTimer(); }
                        WorldAccess.setTicking(w, ref, true);
                    } catch (Throwable e) { ctx.sendMessage(Message.raw("keep-loaded failed: " + e)); }
                    // The soil goes one block below y, so y is the cell the crop occupies; only
                    // the crop placement decides the reply.
                    WorldAccess.setBlock(w, x, y - 1, z, "Soil_Dirt_Tilled");
                    ctx.sendMessage(Message.raw(WorldAccess.setBlock(w, x, y, z, CROP_PREFIX + name + "_Block")
                            ? "Planted " + name + " at " + x + " " + y + " " + z + " in " + w.getName()+ " (chunk pinned ticking)" : "Could not set the block."));
                } catch (Throwable e) {
                    ctx.sendMessage(Message.raw("plant failed: " + e));
                }
            }));
            // Returns at once; the outcome is messaged later from the world thread.
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Reports block, stage, ticking state, block entity and tracking of a position. */
    public class ProbeCommand extends AbstractCommand {
        private final RequiredArg<Integer> xArg = withRequiredArg("x", "block x", ArgTypes.INTEGER);
        private final RequiredArg<Integer> yArg = withRequiredArg("y", "block y", ArgTypes.INTEGER);
        private final RequiredArg<Integer> zArg = withRequiredArg("z", "block z", ArgTypes.INTEGER);
        private final RequiredArg<String> worldArg = withRequiredArg("world", "world name", ArgTypes.STRING);

        public ProbeCommand() {
            super("probe", "(OP) Inspect a position: probe <x> <y> <z> <world>");
            requireNoPermission();
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext ctx) {
            // Gated only by isAdmin, not by debugCommands.
            if (!isAdmin(ctx)) { ctx.sendMessage(Message.raw("OP only.")); return CompletableFuture.completedFuture(null); }
            World w = null;
            try { w = Universe.get().getWorlds().get(worldArg.get(ctx)); } catch (Throwable ignored) {}
            if (w == null) { ctx.sendMessage(Message.raw("Unknown world.")); return CompletableFuture.completedFuture(null); }
            int x = xArg.get(ctx), y = yArg.get(ctx), z = zArg.get(ctx);
            World world = w;
            // probeText reads chunk and entity state, so it runs on the world thread.
            world.execute(() -> ctx.sendMessage(Message.raw(probeText(world, x, y, z))));
            return CompletableFuture.completedFuture(null);
        }
    }

    public class UnplantCommand extends AbstractCommand {
        private final RequiredArg<Integer> xArg = withRequiredArg("x", "block x", ArgTypes.INTEGER);
        private final RequiredArg<Integer> yArg = withRequiredArg("y", "block y", ArgTypes.INTEGER);
        private final RequiredArg<Integer> zArg = withRequiredArg("z", "block z", ArgTypes.INTEGER);
        private final RequiredArg<String> worldArg = withRequiredArg("world", "world name", ArgTypes.STRING);

        public UnplantCommand() {
            super("unplant", "(OP, debug) Break the block at a position: unplant <x> <y> <z> <world>");
            requireNoPermission();
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext ctx) {
            if (!config.debugCommands) { ctx.sendMessage(Message.raw("Disabled - set debugCommands=true in config.json.")); return CompletableFuture.completedFuture(null); }
            if (!isAdmin(ctx)) { ctx.sendMessage(Message.raw("OP only.")); return CompletableFuture.completedFuture(null); }
            World world = null;
            try { world = Universe.get().getWorlds().get(worldArg.get(ctx)); } catch (Throwable ignored) {}
            if (world == null) { ctx.sendMessage(Message.raw("Unknown world.")); return CompletableFuture.completedFuture(null); }
            int x = xArg.get(ctx), y = yArg.get(ctx), z = zArg.get(ctx);
            World w = world;
            // Break the block on the world thread.
            world.execute(() -> {
                try {
                    // Read before breaking so the message can name the id that was there.
                    int before = WorldAccess.getBlock(w, x, y, z);
                    // Passes 0 instead of SETTINGS_NO_DROP_ITEMS, unlike refuse and harvest.
                    ctx.sendMessage(Message.raw((WorldAccess.breakBlock(w, x, y, z, 0) ? "Removed block " : "Could not remove block ")
                            + before + " at " + x + " " + y + " " + z + " in " + w.getName()));
                } catch (Throwable e) {
                    ctx.sendMessage(Message.raw("unplant failed: " + e));
                }
            });
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Status line for the status command. */
    private String statusText() {
        // readyForStage counts displays whose shownStage matches the stage read now from the
        // block.
        int total = 0, display = 0, readyForStage = 0;
        int[] perStage = new int[STAGE_SUFFIX.length];
        StringBuilder perWorld = new StringBuilder();
        for (Map.Entry<String, Map<Long, Seedling>> e : byWorld.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            total += e.getValue().size();
            World world = null;
            try { world = Universe.get().getWorlds().get(e.getKey()); } catch (Throwable ignored) {}
            for (Seedling s : e.getValue().values()) {
                if (s.npc != null) display++;
                if (world != null) {
                    // A position whose block is no longer a crop is left out of the stage counts
                    // but stays in total until the keeper forgets it.
                    StageInfo info = stageByBlockId.get(WorldAccess.getBlock(world, s.x, s.y, s.z));
                    if (info != null) {
                        perStage[info.stage]++;
                        if (s.npc != null && s.shownStage == info.stage) readyForStage++;
                    }
                }
            }
            if (perWorld.length() > 0) perWorld.append(", ");
            perWorld.append(e.getKey()).append(": ").append(e.getValue().size());
        }
        return "FenmenexSeedlings " + VERSION + " - " + total + " seedling(s) tracked"
                + (perWorld.length() > 0 ? " (" + perWorld + ")" : "")
                + ", " + display + " animal(s) shown (" + readyForStage + " at current size); "
                + "stages seed/1/2/3/grown = " + perStage[0] + "/" + perStage[1] + "/" + perStage[2] + "/" + perStage[3] + "/" + perStage[4]
                + "; growth " + fmt(config.growthMinutes) + " min, bonus seed " + config.bonusSeedChancePct
                + " %, max " + config.maxPerChunk + "/chunk; "
                + "block reports placed/loaded/removed/dropped = "
                + evSpawn + "/" + evLoad + "/" + evRemove + "/" + evDropped + ", processed " + evProcessed
                + (configBroken ? " [config.json unreadable - defaults]" : "");
    }

    private String probeText(World world, int x, int y, int z) {
        StringBuilder b = new StringBuilder("probe " + x + " " + y + " " + z + " in " + world.getName() + ": ");
        try {
            ChunkStore chunks = world.getChunkStore();
            Ref<ChunkStore> section = chunks.getChunkSectionReferenceAtBlock(x, y, z);
            // Returns early when the section isn't loaded, before any block read.
            if (section == null || !section.isValid()) return b.append("section not in memory").toString();
            int bid = WorldAccess.getBlock(world, x, y, z);
            BlockType bt = BlockType.getAssetMap().getAsset(bid);
            b.append("block ").append(bid).append(" ").append(bt == null ? "?" : bt.getId());
            StageInfo info = stageByBlockId.get(bid);
            b.append(info == null ? " (not a seedling)" : " (" + info.animal + " stage " + info.stage + ")");
            b.append(", ticking ").append(sectionTicking(chunks, section));
            b.append(", blockEntity in type ").append(bt != null && bt.getBlockEntity() != null);
            Ref<ChunkStore> be = WorldAccess.getBlockEntity(world, x, y, z);
            b.append(", blockEntity in world ").append(be != null && be.isValid());
            if (be != null && be.isValid()) {
                b.append(", marker ").append(chunks.getStore().getComponent(be, markerType) != null);
                b.append(", farming ").append(chunks.getStore().getComponent(be, FarmingBlock.getComponentType()) != null);
            }
            // An empty default map avoids a null check for worlds without seedlings.
            Seedling seedling = byWorld.getOrDefault(world.getName(), new ConcurrentHashMap<>())
                    .get(posKey(x, y, z));
            b.append(", tracked ").append(seedling != null);
            if (seedling != null) {
                boolean alive = false;
                try {
                    Ref<EntityStore> r = seedling.npc == null ? null : world.getEntityRef(seedling.npc);
                    alive = r != null && r.isValid();
                } catch (Throwable ignored) {}
                // "none" means no UUID is stored; "lost" means the stored UUID no longer resolves
                // to a valid entity.
                b.append(" (animal ").append(seedling.npc == null ? "none" : (alive ? "alive" : "lost"))
                        .append(", shown stage ").append(seedling.shownStage).append(")");
            }
        } catch (Throwable e) {
            b.append(" error ").append(e);
        }
        return b.toString();
    }

    // --- Helpers -------------------------------------------------------------------------

    /** Packs a block position into one long: x 26 bits, y 12 bits, z 26 bits. */
    private static long posKey(int x, int y, int z) {
        // Example: posKey(1, 2, 3) = 1<<38 | 2<<26 | 3. Negative values keep their low bits, e.g.
        // x = -1 becomes 0x3FFFFFF, so two positions share a key only when all three coordinates
        // agree in those low bits.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | ((long) (z & 0x3FFFFFF));
    }

    private static String fmt(double v) {
        // Whole values print without decimals, e.g. 48.0 -> "48"; others round to one decimal,
        // e.g. 19.25 -> round(192.5) / 10 = 19.3.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 10.0) / 10.0);
    }

    /**
     * Logging errors are swallowed so a failing logger can't break a tick, system callback or
     * command.
     */
    void log(String s) { try { getLogger().atInfo().log(s); } catch (Throwable ignored) {} }
    void warn(String s) { try { getLogger().atWarning().log(s); } catch (Throwable ignored) {} }

    /** At most one warning per topic. */
    void warnOnce(String topic, String s) {
        // putIfAbsent returns null only for the first call with a topic, so only that call logs;
        // later ones are silent until restart.
        if (warnedOnce.putIfAbsent(topic, Boolean.TRUE) == null) warn(s);
    }
}
