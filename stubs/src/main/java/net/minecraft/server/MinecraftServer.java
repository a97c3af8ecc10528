// Stand-in for the host's MinecraftServer: a world folder, its dimensions (the vanilla three plus the datapack
// dimensions the mod ships), its players, commands and ticks, with Fabric's lifecycle and tick events.
package net.minecraft.server;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList();
    private final Commands commands = new Commands(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /**
     * Fixed and never saved, where the game keeps the world spawn in its level data.
     */
    private LevelData.RespawnData respawn = new LevelData.RespawnData(Level.OVERWORLD, new BlockPos(0, Level.SURFACE + 1, 0), 0, 0);
    private boolean running;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        // Only dimension files reachable as plain files count, so from a jar or on an IO error
        // none are added, though the game reads dimensions from any datapack, jars included.
        for (Identifier id : datapackDimensions()) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            levels.put(key, new ServerLevel(this, key));
        }
    }

    /** The dimensions under data/NAMESPACE/dimension/ on the classpath. */
    private static List<Identifier> datapackDimensions() {
        try {
            var url = MinecraftServer.class.getResource("/data");
            if (url == null || !url.getProtocol().equals("file")) return List.of();
            Path data = Path.of(URI.create(url.toString()));
            try (Stream<Path> files = Files.walk(data)) {
                return files.filter(p -> p.getParent().getFileName().toString().equals("dimension") && p.toString().endsWith(".json"))
                        .map(p -> Identifier.fromNamespaceAndPath(data.relativize(p).getName(0).toString(),
                                p.getFileName().toString().replace(".json", "")))
                        .toList();
            }
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Starts the server: loads the world file, then SERVER_STARTING and SERVER_STARTED. */
    public void start() {
        try {
            Files.createDirectories(worldDir);
            Path file = worldDir.resolve(SAVE);
            saved = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (settings != null) {
            saved.addProperty("levelName", settings.levelName());
            saved.addProperty("gameType", settings.gameType().name());
            if (fixedBiome != null) saved.addProperty("fixedBiome", fixedBiome);
        }
        if (saved.has("fixedBiome")) {
            String biome = saved.get("fixedBiome").getAsString();
            overworld().biomes = (x, z) -> biome;
        }
        loadLevels();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        flush();
    }

    /** One server tick: queued tasks, each dimension, then END_SERVER_TICK. */
    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        runTasks();
        for (ServerLevel level : List.copyOf(levels.values())) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        flush();
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void flush() {
        for (ServerLevel level : levels.values()) level.flushChanges();
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        // The world file is written only here; the game also saves on its autosave interval.
        save();
        running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    // --- The world file: blocks, entities and players, kept as the game would save them. ---

    private static final String SAVE = "standin_world.json";
    private static final Gson GSON = new GsonBuilder().create();
    private JsonObject saved = new JsonObject();

    private net.minecraft.world.level.LevelSettings settings;
    private String fixedBiome;

    /** A new world's settings, before it starts. */
    public void configure(net.minecraft.world.level.LevelSettings settings, String fixedBiome) {
        this.settings = settings;
        this.fixedBiome = fixedBiome;
    }

    public net.minecraft.world.level.GameType gameType() {
        return saved.has("gameType") ? net.minecraft.world.level.GameType.valueOf(saved.get("gameType").getAsString())
                : net.minecraft.world.level.GameType.SURVIVAL;
    }

    private void loadLevels() {
        JsonObject all = saved.has("levels") ? saved.getAsJsonObject("levels") : new JsonObject();
        for (ServerLevel level : levels.values()) {
            level.contents().gameTime = saved.has("gameTime") ? saved.get("gameTime").getAsLong() : 0;
            JsonObject data = all.getAsJsonObject(level.dimension().identifier().toString());
            if (data == null) continue;
            for (Map.Entry<String, JsonElement> b : data.getAsJsonObject("blocks").entrySet()) {
                String[] xyz = b.getKey().split(" ");
                BlockState state = Commands.parseState(b.getValue().getAsString());
                level.contents().putBlock(new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])), state);
            }
            for (JsonElement e : data.getAsJsonArray("entities")) {
                JsonObject o = e.getAsJsonObject();
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(o.get("type").getAsString()));
                Entity entity = type == null ? null : type.create(level, EntitySpawnReason.LOAD);
                if (entity == null) continue;
                entity.setUUID(UUID.fromString(o.get("uuid").getAsString()));
                readPlace(entity, o);
                entity.load(GSON.fromJson(o.get("data"), Map.class));
                level.entities().add(entity);
            }
        }
    }

    private void save() {
        JsonObject all = new JsonObject();
        for (ServerLevel level : levels.values()) {
            JsonObject blocks = new JsonObject();
            level.contents().forEachBlock((p, state) -> blocks.addProperty(p.getX() + " " + p.getY() + " " + p.getZ(), state.toString()));
            JsonArray entities = new JsonArray();
            for (Entity e : level.entities()) {
                if (e instanceof Player || e.isRemoved()) continue;
                JsonObject o = place(e);
                o.addProperty("type", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())));
                o.addProperty("uuid", e.getStringUUID());
                o.add("data", GSON.toJsonTree(e.save()));
                entities.add(o);
            }
            JsonObject data = new JsonObject();
            data.add("blocks", blocks);
            data.add("entities", entities);
            all.add(level.dimension().identifier().toString(), data);
        }
        JsonObject playerData = saved.has("players") ? saved.getAsJsonObject("players") : new JsonObject();
        for (ServerPlayer p : players.getPlayers()) {
            JsonObject o = place(p);
            o.addProperty("dimension", p.level().dimension().identifier().toString());
            JsonObject attached = new JsonObject();
            p.attachments().forEach((type, value) -> {
                if (type.persistent()) attached.add(type.identifier().toString(), GSON.toJsonTree(value));
            });
            o.add("attachments", attached);
            JsonObject inventory = new JsonObject();
            // Counts are keyed by item id, so two stacks of one item keep only the later count,
            // where the game saves each slot.
            for (ItemStack stack : p.getInventory().items) {
                inventory.addProperty(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())), stack.getCount());
            }
            o.add("inventory", inventory);
            playerData.add(p.getStringUUID(), o);
        }
        JsonObject previous = saved;
        saved = new JsonObject();
        for (String key : List.of("levelName", "gameType", "fixedBiome")) {
            if (previous.has(key)) saved.add(key, previous.get(key));
        }
        saved.addProperty("gameTime", overworld().getGameTime());
        saved.add("levels", all);
        saved.add("players", playerData);
        try {
            Files.writeString(worldDir.resolve(SAVE), GSON.toJson(saved));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject place(Entity e) {
        JsonObject o = new JsonObject();
        o.add("pos", GSON.toJsonTree(new double[] {e.getX(), e.getY(), e.getZ()}));
        o.add("rot", GSON.toJsonTree(new float[] {e.getYRot(), e.getXRot()}));
        return o;
    }

    private static void readPlace(Entity e, JsonObject o) {
        JsonArray pos = o.getAsJsonArray("pos");
        JsonArray rot = o.getAsJsonArray("rot");
        e.snapTo(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble(), rot.get(0).getAsFloat(), rot.get(1).getAsFloat());
    }

    /** The player joins: where they left, with what they had, or at the world spawn the first time. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ServerPlayer placeNewPlayer(String name, UUID id) {
        JsonObject players = saved.has("players") ? saved.getAsJsonObject("players") : new JsonObject();
        JsonObject o = players.getAsJsonObject(id.toString());
        ServerLevel level = overworld();
        if (o != null) {
            ServerLevel savedLevel = getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(o.get("dimension").getAsString())));
            if (savedLevel != null) level = savedLevel;
        }
        ServerPlayer player = new ServerPlayer(this, level, name);
        player.setUUID(id);
        if (o != null) {
            readPlace(player, o);
            for (Map.Entry<String, JsonElement> a : o.getAsJsonObject("attachments").entrySet()) {
                AttachmentType type = AttachmentRegistry.TYPES.get(Identifier.parse(a.getKey()));
                JsonElement v = a.getValue();
                // Values come back as Boolean, Gson's lazily parsed Number or String, not through
                // the attachment's codec as in Fabric.
                if (type != null) player.setAttached(type, v.getAsJsonPrimitive().isBoolean() ? v.getAsBoolean()
                        : v.getAsJsonPrimitive().isNumber() ? v.getAsNumber() : v.getAsString());
            }
            for (Map.Entry<String, JsonElement> i : o.getAsJsonObject("inventory").entrySet()) {
                player.getInventory().items.add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(i.getKey())), i.getValue().getAsInt()));
            }
        } else {
            BlockPos spawn = respawn.pos();
            player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, respawn.yaw(), respawn.pitch());
        }
        level.addFreshEntity(player);
        this.players.getPlayers().add(player);
        return player;
    }

    public <V> java.util.concurrent.CompletableFuture<V> submit(java.util.function.Supplier<V> task) {
        java.util.concurrent.CompletableFuture<V> done = new java.util.concurrent.CompletableFuture<>();
        execute(() -> {
            try {
                // Only runtime exceptions complete the future; any other throwable leaves it
                // pending, where the game's submit completes it exceptionally.
                done.complete(task.get());
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    /** Tasks run at the start of the next server tick, as on the real server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return players;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawn;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, false);
    }

    public Commands getCommands() {
        return commands;
    }
}
