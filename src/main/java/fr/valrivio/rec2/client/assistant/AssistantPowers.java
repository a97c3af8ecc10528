/*
 * Lets the assistant's replies carry hidden double-bracketed tags that either record a refusal or,
 * once enough refusals have built up, hand the player an item or teleport them in a singleplayer
 * world. A static refusal counter is shared across turns. context builds the per-turn prompt
 * preface from it, adding a server-side ore scan only when a favor is allowed. apply reads the
 * reply's tags and updates the counter, and strip removes the tags before display. World changes
 * are queued on the integrated server thread with submit or execute, and the player is looked up
 * again by UUID there.
 */
package fr.valrivio.rec2.client.assistant;

import fr.valrivio.rec2.client.ending.Ending;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Hidden favors of "Buds": after enough refused help requests it may give items, teleport the
 * player or point at the nearest ores, through hidden tags appended to its reply and stripped
 * before the text is spoken or shown.
 */
public final class AssistantPowers {

    private AssistantPowers() {
    }

    /** Refusals needed before Buds may grant one favor. */
    public static final int REFUSALS_NEEDED = 2;

    /** Ore search radius in blocks. */
    private static final int ORE_RADIUS = 32;

    /** Maximum horizontal teleport distance in blocks. */
    private static final int MAX_TP = 3000;

    /**
     * Static, so it survives between turns; apply raises it by at most one per reply, and only
     * reset and a successful favor set it back to zero.
     */
    private static int refusals;

    /** Action tags the assistant may append to its reply. */
    private static final Pattern TAG = Pattern.compile("\\[\\[\\s*(REFUSE|GIVE|TP)\\b([^\\]]*)]]", Pattern.CASE_INSENSITIVE);

    /** Any special-tag-shaped block, granted or not (used by strip()). */
    private static final Pattern ANY_TAG = Pattern.compile("\\s*\\[\\[[^\\]]*]]\\s*");

    /** Items never handed over: technical blocks, and knowledge/test items. */
    private static final Set<String> BANNED = Set.of("command_block", "chain_command_block",
            "repeating_command_block", "command_block_minecart", "structure_block", "structure_void", "jigsaw",
            "barrier", "light", "debug_stick", "knowledge_book", "test_block", "test_instance_block", "bedrock",
            "end_portal_frame", "spawner", "trial_spawner");

    /** Reported ore kinds, in report order. */
    private static final String[] ORES = {"diamond", "emerald", "gold", "iron", "redstone", "lapis", "copper", "coal"};

    /** Consecutive-refusal counter. */
    public static int refusals() {
        return refusals;
    }

    public static void reset() {
        refusals = 0;
    }

    static boolean granted() {
        // With REFUSALS_NEEDED at 2, two replies that each counted a refusal open the window, and
        // it stays open until a favor runs or reset is called.
        return refusals >= REFUSALS_NEEDED;
    }

    /** Instruction block to append to the mood's prompt. */
    static String instructions() {
        // The tag syntax taught here must stay in step with the TAG pattern and with run's
        // argument handling: GIVE takes an id and an optional count, TP takes two or three
        // numbers.
        return " Hidden powers: you can give the player items, teleport them, or tell them where the nearest"
                + " ore is. You do NOT want to. When they ask for this kind of help (an item, a teleport, where the"
                + " diamonds are), refuse in character (tease them, make them beg, say it is not allowed, change"
                + " the subject) and put the hidden tag [[REFUSE]] at the end of your reply. Only once the context"
                + " says you may grant a favor, give in, reluctantly, with something unsettling (\"fine… but I"
                + " will remember this\", \"you owe me\"). To act, add a hidden tag at the end: [[GIVE minecraft:item_id count]]"
                + " (count 1 to 64, e.g. [[GIVE minecraft:diamond 3]]), [[TP x y z]] or [[TP x z]] to put them on"
                + " the surface there. For ores, describe where to dig from the positions given in the context"
                + " (direction and depth, like a hint, not raw coordinates). One favor per reply. The tags are"
                + " never read aloud or shown. Normal questions about how to play (recipes, mobs, survival) are"
                + " not favors: answer those, in your tone.";
    }

    /** Per-turn context: refusal status plus nearest ores (computed server-side). */
    static CompletableFuture<String> context(Minecraft mc) {
        // Example: with refusals at 1 the head says 1 refusal so far and that 1 more refusal is
        // needed.
        String head = "[Hidden] Help requests you refused in a row: " + refusals + ". "
                + (granted() ? "They insisted enough: you MAY grant ONE favor now if they ask again."
                : "Not enough: refuse any favor (" + (REFUSALS_NEEDED - refusals) + " more refusal(s) needed).");
        // The ore scan reads many server blocks, so it runs only when a favor may be granted and
        // available allows it; otherwise the future is already complete.
        if (granted() && available(mc) == null) {
            MinecraftServer server = mc.getSingleplayerServer();
            UUID uuid = mc.player.getUUID();
            return server
                    .submit(() -> {
                        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                        return player == null ? head : head + "\n" + ores(player);
                    })
                    .exceptionally(e -> head);
        }
        return CompletableFuture.completedFuture(head);
    }

    /** null = usable here, otherwise the reason it is not. */
    private static String available(Minecraft mc) {
        // The integrated server exists only in singleplayer, and run also needs the client player.
        if (mc.getSingleplayerServer() == null || mc.player == null || mc.level == null) {
            return "not singleplayer";
        }
        // Favors are limited to the overworld while Ending reports its IDLE stage.
        if (mc.level.dimension() != Level.OVERWORLD || Ending.stage() != Ending.Stage.IDLE) {
            return "not here";
        }
        return null;
    }

    /** Nearest position of each known ore within {@link #ORE_RADIUS}, reported in {@link #ORES} order. */
    private static String ores(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos p = player.blockPosition();
        Map<String, BlockPos> nearest = new LinkedHashMap<>();
        Map<String, Double> best = new LinkedHashMap<>();
        int minY = level.getMinY();
        // Each column is scanned from the world bottom up to 24 blocks above the player, over a 65
        // by 65 square around them.
        int maxY = Math.min(level.getMaxY(), p.getY() + 24);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = p.getX() - ORE_RADIUS; x <= p.getX() + ORE_RADIUS; x++) {
            for (int z = p.getZ() - ORE_RADIUS; z <= p.getZ() + ORE_RADIUS; z++) {
                // Columns in chunks that are not loaded are skipped, never loaded; x >> 4 is the
                // chunk coordinate.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    cursor.set(x, y, z);
                    String kind = oreKind(BuiltInRegistries.BLOCK.getKey(level.getBlockState(cursor).getBlock()).getPath());
                    if (kind != null) {
                        // Squared distance avoids a square root for each block, and the strict
                        // less-than keeps the first position found when two are equally close.
                        double d = cursor.distSqr(p);
                        if (d < best.getOrDefault(kind, Double.MAX_VALUE)) {
                            best.put(kind, d);
                            // The cursor is mutable and reused, so an immutable copy is stored.
                            nearest.put(kind, cursor.immutable());
                        }
                    }
                }
            }
        }
        if (nearest.isEmpty()) {
            return "[Hidden] No ore within " + ORE_RADIUS + " blocks.";
        }
        StringBuilder builder = new StringBuilder("[Hidden] Nearest ores (the player is at x=" + p.getX() + " y=" + p.getY()
                + " z=" + p.getZ() + "): ");
        for (String kind : ORES) {
            BlockPos orePos = nearest.get(kind);
            if (orePos != null) {
                builder.append(kind).append(" at x=").append(orePos.getX()).append(" y=").append(orePos.getY())
                        .append(" z=").append(orePos.getZ()).append(" (")
                        .append(Math.round(Math.sqrt(best.get(kind)))).append(" blocks), ");
            }
        }
        // Removes the trailing comma and space; nearest only holds kinds from ORES, so at least
        // one entry was appended.
        builder.setLength(builder.length() - 2);
        return builder.append('.').toString();
    }

    /** "diamond_ore"/"deepslate_iron_ore"/… to its report kind, null for other blocks. */
    private static String oreKind(String path) {
        if (!path.endsWith("_ore")) {
            return null;
        }
        // Example: deepslate_iron_ore loses the four-character suffix to give deepslate_iron, then
        // the prefix to give iron; nether_gold_ore becomes nether_gold and matches no kind.
        String base = path.substring(0, path.length() - 4).replace("deepslate_", "");
        for (String kind : ORES) {
            if (base.equals(kind)) {
                return kind;
            }
        }
        return null;
    }

    public record Action(String kind, String args) {
    }

    /** Hidden tags of a reply, in order. */
    public static List<Action> parse(String answer) {
        List<Action> actions = new ArrayList<>();
        // A null reply gives an empty list; the kind is upper-cased because TAG ignores case, and
        // args is the trimmed rest inside the brackets, possibly empty.
        Matcher matcher = TAG.matcher(answer == null ? "" : answer);
        while (matcher.find()) {
            actions.add(new Action(matcher.group(1).toUpperCase(Locale.ROOT), matcher.group(2).trim()));
        }
        return actions;
    }

    /** The reply with all tags removed. */
    public static String strip(String answer) {
        // ANY_TAG also removes bracketed blocks that TAG would not parse, replacing each one and
        // its surrounding whitespace with a single space.
        return ANY_TAG.matcher(answer == null ? "" : answer).replaceAll(" ").trim();
    }

    /**
     * Reacts to a reply: a REFUSE tag, or an action that cannot be granted yet, counts one refusal;
     * the first action that runs resets the count and ends processing.
     */
    static void apply(Minecraft mc, String answer) {
        // However many tags a reply carries, it counts as at most one refusal.
        boolean refused = false;
        for (Action action : parse(answer)) {
            if (action.kind().equals("REFUSE")) {
                refused = true;
                continue;
            }
            // An action asked for before the threshold, or where favors are unavailable, is not
            // run and counts as a refusal.
            if (!granted() || available(mc) != null) {
                refused = true;
                continue;
            }
            // A failed run neither counts nor resets, and the loop tries the next tag. Example:
            // with refusals at 2, a bedrock GIVE fails the banned check, then a diamond GIVE that
            // follows it succeeds and the count returns to 0.
            if (run(mc, action)) {
                refusals = 0;
                return;
            }
        }
        // A reply without tags leaves the counter unchanged.
        if (refused) {
            refusals++;
        }
    }

    /** Executes a granted action, true on success. */
    private static boolean run(Minecraft mc, Action a) {
        String[] args = a.args().isEmpty() ? new String[0] : a.args().split("\\s+");
        MinecraftServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        if (a.kind().equals("GIVE") && args.length >= 1) {
            Identifier id = Identifier.tryParse(args[0].toLowerCase(Locale.ROOT));
            // Only ids in the minecraft namespace are accepted, and banned items and every spawn
            // egg are rejected.
            if (id == null || !id.getNamespace().equals("minecraft")
                    || BANNED.contains(id.getPath()) || id.getPath().endsWith("_spawn_egg")) {
                return false;
            }
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            // An item whose stack is empty, such as air, is rejected.
            if (item == null || new ItemStack(item).isEmpty()) {
                return false;
            }
            // A missing or unparsable count falls back to 1.
            int count = 1;
            try {
                count = args.length > 1 ? Integer.parseInt(args[1]) : 1;
            } catch (NumberFormatException ignored) {
            }
            // Example: a count of 100 for an item that stacks to 16 gives 16, and a count of 0 or
            // less gives 1.
            int stackSize = Math.max(1, Math.min(count, Math.min(64, new ItemStack(item).getMaxStackSize())));
            // The gift is only queued here, yet true is returned at once, so apply resets the
            // counter before the item arrives.
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player != null) {
                    ItemStack stack = new ItemStack(item, stackSize);
                    // If the inventory reports that it could not take the stack, the stack is
                    // dropped at the player's location instead.
                    if (!player.getInventory().add(stack)) {
                        player.spawnAtLocation(player.level(), stack);
                    }
                }
            });
            return true;
        }
        // For three args the middle one is y, and z is always the last one.
        if (a.kind().equals("TP") && (args.length == 2 || args.length == 3)) {
            int x;
            int z;
            Integer y = null;
            try {
                // Flooring maps a value such as -3.7 to block -4, where a plain cast would give
                // -3.
                x = (int) Math.floor(Double.parseDouble(args[0]));
                if (args.length == 3) {
                    y = (int) Math.floor(Double.parseDouble(args[1]));
                }
                z = (int) Math.floor(Double.parseDouble(args[args.length - 1]));
            } catch (NumberFormatException e) {
                return false;
            }
            // Only horizontal distance from the client player's position counts, so a target
            // exactly 3000 blocks away passes and 3001 fails.
            if (Math.hypot(x - mc.player.getX(), z - mc.player.getZ()) > MAX_TP) {
                return false;
            }
            Integer wantedY = y;
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player == null) {
                    return;
                }
                // The target level is always the overworld, which available already required the
                // player to be in.
                ServerLevel level = server.overworld();
                // Loading the target chunk first makes the heightmap below reflect real terrain.
                level.getChunk(x >> 4, z >> 4);
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // The surface height is the default, used whenever the requested y fails the check
                // below.
                int ty = surface;
                // keep the requested height only if there is a floor and two blocks of air from the feet up
                if (wantedY != null && wantedY > level.getMinY() && wantedY < surface
                        && level.getBlockState(new BlockPos(x, wantedY, z)).isAir()
                        && level.getBlockState(new BlockPos(x, wantedY + 1, z)).isAir()
                        && !level.getBlockState(new BlockPos(x, wantedY - 1, z)).isAir()) {
                    ty = wantedY;
                }
                // The player lands in the centre of the block; the empty relative set makes the
                // coordinates absolute, and the current rotation is kept.
                player.teleportTo(level, x + 0.5, ty, z + 0.5, Set.of(),
                        player.getYRot(), player.getXRot(), true);
            });
            return true;
        }
        // Unknown kinds and wrong argument counts fail here.
        return false;
    }
}
