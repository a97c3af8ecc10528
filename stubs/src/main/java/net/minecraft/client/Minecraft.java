// Stand-in for the host's Minecraft client: options, the open screen, the world open in singleplayer (its
// integrated server, client level and local player), tasks run on the client thread and its ticks.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.Util;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    public final net.minecraft.client.renderer.LevelExtractor levelExtractor = new net.minecraft.client.renderer.LevelExtractor();
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    public net.minecraft.world.phys.HitResult hitResult;
    private final TextureManager textures = new TextureManager();
    private final ClientPacketListener connection = new ClientPacketListener();
    private CommandDispatcher<FabricClientCommandSource> commands;
    private GuiGraphicsExtractor hudFrame;
    private final SoundManager sounds = new SoundManager();
    private final MusicManager music = new MusicManager();
    private boolean running = true;
    /** The last frame drawn, and where the mouse was. */
    private GuiGraphicsExtractor frame;
    public double mouseX = -1;
    public double mouseY = -1;
    public LocalPlayer player;
    public ClientLevel level;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread thread = Thread.currentThread();
    private IntegratedServer server;
    private ServerPlayer serverPlayer;
    private int teleportsSeen;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Fixed at 427 by 240; the game derives both from the window size and GUI scale.
     */
    public int guiWidth() {
        return 427;
    }

    public int guiHeight() {
        return 240;
    }

    /** Runs the task on the client thread: now if already there, else at the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    public TextureManager getTextureManager() {
        return textures;
    }

    /**
     * The player sends a chat line: a line starting with / runs a client command when one matches
     * (else it goes to the server, which here only prints it); other lines go through the chat events.
     */
    public void sendChat(String line) {
        line = line.strip();
        if (line.isEmpty()) return; // the chat screen drops a blank line
        if (line.startsWith("/")) {
            String command = line.substring(1);
            if (commands != null && commands.knows(command)) {
                try {
                    commands.execute(command, new FabricClientCommandSource(this));
                } catch (CommandSyntaxException e) {
                    System.out.println("[chat] (error) " + e.getMessage());
                }
            } else if (server != null) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
            }
            return;
        }
        if (!ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line)) return;
        System.out.println("[chat] <" + (player == null ? "Player" : player.getName().getString()) + "> " + line);
        ClientSendMessageEvents.CHAT.invoker().onSendChatMessage(line);
    }

    public SoundManager getSoundManager() {
        return sounds;
    }

    public MusicManager getMusicManager() {
        return music;
    }

    public LevelStorageSource getLevelSource() {
        return new LevelStorageSource(FabricLoader.getInstance().getGameDir().resolve("saves"));
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Closes the game. */
    public void stop() {
        running = false;
        System.out.println("[screen] the game closes");
    }

    public boolean isRunning() {
        return running;
    }

    /** Draws one frame: the HUD's elements while in a world, then the open screen over them. */
    public GuiGraphicsExtractor render() {
        hudFrame = new GuiGraphicsExtractor(guiWidth(), guiHeight());
        if (player != null && !gui.hud.isHidden()) {
            for (HudElement element : HudElementRegistry.ELEMENTS.values()) element.extractRenderState(hudFrame, DeltaTracker.ONE);
        }
        if (player != null) worldFrame = drawEntities();
        frame = new GuiGraphicsExtractor(guiWidth(), guiHeight());
        if (gui.screen() != null) gui.screen().extractRenderState(frame, (int) mouseX, (int) mouseY, 0.0F);
        return frame;
    }

    private final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> renderers = new java.util.HashMap<>();
    private net.minecraft.client.renderer.SubmitNodeStorage worldFrame;

    /** What the world's entities submitted in the last frame. */
    public net.minecraft.client.renderer.SubmitNodeStorage worldFrame() {
        return worldFrame;
    }

    /** The renderer of an entity type, made once from its registered provider (players get the avatar renderer). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public net.minecraft.client.renderer.entity.EntityRenderer<?, ?> renderer(net.minecraft.world.entity.EntityType<?> type) {
        return renderers.computeIfAbsent(type, t -> {
            var context = new net.minecraft.client.renderer.entity.EntityRendererProvider.Context();
            if (t == net.minecraft.world.entity.EntityType.PLAYER) {
                var avatar = new net.minecraft.client.renderer.entity.player.AvatarRenderer<>(context);
                // Only the player renderer fires the layer event here; Fabric fires it for every
                // living entity renderer.
                net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback.EVENT.invoker()
                        .registerRenderLayers((net.minecraft.world.entity.EntityType) t, avatar, new net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback.RegistrationHelper() {
                            @Override
                            public <S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M extends net.minecraft.client.model.EntityModel<? super S>> void register(
                                    net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> layer) {
                                avatar.addLayer((net.minecraft.client.renderer.entity.layers.RenderLayer) layer);
                            }
                        }, context);
                return avatar;
            }
            var provider = (net.minecraft.client.renderer.entity.EntityRendererProvider) net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.PROVIDERS.get(t);
            return provider == null ? null : provider.create(context);
        });
    }

    /** Every entity within 64 blocks of the camera goes through its renderer, as a frame would draw it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private net.minecraft.client.renderer.SubmitNodeStorage drawEntities() {
        var storage = new net.minecraft.client.renderer.SubmitNodeStorage();
        var camera = new net.minecraft.client.renderer.state.level.CameraRenderState();
        camera.pos = gameRenderer.mainCamera().position();
        var frustum = new net.minecraft.client.renderer.culling.Frustum();
        for (net.minecraft.world.entity.Entity e : level.entitiesForRendering()) {
            if (e.isRemoved()) continue;
            var renderer = (net.minecraft.client.renderer.entity.EntityRenderer) renderer(e.getType());
            if (renderer == null) continue;
            if (!renderer.shouldRender(e, frustum, camera.pos.x, camera.pos.y, camera.pos.z, 1.0F)) continue;
            // Unlike the game, every entity type is cut off at 64 blocks (4096 squared).
            if (e.distanceToSqr(camera.pos) > 64 * 64) continue;
            renderer.draw(e, new com.mojang.blaze3d.vertex.PoseStack(), storage, camera);
        }
        return storage;
    }

    public GuiGraphicsExtractor hudFrame() {
        return hudFrame;
    }

    public IntegratedServer getSingleplayerServer() {
        return server;
    }

    /** The integrated server's copy of the local player. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Opens the world folder in singleplayer: starts its server and joins it. */
    public void openWorld(Path dir) {
        openWorld(dir, null, null);
    }

    private Runnable pendingJoin;

    /** Joins the world at the next tick, after the screens of this one are done, as the loading screen does. */
    public void scheduleJoin(Path dir, LevelSettings settings, String fixedBiome) {
        pendingJoin = () -> openWorld(dir, settings, fixedBiome);
    }

    /** Opens (or, with settings, creates) the world folder in singleplayer; the open screen closes. */
    public void openWorld(Path dir, LevelSettings settings, String fixedBiome) {
        if (server != null) leaveWorld();
        gui.setScreen(null);
        server = new IntegratedServer(dir);
        if (settings != null) server.configure(settings, fixedBiome);
        server.start();
        // Always the offline player "Player"; the game joins with the signed-in profile.
        serverPlayer = server.placeNewPlayer("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, new com.mojang.authlib.GameProfile(serverPlayer.getUUID(), "Player"));
        gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode(server.gameType());
        level.setLocalPlayer(player);
        teleportsSeen = -1;
        sync();
        System.out.println("[screen] joined world " + dir.getFileName());
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new net.fabricmc.fabric.api.networking.v1.PacketSender() {
        }, this);
    }

    /** Leaves the world, then shows the screen. */
    public void disconnect(net.minecraft.client.gui.screens.Screen next) {
        leaveWorld();
        gui.setScreen(next);
    }

    /** Leaves the world: the integrated server saves and stops. */
    public void leaveWorld() {
        if (server == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        commands = null;
        server.stop();
        sounds.stop();
        server = null;
        serverPlayer = null;
        player = null;
        level = null;
        gameMode = null;
        hitResult = null;
        System.out.println("[screen] left the world");
    }

    /**
     * Keeps the two copies of the player together, as the connection would: the client moves its
     * player, the server's teleports move the client's copy; synced attachments reach the client.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sync() {
        if (serverPlayer == null) return;
        if (serverPlayer.teleports != teleportsSeen) {
            teleportsSeen = serverPlayer.teleports;
            if (level == null || level.serverLevel() != serverPlayer.level()) {
                level = new ClientLevel(serverPlayer.level());
                player.setLevel(level);
                level.setLocalPlayer(player);
            }
            player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
            gameRenderer.mainCamera().follow(player);
        } else {
            serverPlayer.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        }
        gameRenderer.mainCamera().follow(player);
        hitResult = player.pick(5.0, 1.0F, false);
        player.getInventory().items.clear();
        for (net.minecraft.world.item.ItemStack stack : serverPlayer.getInventory().items) player.getInventory().items.add(stack.copy());
        player.attachments().clear();
        for (Map.Entry<AttachmentType<?>, Object> e : serverPlayer.attachments().entrySet()) {
            if (e.getKey().synced()) player.setAttached((AttachmentType) e.getKey(), e.getValue());
        }
    }

    public boolean isPaused() {
        return server != null && gui.screen() != null && gui.screen().isPauseScreen();
    }

    /** One client tick: the queued tasks, the open screen's tick; then the integrated server's tick. */
    public void tick() {
        // Time moves a fixed 50 ms per tick rather than with the wall clock.
        Util.advance(50);
        if (pendingJoin != null) {
            Runnable join = pendingJoin;
            pendingJoin = null;
            join.run();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) break;
            task.run();
        }
        if (gui.screen() != null) gui.screen().tick();
        sounds.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        // The integrated server ticks here on the client thread, between two syncs; in the game it
        // runs on its own thread.
        if (server != null && !isPaused()) {
            sync();
            server.tickServer();
            sync();
        }
        render();
    }
}
