// Stand-in for the game server, not the real server: its scheduler, and a short main that starts the
// world "default" with the stand-in's content (for the game's assets and the plug-in's asset pack),
// loads the plug-in from manifest.json and lets a person act in the world from the console until
// "stop". The console's verbs are in the README.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.builtin.adventure.farming.states.FarmingBlock;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Rangef;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.SoftBlockDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingData;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.farming.FarmingStageData;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.interaction.BlockHarvestUtils;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });

    private static final String[] ANIMALS = {"Chicken", "Cow", "Pig", "Sheep", "Goat", "Turkey", "Ram", "Bison"};
    /** The block that an item places, where it is not the block of the item's own id. */
    private static final Map<String, String> PLACES = new ConcurrentHashMap<>();
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public UUID getUuid() {
            return null;
        }

        @Override
        public void sendMessage(Message message) {
            System.out.println("[to console] " + message.text());
        }
    };

    private HytaleServer() {
    }

    /** args[0]: the server folder (default "server"); the plug-in's data folder lies under it. */
    public static void main(String[] args) throws Exception {
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return "[" + record.getLevel() + "] " + formatMessage(record) + System.lineSeparator();
                }
            });
        }
        World world = new World("default");
        Universe.get().getWorlds().put(world.getName(), world);
        JavaPlugin plugin = PluginManager.setup(Path.of(args.length > 0 ? args[0] : "server"));
        loadAssets();
        PluginManager.start(plugin);
        System.out.println("Server started with the world default. Type a verb, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                console(world, line.trim());
            } catch (Exception e) {
                System.out.println("Error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        PluginManager.shutdown(plugin);
        world.shutdown();
        System.out.println("Server stopped.");
        System.exit(0);
    }

    /** Loaded after the plug-ins' setup, so the crop block entity gets the components they registered. */
    private static void loadAssets() {
        BlockType.getAssetMap().register("Empty", new BlockType("Empty", null, null, null));
        BlockType.getAssetMap().register("Soil_Dirt_Tilled", new BlockType("Soil_Dirt_Tilled", null, null, null));
        List<ComponentType<ChunkStore, ?>> cropEntity = Stream.<ComponentType<ChunkStore, ?>>of(
                FarmingBlock.getComponentType(), ChunkStore.REGISTRY.getComponentType("FenmenexSeedlingCrop"))
                .filter(Objects::nonNull).toList();
        for (String animal : ANIMALS) {
            String base = "AnimalCrop_" + animal + "_Block";
            String seed = "AnimalSeed_" + animal;
            String[] stages = {base, "*" + base + "_State_Definitions_Stage1", "*" + base + "_State_Definitions_Stage2",
                    "*" + base + "_State_Definitions_Stage3", "*" + base + "_State_Definitions_StageFinal"};
            FarmingStageData[] chain = new FarmingStageData[stages.length];
            for (int i = 0; i < stages.length; i++) {
                // 48 minutes in all, 1800 units a minute, over the four growing stages.
                chain[i] = new FarmingStageData(stages[i], i < stages.length - 1 ? new Rangef(21600f, 21600f) : null);
            }
            FarmingData farming = new FarmingData(Map.of("Default", chain));
            BlockHarvestUtils.DROP_LISTS.put(base, List.of(new ItemStack(seed, 1)));
            BlockHarvestUtils.DROP_LISTS.put(base + "_Grown", List.of(new ItemStack(seed, 1), new ItemStack("Produce_" + animal, 1)));
            for (int i = 0; i < stages.length; i++) {
                String drops = i < stages.length - 1 ? base : base + "_Grown";
                BlockType.getAssetMap().register(stages[i], new BlockType(stages[i], farming,
                        new BlockGathering(new SoftBlockDropType(drops)), cropEntity));
            }
            PLACES.put(seed, base);
            ModelAsset.getAssetMap().register(animal, new ModelAsset(animal, new Box(new Vector3d(-0.5, 0, -0.5), new Vector3d(0.5, 1, 0.5))));
            NPCPlugin.get().registerRole("FenmenexSeedling_" + animal, animal);
        }
    }

    private static void console(World world, String line) throws Exception {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            CommandRegistry.get().dispatch(CONSOLE, line.substring(1));
        } else if (w[0].equals("as")) {
            CommandRegistry.get().dispatch(player(world, w[1]), line.substring(line.indexOf('/') + 1));
        } else if (w[0].equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
        } else {
            CompletableFuture.runAsync(() -> act(world, w), world::execute).join();
        }
    }

    private static PlayerRef player(World world, String name) {
        return Objects.requireNonNull(world.getPlayer(name), () -> "no player " + name);
    }

    /** The verbs that act in the world, on its world thread. */
    private static void act(World world, String[] w) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        switch (w[0]) {
            case "join" -> {
                PlayerRef player = world.join(w[1], new Vector3d(num(w[2]), num(w[3]), num(w[4])));
                PermissionsModule.get().setPermissions(player.getUuid(),
                        w.length > 5 && w[5].equals("op") ? Set.of("*") : Set.of());
                System.out.println(w[1] + " is at " + w[2] + " " + w[3] + " " + w[4] + (w.length > 5 ? " (" + w[5] + ")" : ""));
            }
            case "leave" -> {
                world.leave(player(world, w[1]));
                System.out.println(w[1] + " left");
            }
            case "place" -> {
                Vector3i at = new Vector3i((int) num(w[3]), (int) num(w[4]), (int) num(w[5]));
                PlaceBlockEvent event = new PlaceBlockEvent(new ItemStack(w[2], 1), at);
                store.invoke(player(world, w[1]).getReference(), event, null);
                String block = PLACES.getOrDefault(w[2], w[2]);
                boolean placed = !event.isCancelled() && world.getChunk(ChunkUtil.indexChunkFromBlock(at.x, at.z))
                        .setBlock(at.x, at.y, at.z, BlockType.getAssetMap().getIndex(block));
                System.out.println(placed ? w[1] + " placed " + block : "Nothing placed");
            }
            case "hit" -> {
                Ref<EntityStore> target = store.getRefs().stream()
                        .filter(r -> store.getComponent(r, NPCEntity.getComponentType()) != null && blockOf(store, r)
                                .equals(new Vector3i((int) num(w[2]), (int) num(w[3]), (int) num(w[4]))))
                        .findFirst().orElse(null);
                if (target == null) {
                    System.out.println("No NPC stands there");
                    return;
                }
                Damage damage = new Damage(w[1].equals("world") ? new Damage.Source() { }
                        : new Damage.EntitySource(player(world, w[1]).getReference()));
                store.invoke(target, damage, DamageModule.get().getFilterDamageGroup());
                if (!damage.isCancelled()) store.removeEntity(target, RemoveReason.REMOVE);
                System.out.println(damage.isCancelled() ? "The hit was cancelled" : "The NPC died");
            }
            case "spawn" -> {
                int role = NPCPlugin.get().getIndex(w[1]);
                if (role < 0) {
                    System.out.println("Unknown role " + w[1]);
                    return;
                }
                ModelAsset model = ModelAsset.getAssetMap().getAsset(NPCPlugin.get().getModelAssetId(role));
                NPCPlugin.get().spawnEntity(store, role, new Vector3d(num(w[2]) + 0.5, num(w[3]), num(w[4]) + 0.5),
                        Rotation3f.IDENTITY, Model.createScaledModel(model, 1f), null);
                System.out.println("Spawned " + w[1]);
            }
            case "unload" -> System.out.println(world.unloadChunk(ChunkUtil.indexChunkFromBlock((int) num(w[1]), (int) num(w[2])))
                    ? "Unloaded the column" : "Not unloaded: the column is not loaded, or kept loaded");
            case "look" -> look(world, (int) num(w[1]), (int) num(w[2]), (int) num(w[3]));
            default -> System.out.println("Unknown verb " + w[0]
                    + "; verbs: /<command>, as, join, leave, place, hit, spawn, unload, look, wait, stop");
        }
    }

    /** The block, and the NPCs and dropped items within 3 blocks of it. */
    private static void look(World world, int x, int y, int z) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        int blockId = world.getChunk(ChunkUtil.indexChunkFromBlock(x, z)).getBlock(x, y, z);
        StringBuilder out = new StringBuilder("block " + x + " " + y + " " + z + ": "
                + BlockType.getAssetMap().getAsset(blockId).getId());
        for (Ref<EntityStore> ref : store.getRefs()) {
            Vector3d pos = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
            if (pos.distance(x + 0.5, y + 0.5, z + 0.5) > 3) continue;
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            ItemComponent item = store.getComponent(ref, ItemComponent.getComponentType());
            if (npc != null) {
                out.append(" | npc ").append(npc.getRoleName()).append(" scale ")
                        .append(store.getComponent(ref, ModelComponent.getComponentType()).getModel().getScale());
            } else if (item != null) {
                out.append(" | item ").append(item.getItemStack().getItemId()).append(" x")
                        .append(item.getItemStack().getQuantity());
            }
        }
        System.out.println(out);
    }

    private static Vector3i blockOf(Store<EntityStore> store, Ref<EntityStore> ref) {
        Vector3d pos = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
        return new Vector3i((int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
    }

    private static double num(String word) {
        return Double.parseDouble(word);
    }
}
