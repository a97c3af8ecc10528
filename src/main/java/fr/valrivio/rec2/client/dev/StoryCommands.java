/*
 * Registers client-side "rec" commands whose work runs on the integrated server: each handler
 * passes a function to onServer, which finds the local player on the server thread, runs the
 * function there, and sends its message back on the client thread. The bunker command locates or
 * generates the bunker through BunkerPortal, then teleports with a vanilla tp command, either in
 * front of the door and facing it or to the basement spawn. An optional hook, enabled by a system
 * property, counts client ticks after joining a world and sends the inside command automatically.
 */
package fr.valrivio.rec2.client.dev;

import fr.valrivio.rec2.bunker.BunkerPortal;
import fr.valrivio.rec2.delivery.DeliveryEntities;
import fr.valrivio.rec2.delivery.EarbudsEntity;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiFunction;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * COMMANDES CLIENT — s'exécutent dans le jeu même (solo uniquement : l'action
 * se fait sur le serveur intégré).
 *
 *  - /rec earbuds   → fait apparaître des écouteurs à la position du joueur.
 *  - /rec bunker    → téléporte le joueur devant la porte du bunker, face à
 *                     elle. Génère le bunker si besoin.
 *  - /rec bunker inside → téléporte le joueur dans le sous-sol du bunker.
 */
public final class StoryCommands {
    private StoryCommands() {}

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, context) -> dispatcher.register(
                        ClientCommands.literal("rec")
                                .then(ClientCommands.literal("earbuds")
                                        .executes(c -> earbuds(c.getSource())))
                                .then(ClientCommands.literal("bunker")
                                        .executes(c -> bunker(c.getSource(), false))
                                        .then(ClientCommands.literal("inside")
                                                .executes(c -> bunker(c.getSource(), true))))));
        // Does nothing unless the rec2.devStart property is set to portal.
        registerDevStart();
    }

    /**
     * Dev uniquement : avec la propriété système rec2.devStart=portal, envoie
     * « rec bunker inside » peu après l'arrivée dans le monde.
     */
    private static void registerDevStart() {
        String start = System.getProperty("rec2.devStart", "");
        if (!start.equals("portal")) {
            return;
        }
        // One-element array used as a counter shared by both lambdas: -1 means not yet joined, a
        // positive value counts down, 0 means done, so only the first join in a game session arms
        // it.
        int[] wait = {-1};
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, mc) -> {
                    if (wait[0] == -1) {
                        wait[0] = 40; // un peu après l'arrivée dans le monde
                    }
                });
        ClientTickEvents.END_CLIENT_TICK.register(
                mc -> {
                    // Counts only ticks with a player present; armed at 40, the command is sent on
                    // the 40th such tick.
                    if (wait[0] > 0 && mc.player != null && --wait[0] == 0) {
                        mc.player.connection.sendCommand("rec bunker inside");
                    }
                });
    }

    /** Fait apparaître des écouteurs à la position du joueur. */
    private static int earbuds(FabricClientCommandSource source) {
        return onServer(source, (server, player) -> {
            // Creation can yield null, which is reported as a failure instead of spawning.
            EarbudsEntity earbuds = DeliveryEntities.EARBUDS.create(player.level(), EntitySpawnReason.COMMAND);
            if (earbuds == null) {
                return Component.translatable("rec2.dev.earbuds_failed");
            }
            // Takes the player's position and yaw, with pitch set to zero.
            earbuds.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
            player.level().addFreshEntity(earbuds);
            return Component.translatable("rec2.dev.earbuds_spawned");
        });
    }

    private static int bunker(FabricClientCommandSource source, boolean inside) {
        return onServer(source, (server, player) -> {
            ServerLevel overworld = server.overworld();
            // Outside the overworld, the overworld respawn position is used, so the search always
            // runs on overworld coordinates.
            BlockPos from = player.level() == overworld ? player.blockPosition()
                    : overworld.getRespawnData().pos();
            BlockPos door = BunkerPortal.ensure(overworld, from, player.getRandom());
            if (door == null) {
                return Component.translatable("rec2.dev.bunker_failed");
            }
            final double x;
            final double y;
            final double z;
            if (inside) {
                // The block Y is kept as is, while X and Z get 0.5 to centre the player on the
                // block.
                BlockPos spawn = BunkerPortal.basementSpawn();
                x = spawn.getX() + 0.5;
                y = spawn.getY();
                z = spawn.getZ() + 0.5;
            } else {
                // Three blocks out from the door along the front direction; Y comes from the
                // heightmap, so the player lands on the terrain surface, ignoring leaves.
                BlockPos front = door.relative(BunkerPortal.front(), 3);
                x = front.getX() + 0.5;
                y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, front.getX(), front.getZ());
                z = front.getZ() + 0.5;
            }
            // Locale.ROOT keeps a decimal point in %.2f under locales that use a comma. The facing
            // target is one block above the door, e.g. door (10, 64, -5) gives facing 10 65 -5.
            String cmd = String.format(Locale.ROOT,
                    "execute in minecraft:overworld run tp %s %.2f %.2f %.2f facing %d %d %d",
                    player.getStringUUID(), x, y, z,
                    door.getX(), door.getY() + 1, door.getZ());
            // For the basement, the command is replaced by one without a facing target.
            if (inside) {
                cmd = String.format(Locale.ROOT,
                        "execute in minecraft:overworld run tp %s %.2f %.2f %.2f",
                        player.getStringUUID(), x, y, z);
            }
            // Output is suppressed, so only the translated reply below reaches the player.
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack().withSuppressedOutput(), cmd);
            return Component.translatable(
                    inside ? "rec2.dev.bunker_inside" : "rec2.dev.bunker_front");
        });
    }

    /** Exécute l'action côté serveur intégré (solo) et affiche le résultat. */
    private static int onServer(FabricClientCommandSource source,
            BiFunction<MinecraftServer, ServerPlayer, Component> action) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // Without an integrated server, as in multiplayer, or without a local player, the command
        // fails with 0.
        if (server == null || mc.player == null) {
            source.sendError(Component.translatable("rec2.dev.singleplayer_only"));
            return 0;
        }
        // The UUID is read on the client thread, and the player is looked up again on the server
        // thread; if they are gone, nothing is done or shown.
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) {
                return;
            }
            Component reply = action.apply(server, player);
            // Feedback is sent back on the client thread.
            mc.execute(() -> source.sendFeedback(reply));
        });
        // Returns 1 as soon as the action is scheduled, before it runs, so success here means only
        // that it was queued.
        return 1;
    }
}
