/*
 * Builds the context sent with an assistant request. describe reads the client's player and level
 * and returns a multi-line text: position and surroundings, clock and weather, player stats, the
 * held item, what the crosshair targets, nearby entity counts, inventory totals and an optional
 * map hint. screenshot captures the main render target and completes a future with a downscaled
 * JPEG on a background task. It completes with null instead of failing, so callers must check for
 * a null array.
 */
package fr.valrivio.rec2.client.assistant;

import com.mojang.blaze3d.platform.NativeImage;

import fr.valrivio.rec2.client.pc.FoufleMap;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** What the assistant is told about the game. */
public final class GameContext {

    /**
     * Only static helpers; no instances.
     */
    private GameContext() {}

    /** The player's situation, as text for the prompt. */
    public static String describe(Minecraft mc) {
        LocalPlayer player = mc.player;
        Level level = mc.level;
        // When no world is loaded, the prompt gets this placeholder instead of player data.
        if (player == null || level == null) return "(not in a game)";

        StringBuilder out = new StringBuilder();

        BlockPos pos = player.blockPosition();
        out.append("Position: x=").append(pos.getX())
                .append(" y=").append(pos.getY())
                .append(" z=").append(pos.getZ());
        // Only the path of the identifier is used, without its namespace.
        out.append(", dimension ").append(level.dimension().identifier().getPath());
        level.getBiome(pos).unwrapKey().ifPresent(biome ->
                out.append(", biome ").append(biome.identifier().getPath()));
        out.append(". Facing ").append(player.getDirection().getName()).append(".\n");

        // Time of day from the clock; tick 0 is 06:00.
        long day = level.getOverworldClockTime() % 24000L;
        int hours = (int) ((day / 1000L + 6L) % 24L);
        out.append(String.format(Locale.ROOT, "Game time: %02d:00, day %d",
                hours, level.getOverworldClockTime() / 24000L + 1L));
        if (level.isThundering()) out.append(", thunderstorm");
        else if (level.isRaining()) out.append(", rain");
        out.append(". Light level here: ").append(level.getMaxLocalRawBrightness(pos)).append("/15.\n");

        // %.0f rounds health to whole points, and the game mode shows as "?" when no game mode
        // object exists.
        out.append(String.format(Locale.ROOT,
                "Health %.0f/%.0f, hunger %d/20, armor %d, XP level %d, game mode %s.\n",
                player.getHealth(), player.getMaxHealth(),
                player.getFoodData().getFoodLevel(),
                player.getArmorValue(),
                player.experienceLevel,
                mc.gameMode != null ? mc.gameMode.getPlayerMode().getName() : "?"));

        ItemStack hand = player.getMainHandItem();
        out.append("Holding: ").append(hand.isEmpty() ? "nothing" : name(hand)).append(".\n");

        // The thing under the crosshair is very often what the question
        // is about.
        HitResult hit = mc.hitResult;
        // The type check matters because a miss also arrives as a BlockHitResult, and without it
        // the miss would be reported as a block; the distance is measured to the block's centre,
        // to one decimal.
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            out.append("Looking at block: ").append(level.getBlockState(block.getBlockPos())
                            .getBlock().getName().getString())
                    .append(" (").append(String.format(Locale.ROOT, "%.1f",
                            Math.sqrt(block.getBlockPos().distToCenterSqr(player.position()))))
                    .append(" blocks away).\n");
        } else if (hit instanceof EntityHitResult entity && hit.getType() == HitResult.Type.ENTITY) {
            out.append("Looking at: ").append(entity.getEntity().getName().getString()).append(".\n");
        } else {
            out.append("Not looking at anything nearby.\n");
        }

        // The TreeMap keeps entity names alphabetical so the line reads the same each time, for
        // example "2 Cow, 1 Zombie".
        Map<String, Integer> around = new TreeMap<>();
        // The search area is the player's box grown by 24 in each direction, a cube rather than a
        // sphere, and the player is excluded.
        for (Entity e : level.getEntities(player, player.getBoundingBox().inflate(24))) {
            around.merge(e.getType().getDescription().getString(), 1, Integer::sum);
        }
        if (!around.isEmpty()) {
            out.append("Nearby (24 blocks): ");
            around.forEach((n, c) -> out.append(c).append(" ").append(n).append(", "));
            // Cuts the trailing ", " left by the last entry.
            out.setLength(out.length() - 2);
            out.append(".\n");
        }

        Map<String, Integer> items = new TreeMap<>();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Counts are summed by displayed name, so renamed stacks are listed apart from plain
            // ones.
            if (!stack.isEmpty()) items.merge(name(stack), stack.getCount(), Integer::sum);
        }
        out.append("Inventory: ");
        if (items.isEmpty()) out.append("empty.");
        else {
            items.forEach((n, c) -> out.append(c).append(" ").append(n).append(", "));
            out.setLength(out.length() - 2);
            out.append(".");
        }

        // Portal hint from the map, when it has one.
        String portal = FoufleMap.assistantHint(mc);
        // The portal hint is added only when the map returns one.
        if (portal != null) out.append("\n").append(portal);

        return out.toString();
    }

    private static String name(ItemStack stack) {
        return stack.getHoverName().getString();
    }

    /** The frame buffer, scaled down so the upload stays small. */
    public static CompletableFuture<byte[]> screenshot(Minecraft mc) {
        CompletableFuture<byte[]> result = new CompletableFuture<>();
        try {
            // The captured image is converted on a pooled background task, and the
            // try-with-resources frees the NativeImage afterwards.
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image ->
                    CompletableFuture.runAsync(() -> {
                        try (NativeImage nativeImage = image) {
                            // Round-trip through a PNG file to get a
                            // BufferedImage.
                            Path tmp = Files.createTempFile("rec2-vue", ".png");
                            try {
                                image.writeToFile(tmp);
                                result.complete(toJpeg(ImageIO.read(tmp.toFile())));
                            } finally {
                                Files.deleteIfExists(tmp);
                            }
                        } catch (Exception e) {
                            // Any failure completes the future with null, never exceptionally.
                            result.complete(null);
                        }
                    }));
        } catch (Exception e) {
            result.complete(null);
        }
        return result;
    }

    private static final int SCREENSHOT_WIDTH = 768;

    private static byte[] toJpeg(BufferedImage source) throws Exception {
        if (source == null) return null;
        // For example, 1920x1080 becomes 768 by 1080 * 768 / 1920 = 432, while narrower frames
        // keep their size; the height never drops below 1.
        int w = Math.min(SCREENSHOT_WIDTH, source.getWidth());
        int h = Math.max(1, source.getHeight() * w / source.getWidth());
        // An RGB target drops any alpha channel, which the JPEG writer cannot encode.
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }
}
