/*
 * Registers the war room's client-side hooks and a client-only "rec" command tree whose handlers
 * change the integrated server's world. Each handler reads its arguments on the client, then
 * passes a closure to onServer. onServer runs the closure on the server thread against the
 * server-side player with the same UUID, and shows the Component it returns as feedback on the
 * client thread. Resize, content and remove act on the screen chosen by looked, a ray/plane test
 * against nearby ScreenEntity panels. Outside singleplayer every command fails with an error and
 * returns 0.
 */
package fr.valrivio.rec2.client.warroom;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import fr.valrivio.rec2.bunker.BunkerDimension;
import fr.valrivio.rec2.warroom.ScreenEntity;
import fr.valrivio.rec2.warroom.WarRoom;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiFunction;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the war room. Registers the screen and holo-map renderers, gameplay
 * capture, the feed ticking, and the dev commands that drive the room in a
 * singleplayer world.
 */
public final class WarRoomClient {

    private WarRoomClient() {
    }

    public static void register() {
        EntityRendererRegistry.register(WarRoom.SCREEN, ScreenRenderer::new);
        EntityRendererRegistry.register(WarRoom.HOLO_MAP, HoloMapRenderer::new);
        GameplayCapture.register();

        // Feeds get beginFrame at the start of each client tick and tick at its end.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> ScreenFeeds.tick());
        ClientTickEvents.START_CLIENT_TICK.register(mc -> ScreenFeeds.beginFrame());

        // Width and height are limited to 0.25–64 by Brigadier before any handler runs, and the
        // greedy content argument takes the rest of the line, spaces included, so it must stay the
        // last argument.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(literal("rec")
                .then(literal("warroom").executes(c -> room(c.getSource())))
                .then(literal("screen")
                        .then(literal("add")
                                .then(argument("width", FloatArgumentType.floatArg(0.25f, 64f))
                                        .then(argument("height", FloatArgumentType.floatArg(0.25f, 64f))
                                                .then(argument("content", StringArgumentType.greedyString())
                                                        .executes(WarRoomClient::add)))))
                        .then(literal("resize")
                                .then(argument("width", FloatArgumentType.floatArg(0.25f, 64f))
                                        .then(argument("height", FloatArgumentType.floatArg(0.25f, 64f))
                                                .executes(c -> edit(c, "size")))))
                        .then(literal("content")
                                .then(argument("content", StringArgumentType.greedyString())
                                        .executes(c -> edit(c, "content"))))
                        .then(literal("remove").executes(c -> edit(c, "remove")))
                        .then(literal("list").executes(c -> list(c.getSource())))
                        .then(literal("types")
                                .executes(c -> {
                                    c.getSource().sendFeedback(Component.translatable(
                                            "rec2.warroom.screen.types", String.join(", ", ScreenFeeds.CONTENTS)));
                                    return 1;
                                })))));
    }

    /** Teleport the player to the room, building it on the integrated server first. */
    private static int room(FabricClientCommandSource source) {
        return onServer(source, (server, player) -> {
            ServerLevel level = server.getLevel(BunkerDimension.KEY);
            if (level == null) {
                return Component.translatable("rec2.warroom.no_dimension");
            }
            // The arrival area and the room are ensured before the teleport so that the target
            // position exists when the player lands.
            BunkerDimension.ensureArrival(level);
            WarRoom.ensure(level);
            Vec3 e = WarRoom.ENTRY;
            // Locale.ROOT keeps the decimal separator a dot, so the command parses under any
            // client locale. The trailing "0 8" sets yaw 0 and pitch 8. Output is suppressed so
            // the server's tp message does not show alongside the reply.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),
                    String.format(Locale.ROOT, "execute in %s run tp %s %.2f %.2f %.2f 0 8",
                            BunkerDimension.KEY.identifier(), player.getStringUUID(), e.x, e.y, e.z));
            return Component.translatable("rec2.warroom.arrived");
        });
    }

    private static int add(CommandContext<FabricClientCommandSource> c) {
        float w = FloatArgumentType.getFloat(c, "width");
        float h = FloatArgumentType.getFloat(c, "height");
        String content = StringArgumentType.getString(c, "content");
        return onServer(c.getSource(), (server, player) -> {
            // Ray of 24 blocks from the eyes, partial tick 1, fluids ignored.
            HitResult hit = player.pick(24, 1, false);
            // Misses and the top or bottom faces of blocks are rejected, so screens only go on
            // vertical wall faces.
            if (!(hit instanceof BlockHitResult bh) || hit.getType() != HitResult.Type.BLOCK
                    || bh.getDirection().getAxis() == Direction.Axis.Y) {
                return Component.translatable("rec2.warroom.screen.aim_wall");
            }
            Direction face = bh.getDirection();
            // Placed slightly off the wall face.
            Vec3 at = bh.getLocation().add(face.getStepX() * 0.04, 0, face.getStepZ() * 0.04);
            ScreenEntity screen = WarRoom.screen(player.level(), at.x, at.y, at.z, face.toYRot(), w, h, content);
            if (screen == null) {
                return Component.translatable("rec2.warroom.screen.add_failed");
            }
            return Component.translatable("rec2.warroom.screen.added", fmt(w), fmt(h), content);
        });
    }

    private static int edit(CommandContext<FabricClientCommandSource> c, String action) {
        // Arguments are read only for the action whose command defines them, because Brigadier
        // throws when asked for an argument the context does not hold.
        float w = action.equals("size") ? FloatArgumentType.getFloat(c, "width") : 0f;
        float h = action.equals("size") ? FloatArgumentType.getFloat(c, "height") : 0f;
        String content = action.equals("content") ? StringArgumentType.getString(c, "content") : null;
        return onServer(c.getSource(), (server, player) -> {
            ScreenEntity screen = looked(player);
            if (screen == null) {
                return Component.translatable("rec2.warroom.screen.aim_screen");
            }
            switch (action) {
                case "size" -> screen.setSize(w, h);
                case "content" -> screen.setContent(content);
                // Any action other than "size" or "content", which here is "remove", deletes the
                // screen.
                default -> screen.discard();
            }
            // The reply is built after the change, from the values captured on the client.
            return switch (action) {
                case "size" -> Component.translatable("rec2.warroom.screen.resized", fmt(w), fmt(h));
                case "content" -> Component.translatable("rec2.warroom.screen.content_set", content);
                default -> Component.translatable("rec2.warroom.screen.removed");
            };
        });
    }

    private static int list(FabricClientCommandSource source) {
        return onServer(source, (server, player) -> {
            // The search box reaches 64 blocks from the player's bounding box along each axis.
            List<ScreenEntity> screens = player.level().getEntitiesOfClass(
                    ScreenEntity.class, player.getBoundingBox().inflate(64));
            if (screens.isEmpty()) {
                return Component.translatable("rec2.warroom.screen.none");
            }
            // Nearest first, ordered by squared distance to the player.
            screens.sort(Comparator.comparingDouble(player::distanceToSqr));
            MutableComponent out = Component.translatable("rec2.warroom.screen.list", screens.size());
            for (ScreenEntity s : screens) {
                // Coordinates are floored to block positions, so -0.5 prints as -1 rather than 0.
                out.append("\n").append(Component.translatable("rec2.warroom.screen.list_entry",
                        fmt(s.screenWidth()), fmt(s.screenHeight()), s.content(),
                        (int) Math.floor(s.getX()), (int) Math.floor(s.getY()), (int) Math.floor(s.getZ())));
            }
            return out;
        });
    }

    /** The nearest screen the player is looking at, by ray / panel-plane intersection. */
    private static ScreenEntity looked(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getViewVector(1);
        ScreenEntity best = null;
        // Starts at 48, which matches the search radius, so hits farther along the ray are ignored
        // and each accepted hit lowers the limit.
        double bestT = 48.0;
        for (ScreenEntity s : player.level().getEntitiesOfClass(ScreenEntity.class, new AABB(eye, eye).inflate(48))) {
            float yaw = s.getYRot() * ((float) Math.PI / 180f);
            // Panel normal from yaw: yaw 0 gives (0,0,1), and yaw 90° gives (-1,0,0).
            Vec3 n = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            double denom = dir.dot(n);
            if (Math.abs(denom) < 1.0e-4) {
                continue; // looking along the panel, not at it
            }
            // t is the distance along the view ray to the panel's plane through the entity
            // position. A value of zero or less means the plane is behind the eye, and a value at
            // or above bestT means a closer hit is already known.
            double t = s.position().subtract(eye).dot(n) / denom;
            if (t <= 0 || t >= bestT) {
                continue;
            }
            // p is the hit point relative to the panel's position, and right is the in-plane
            // horizontal axis; at yaw 0 it is (1,0,0).
            Vec3 p = eye.add(dir.scale(t)).subtract(s.position());
            Vec3 right = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
            // The entity position is treated as the panel's center, with a 0.15 margin on each
            // side. For example, a 2-wide panel accepts |p·right| up to 1.15. The sign of denom is
            // not checked, so a panel can be hit from either side.
            if (Math.abs(p.dot(right)) <= s.screenWidth() / 2.0 + 0.15
                    && Math.abs(p.y) <= s.screenHeight() / 2.0 + 0.15) {
                best = s;
                bestT = t;
            }
        }
        return best;
    }

    private static String fmt(float v) {
        // Whole values print without decimals, so 3.0 gives "3" and 2.5 gives "2.50".
        return v == Math.floor(v) ? Integer.toString((int) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    /** Run a world action on the integrated server's main thread, reply on the client. */
    private static int onServer(FabricClientCommandSource source,
            BiFunction<MinecraftServer, ServerPlayer, Component> action) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // getSingleplayerServer is null when no integrated server is running, as when connected to
        // a remote server.
        if (server == null || mc.player == null) {
            source.sendError(Component.translatable("rec2.warroom.solo_only"));
            return 0;
        }
        // Only the UUID crosses threads. The server-side ServerPlayer is looked up on the server
        // thread, because the client's player object is a different entity.
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // If the player has already left the server, the action is skipped and no reply is
            // sent.
            if (player == null) {
                return;
            }
            Component reply = action.apply(server, player);
            // The feedback is posted back to the client thread with mc.execute.
            mc.execute(() -> source.sendFeedback(reply));
        });
        // Returns 1 as soon as the action is queued, before it runs, so success means only that it
        // was scheduled.
        return 1;
    }
}
