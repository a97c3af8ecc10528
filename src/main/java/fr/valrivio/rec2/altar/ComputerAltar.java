/*
 * Runs a one-off crafting altar in the overworld of a story world. Once a player is online it
 * places a floating hologram of a desk and a computer near the spawn point, then every five ticks
 * absorbs dropped items around it until each listed requirement is met. Progress lives in static
 * fields (stage, position and per-item counts) and is written to a properties file in the world
 * folder after each change, so a restarted server resumes where it left off. register hooks server
 * start, stop and tick, and load turns ticking on only when StoryWorld reports an active world. On
 * completion the hologram entities are killed, real blocks are placed, a drone delivery is
 * scheduled and the optional onBuilt hook runs.
 */
package fr.valrivio.rec2.altar;

import fr.valrivio.rec2.LegacyIds;
import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.StoryWorld;
import fr.valrivio.rec2.delivery.DroneDelivery;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ComputerAltar {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    private static final String FILE_NAME = "rec2_ordinateur.properties";
    private static final String TAG = "rec2_holo";
    private static final String TAG_SPIN = "rec2_holo_spin";
    /**
     * Prefix followed by a requirement index, so each counter text display gets its own tag that
     * updateCount can target alone.
     */
    private static final String TAG_COUNT = "rec2_holo_count_";
    /**
     * Both the gap between spin steps and the interpolation length, so each quarter turn animates
     * over exactly the time until the next one starts.
     */
    private static final int SPIN_TICKS = 40;
    /**
     * Scales both block displays and is also the vertical gap between the desk and the computer
     * above it, so the two scaled blocks touch.
     */
    private static final float HOLO_SCALE = 0.8F;

    public record Requirement(String itemId, int count) {
        /**
         * Resolves the id against the item registry on every call instead of caching the Item.
         */
        Item item() {
            return BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        }
    }

    /**
     * List order is meaningful: the index selects the delivered slot, the icon's slot in the row
     * and the counter's tag suffix. Reordering would leave counters already in a world pointing at
     * the wrong item.
     */
    public static final List<Requirement> REQUIREMENTS = List.of(
            new Requirement("minecraft:iron_ingot", 4),
            new Requirement("minecraft:redstone", 4),
            new Requirement("minecraft:glass", 2),
            new Requirement("minecraft:diamond", 1));

    private static Path file;
    /**
     * NONE means nothing is placed yet, ACTIVE means the hologram is up and absorbing items, and
     * DONE means the real blocks are built and tick does nothing more.
     */
    private enum Stage { NONE, ACTIVE, DONE }
    private static Stage stage = Stage.NONE;
    private static BlockPos origin;
    /**
     * Parallel to REQUIREMENTS. absorbItems never raises an entry above its count, but load stores
     * whatever number the file holds.
     */
    private static final int[] delivered = new int[REQUIREMENTS.size()];
    /**
     * Counts ticks since load and drives every periodic action through modulo checks.
     */
    private static int ticks;
    private static int spinStep;

    /**
     * Optional callback run once the computer is built.
     */
    public static volatile Runnable onBuilt;

    private ComputerAltar() {
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(ComputerAltar::load);
        // Clearing file stops both tick and save. delivered and ticks stay as they are because
        // load resets them on the next start.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            file = null;
            stage = Stage.NONE;
            origin = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(ComputerAltar::tick);
    }

    public static BlockPos position() {
        // Only reports the position while items are being collected. site below returns it in any
        // stage, and gives null before the hologram is created.
        return stage == Stage.ACTIVE ? origin : null;
    }

    public static BlockPos site() {
        return origin;
    }

    public static boolean isDone() {
        return stage == Stage.DONE;
    }

    private static void tick(MinecraftServer server) {
        // file is null for non-story worlds and after the server has stopped.
        if (file == null) {
            return;
        }
        ticks++;
        ServerLevel level = server.overworld();
        if (stage == Stage.NONE) {
            // Creation waits until more than 40 ticks have passed since load and at least one
            // player is in the overworld.
            if (!level.players().isEmpty() && ticks > 40) {
                create(server, level);
            }
            return;
        }
        if (stage != Stage.ACTIVE) {
            return;
        }
        // Runs one tick after each spin step. For example, ticks 40 and 80 spin, and ticks 41 and
        // 81 retag.
        if (ticks % SPIN_TICKS == 1) {
            retagLegacy(server);
        }
        if (ticks % SPIN_TICKS == 0) {
            spin(server);
        }
        if (ticks % 20 == 0) {
            run(server, String.format(Locale.ROOT, "particle minecraft:end_rod %.2f %.2f %.2f 0.35 0.6 0.35 0.01 2",
                    origin.getX() + 0.5, origin.getY() + 2.0, origin.getZ() + 0.5));
        }
        if (ticks % 5 == 0) {
            absorbItems(server, level);
        }
    }

    private static void absorbItems(MinecraftServer server, ServerLevel level) {
        // A box three blocks wide on x and z, centred on the origin column, from half a block
        // below the origin up to four blocks above it.
        AABB zone = new AABB(origin.getX() - 1.0, origin.getY() - 0.5, origin.getZ() - 1.0,
                origin.getX() + 2.0, origin.getY() + 4.0, origin.getZ() + 2.0);
        boolean changed = false;
        for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, zone, e -> e.isAlive())) {
            ItemStack stack = entity.getItem();
            // The break below lets one entity feed at most one requirement per pass: the first one
            // it matches that still misses items.
            for (int i = 0; i < REQUIREMENTS.size(); i++) {
                Requirement r = REQUIREMENTS.get(i);
                int missing = r.count() - delivered[i];
                if (missing > 0 && stack.is(r.item())) {
                    // Example: iron needs 4 and 1 is delivered, so a stack of 10 gives taken = 3.
                    // Iron reaches 4, and the 7 left stay on the ground, skipped afterwards
                    // because missing is 0.
                    int taken = Math.min(missing, stack.getCount());
                    delivered[i] += taken;
                    stack.shrink(taken);
                    if (stack.isEmpty()) {
                        entity.discard();
                    } else {
                        entity.setItem(stack);
                    }
                    depositEffect(server, entity.getX(), entity.getY(), entity.getZ());
                    updateCount(server, i);
                    changed = true;
                    break;
                }
            }
        }
        // The file is only rewritten when something was actually taken, not every five ticks.
        if (!changed) {
            return;
        }
        save();
        if (isComplete()) {
            complete(server);
        }
    }

    private static boolean isComplete() {
        for (int i = 0; i < REQUIREMENTS.size(); i++) {
            if (delivered[i] < REQUIREMENTS.get(i).count()) {
                return false;
            }
        }
        return true;
    }

    private static void create(MinecraftServer server, ServerLevel level) {
        // The origin sits four blocks toward positive z from the spawn point, at the height the
        // heightmap reports for that column, ignoring leaves.
        BlockPos spawn = server.getRespawnData().pos();
        int x = spawn.getX();
        int z = spawn.getZ() + 4;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        origin = new BlockPos(x, y, z);
        stage = Stage.ACTIVE;
        // The state is saved before any entity is summoned.
        save();

        LOGGER.info("Hologramme de l'ordinateur posé en {}", origin);
        double cx = x + 0.5;
        double cz = z + 0.5;
        summonBlock(server, "rec2:desk", cx, y + 1.3, cz);
        summonBlock(server, "rec2:computer", cx, y + 1.3 + HOLO_SCALE, cz);
        run(server, String.format(Locale.ROOT,
                "summon minecraft:text_display %.3f %.3f %.3f {Tags:[\"%s\"],billboard:\"center\",background:0,shadow:1b,brightness:{sky:15,block:15},transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,0f,0f],scale:[0.9f,0.9f,0.9f]},text:{translate:\"rec2.altar.title\",fallback:\"Build your computer\",color:\"aqua\"}}",
                cx, y + 0.95, cz, TAG));
        int n = REQUIREMENTS.size();
        for (int i = 0; i < n; i++) {
            Requirement r = REQUIREMENTS.get(i);
            // Spreads the icons 0.6 apart, centred on cx. With n = 4 the offsets i - 1.5 run from
            // -1.5 to 1.5, so the icons land at cx + 0.9, + 0.3, - 0.3 and - 0.9, with the first
            // requirement at the largest x.
            double ix = cx - (i - (n - 1) / 2.0) * 0.6;
            run(server, String.format(Locale.ROOT,
                    "summon minecraft:item_display %.3f %.3f %.3f {Tags:[\"%s\"],billboard:\"center\",brightness:{sky:15,block:15},item:{id:\"%s\",count:1},transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,0f,0f],scale:[0.4f,0.4f,0.4f]}}",
                    ix, y + 0.55, cz, TAG, r.itemId()));
            // Counter displays carry the shared tag, so complete removes them, and their indexed
            // tag, so updateCount reaches only one of them.
            run(server, String.format(Locale.ROOT,
                    "summon minecraft:text_display %.3f %.3f %.3f {Tags:[\"%s\",\"%s%d\"],billboard:\"center\",background:0,shadow:1b,brightness:{sky:15,block:15},transformation:{left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],translation:[0f,0f,0f],scale:[0.6f,0.6f,0.6f]},text:%s}",
                    ix, y + 0.2, cz, TAG, TAG_COUNT, i, countText(i)));
        }
        run(server, String.format(Locale.ROOT,
                "playsound minecraft:block.beacon.activate block @a %.2f %.2f %.2f 0.8 1.6",
                cx, y + 1.5, cz));
    }

    private static void summonBlock(MinecraftServer server, String block, double x, double y, double z) {
        // Block displays alone carry TAG_SPIN, so spin rotates only the desk and the computer.
        run(server, String.format(Locale.ROOT,
                "summon minecraft:block_display %.3f %.3f %.3f {Tags:[\"%s\",\"%s\"],Glowing:1b,glow_color_override:5636095,brightness:{sky:15,block:15},block_state:\"%s\",%s}",
                x, y, z, TAG, TAG_SPIN, block, transformation(0.0)));
    }

    // Rotation around the Y axis, translated so the scaled block turns about its own center.
    private static String transformation(double angle) {
        // Quaternion components for a rotation about the Y axis: (0, sin(a/2), 0, cos(a/2)).
        float s = (float) Math.sin(angle / 2.0);
        float c = (float) Math.cos(angle / 2.0);
        double half = HOLO_SCALE / 2.0;
        // The translation is minus the rotated corner offset (half, 0, half). At angle 0 it gives
        // tx = tz = -0.4, centring the 0.8 block on the entity. At a quarter turn it gives tx =
        // -0.4 and tz = 0.4.
        float tx = (float) (-half * Math.cos(angle) - half * Math.sin(angle));
        float tz = (float) (half * Math.sin(angle) - half * Math.cos(angle));
        return String.format(Locale.ROOT,
                "transformation:{left_rotation:[0f,%.5ff,0f,%.5ff],right_rotation:[0f,0f,0f,1f],translation:[%.5ff,0f,%.5ff],scale:[%.2ff,%.2ff,%.2ff]}",
                s, c, tx, tz, HOLO_SCALE, HOLO_SCALE, HOLO_SCALE);
    }

    private static void spin(MinecraftServer server) {
        spinStep++;
        // Each step adds a quarter turn: step 1 is π/2, step 2 is π, and so on.
        double angle = spinStep * Math.PI / 2.0;
        // start_interpolation 0 with a duration of SPIN_TICKS makes the client blend to the new
        // transformation over the whole interval, so the quarter turns join into a steady
        // rotation.
        run(server, "execute as @e[tag=" + TAG_SPIN + "] run data merge entity @s {start_interpolation:0,interpolation_duration:"
                + SPIN_TICKS + "," + transformation(angle) + "}");
    }

    private static String countText(int i) {
        Requirement r = REQUIREMENTS.get(i);
        // The shown number is capped at the required count and turns green once it is met. For
        // example, 1 of 4 shows "1/4" in white, and 4 or more shows "4/4" in green.
        boolean ok = delivered[i] >= r.count();
        return String.format(Locale.ROOT, "{text:\"%d/%d\",color:\"%s\"}",
                Math.min(delivered[i], r.count()), r.count(), ok ? "green" : "white");
    }

    private static void updateCount(MinecraftServer server, int i) {
        run(server, "execute as @e[tag=" + TAG_COUNT + i + "] run data merge entity @s {text:" + countText(i) + "}");
    }

    private static void depositEffect(MinecraftServer server, double x, double y, double z) {
        // Sparks appear where the item was taken, while the end rod burst and both sounds play at
        // the altar itself.
        double cx = origin.getX() + 0.5;
        double cz = origin.getZ() + 0.5;
        run(server, String.format(Locale.ROOT, "particle minecraft:electric_spark %.2f %.2f %.2f 0.25 0.25 0.25 0.15 20",
                x, y + 0.2, z));
        run(server, String.format(Locale.ROOT, "particle minecraft:end_rod %.2f %.2f %.2f 0.3 0.8 0.3 0.05 25",
                cx, origin.getY() + 1.9, cz));
        run(server, String.format(Locale.ROOT, "playsound minecraft:block.amethyst_block.chime block @a %.2f %.2f %.2f 1 1.3",
                cx, origin.getY() + 1.5, cz));
        run(server, String.format(Locale.ROOT, "playsound minecraft:block.beacon.power_select block @a %.2f %.2f %.2f 0.5 1.8",
                cx, origin.getY() + 1.5, cz));
    }

    private static void complete(MinecraftServer server) {
        double cx = origin.getX() + 0.5;
        double cz = origin.getZ() + 0.5;
        double cy = origin.getY() + 1.0;
        // The shared tag removes every hologram display, including icons and counters, before the
        // real blocks are placed in the same spot.
        run(server, "kill @e[tag=" + TAG + "]");
        // The desk goes at the origin and the computer one block above it, both facing north.
        run(server, String.format(Locale.ROOT, "setblock %d %d %d rec2:desk[facing=north]",
                origin.getX(), origin.getY(), origin.getZ()));
        run(server, String.format(Locale.ROOT, "setblock %d %d %d rec2:computer[facing=north]",
                origin.getX(), origin.getY() + 1, origin.getZ()));
        run(server, String.format(Locale.ROOT, "particle minecraft:end_rod %.2f %.2f %.2f 0.6 1.0 0.6 0.2 120", cx, cy, cz));
        run(server, String.format(Locale.ROOT, "particle minecraft:electric_spark %.2f %.2f %.2f 0.6 1.0 0.6 0.3 80", cx, cy, cz));
        run(server, String.format(Locale.ROOT, "particle minecraft:totem_of_undying %.2f %.2f %.2f 0.4 0.8 0.4 0.5 100", cx, cy, cz));
        run(server, String.format(Locale.ROOT, "playsound minecraft:block.beacon.activate block @a %.2f %.2f %.2f 1 1", cx, cy, cz));
        run(server, String.format(Locale.ROOT, "playsound minecraft:block.respawn_anchor.charge block @a %.2f %.2f %.2f 1 0.8", cx, cy, cz));

        // The stage becomes DONE and is saved before the delivery and the hook run, and from then
        // on tick returns early.
        stage = Stage.DONE;
        save();
        LOGGER.info("Ordinateur construit en {}", origin);
        DroneDelivery.schedule(origin);
        // The volatile field is read once into a local, so the null check and the call see the
        // same value.
        Runnable hook = onBuilt;
        if (hook != null) {
            hook.run();
        }
    }

    // Renames entities still carrying the older "iltevoit" tag prefix to the current "rec2" tags.
    private static void retagLegacy(MinecraftServer server) {
        List<String> tags = new ArrayList<>(List.of(TAG, TAG_SPIN));
        for (int i = 0; i < REQUIREMENTS.size(); i++) {
            tags.add(TAG_COUNT + i);
        }
        for (String tag : tags) {
            // Replaces the first Rec2.MOD_ID.length() characters of each current tag with
            // LegacyIds.OLD to form the old tag name.
            String old = LegacyIds.OLD + tag.substring(Rec2.MOD_ID.length());
            // The new tag is added before the old one is removed, since removing first would leave
            // nothing for the selector to match.
            run(server, "execute as @e[tag=" + old + "] run tag @s add " + tag);
            run(server, "tag @e[tag=" + old + "] remove " + old);
        }
    }

    private static void run(MinecraftServer server, String command) {
        // Commands run from the server's own source with feedback suppressed, so the frequent
        // particle and data commands produce no output.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        server.getCommands().performPrefixedCommand(source, command);
    }

    private static void load(MinecraftServer server) {
        Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // Outside a story world file stays null, which disables both tick and save.
        if (!StoryWorld.active()) {
            file = null;
            return;
        }
        file = root.resolve(FILE_NAME);
        // Everything is reset before reading, so a missing file or missing keys start from a fresh
        // NONE state.
        stage = Stage.NONE;
        origin = null;
        Arrays.fill(delivered, 0);
        ticks = 0;
        if (!Files.exists(file)) {
            return;
        }
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            p.load(in);
            // An unknown stage name or an unparsable number throws here. The catch below only logs
            // it, and any fields read before the failure keep their new values.
            stage = Stage.valueOf(p.getProperty("etape", "NONE"));
            // Only x is checked. A missing y or z makes parseInt throw, which is caught like any
            // other read error.
            if (p.containsKey("x")) {
                origin = new BlockPos(Integer.parseInt(p.getProperty("x")),
                        Integer.parseInt(p.getProperty("y")),
                        Integer.parseInt(p.getProperty("z")));
            }
            for (int i = 0; i < REQUIREMENTS.size(); i++) {
                delivered[i] = Integer.parseInt(p.getProperty(REQUIREMENTS.get(i).itemId(), "0"));
            }
        } catch (Exception e) {
            LOGGER.warn("Impossible de lire {}", file, e);
        }
        // An active stage with no stored (or readable) position cannot be resumed, so it falls
        // back to NONE and the hologram is created again.
        if (stage == Stage.ACTIVE && origin == null) {
            stage = Stage.NONE;
        }
    }

    private static void save() {
        if (file == null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("etape", stage.name());
        if (origin != null) {
            p.setProperty("x", Integer.toString(origin.getX()));
            p.setProperty("y", Integer.toString(origin.getY()));
            p.setProperty("z", Integer.toString(origin.getZ()));
        }
        for (int i = 0; i < REQUIREMENTS.size(); i++) {
            p.setProperty(REQUIREMENTS.get(i).itemId(), Integer.toString(delivered[i]));
        }
        // The whole file is rewritten each time. A write failure is only logged, and the in-memory
        // state stays as it is.
        try (Writer out = Files.newBufferedWriter(file)) {
            p.store(out, "REC 2 - fabrication de l'ordinateur");
        } catch (Exception e) {
            LOGGER.warn("Impossible d'enregistrer {}", file, e);
        }
    }
}
