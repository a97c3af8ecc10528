// Stand-in for the host's start: loads the mod's entrypoints from fabric.mod.json, runs game ticks and
// reads the player's actions from standard input, one a line, printing what the game shows.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        FabricLoader.setGameDir(gameDir);
        start();
        Minecraft.getInstance().gui.setScreen(new TitleScreen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; Minecraft.getInstance().isRunning() && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                act(line);
            } catch (ActionError e) {
                System.out.println("[start] action failed: " + e.getMessage());
            } catch (RuntimeException | Error crash) {
                // The game or the mod failed: the run ends, as the game would crash.
                crash.printStackTrace();
                System.exit(1);
            }
        }
    }

    /** Creates and calls the entrypoints fabric.mod.json names: main ones, then client ones. */
    public static List<String> start() throws Exception {
        JsonObject mod;
        try (InputStream in = Main.class.getResourceAsStream("/fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        List<String> loaded = new ArrayList<>();
        for (String kind : List.of("main", "client")) {
            if (!entrypoints.has(kind)) continue;
            for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
                // Fabric Loader also accepts an entry written as an object with a value and an
                // adapter, or a "Class::member" reference; in this stub getAsString or
                // Class.forName fails on these.
                String name = e.getAsString();
                Object entry = Class.forName(name).getDeclaredConstructor().newInstance();
                if (entry instanceof ModInitializer m) m.onInitialize();
                if (entry instanceof ClientModInitializer c) c.onInitializeClient();
                System.out.println("[start] " + kind + " entrypoint " + name + " loaded");
                loaded.add(name);
            }
        }
        return loaded;
    }

    /** Plays one action of the player. */
    public static void act(String line) {
        Minecraft mc = Minecraft.getInstance();
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "ticks" -> {
                int n = (int) number(rest);
                for (int i = 0; i < n; i++) mc.tick();
            }
            case "wait" -> {
                // Real time passes, 20 ticks a second: for what happens off the game thread (an AI's answer).
                long end = System.nanoTime() + (long) (number(rest) * 1e9);
                while (System.nanoTime() < end) {
                    mc.tick();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            case "look" -> look(mc);
            case "click" -> {
                double[] p = rest.trim().matches("-?[0-9.]+ +-?[0-9.]+") ? numbers(rest) : textPosition(mc, rest.trim());
                mc.mouseX = p[0];
                mc.mouseY = p[1];
                MouseButtonEvent event = new MouseButtonEvent(p[0], p[1], new MouseButtonInfo(1, 0));
                if (mc.gui.screen() != null) mc.gui.screen().mouseClicked(event, false);
                if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(event);
            }
            case "key" -> {
                KeyEvent event = new KeyEvent(keyCode(rest.trim()), keyCode(rest.trim()), 0);
                if (mc.gui.screen() != null) mc.gui.screen().keyPressed(event);
                if (mc.gui.screen() != null) mc.gui.screen().keyReleased(event);
            }
            case "type" -> rest.codePoints().forEach(cp -> {
                if (mc.gui.screen() != null) mc.gui.screen().charTyped(new CharacterEvent(cp, 0));
            });
            case "scroll" -> {
                // The mouse wheel at the cursor: up for a positive count, down for a negative one.
                if (mc.gui.screen() != null) mc.gui.screen().mouseScrolled(mc.mouseX, mc.mouseY, 0, number(rest));
            }
            case "chat" -> mc.sendChat(rest);
            case "hold", "release" -> {
                int code = keyCode(rest.trim());
                for (KeyMapping mapping : KeyMappingHelper.MAPPINGS) {
                    if (mapping.key() == code) mapping.setDown(words[0].equals("hold"));
                }
            }
            case "world" -> mc.openWorld(FabricLoader.getInstance().getGameDir().resolve("saves").resolve(rest.trim()));
            case "quit" -> mc.leaveWorld();
            case "goto" -> {
                double[] p = numbers(rest);
                mc.player.setPos(p[0], p[1], p[2]);
                System.out.printf(java.util.Locale.ROOT, "[tp] Player to %.2f %.2f %.2f%n", p[0], p[1], p[2]);
            }
            case "walk" -> {
                // Straight ahead, level, the way the player faces.
                double n = number(rest);
                double yaw = Math.toRadians(mc.player.getYRot());
                mc.player.setPos(mc.player.getX() - Math.sin(yaw) * n, mc.player.getY(), mc.player.getZ() + Math.cos(yaw) * n);
                System.out.printf(java.util.Locale.ROOT, "[tp] Player to %.2f %.2f %.2f%n", mc.player.getX(), mc.player.getY(), mc.player.getZ());
            }
            case "turn" -> {
                mc.player.setYRot(mc.player.getYRot() + (float) number(rest));
                System.out.printf(java.util.Locale.ROOT, "[tp] Player turns to %.0f%n", mc.player.getYRot());
            }
            case "drop" -> {
                String[] w = rest.trim().split(" ");
                ServerPlayer sp = mc.serverPlayer();
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(w[0]));
                sp.level().addFreshEntity(new ItemEntity(sp.level(), sp.getX(), sp.getY(), sp.getZ(),
                        new ItemStack(item, w.length > 1 ? (int) number(w[1]) : 1)));
            }
            case "use" -> {
                double[] p = numbers(rest);
                use(mc, new BlockPos((int) p[0], (int) p[1], (int) p[2]));
            }
            default -> throw new ActionError("unknown action: " + words[0]);
        }
        mc.sync();
        if (mc.getSingleplayerServer() != null) mc.getSingleplayerServer().flush();
    }

    /** SDL scancodes: letters a 4 .. z 29, digits 1 30 .. 0 39, enter 40, escape 41, backspace 42, tab 43, space 44. */
    static int keyCode(String name) {
        return switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "enter" -> 40;
            case "escape" -> 41;
            case "backspace" -> 42;
            case "tab" -> 43;
            case "space" -> 44;
            case "alt" -> 226;
            default -> name.length() == 1 && Character.isLetter(name.charAt(0)) ? Character.toLowerCase(name.charAt(0)) - 'a' + 4
                    : name.length() == 1 && Character.isDigit(name.charAt(0)) ? (name.charAt(0) == '0' ? 39 : name.charAt(0) - '1' + 30)
                    : (int) number(name);
        };
    }

    /** Where the screen shows that text (the [X] of a close box included), to click it. */
    private static double[] textPosition(Minecraft mc, String text) {
        GuiGraphicsExtractor frame = mc.render();
        for (GuiGraphicsExtractor.Drawn d : frame.texts()) {
            if (d.text().contains(text)) return new double[] {d.x() + 3, d.y() + 4};
        }
        if (text.equals("[X]") && mc.gui.screen() != null) {
            try {
                if (mc.gui.screen().getClass().getMethod("closeCenter").invoke(mc.gui.screen()) instanceof double[] at) return at;
            } catch (ReflectiveOperationException ignored) {
                // No close box on this screen.
            }
        }
        throw new ActionError("nothing shows \"" + text + "\"");
    }

    /** Prints the open screen and the text of a fresh frame, top to bottom. */
    private static void look(Minecraft mc) {
        GuiGraphicsExtractor frame = mc.render();
        System.out.println("[screen] " + (mc.gui.screen() == null ? "none" : mc.gui.screen().describe()));
        java.util.Comparator<GuiGraphicsExtractor.Drawn> order =
                java.util.Comparator.comparingInt(GuiGraphicsExtractor.Drawn::y).thenComparingInt(GuiGraphicsExtractor.Drawn::x);
        frame.texts().stream().sorted(order).forEach(t -> System.out.println("[text] " + t.x() + "," + t.y() + " " + t.text()));
        // A close box drawn without text (the ads' red X) is shown where the screen says it is.
        if (mc.gui.screen() != null) {
            try {
                Object c = mc.gui.screen().getClass().getMethod("closeCenter").invoke(mc.gui.screen());
                if (c instanceof double[] at) System.out.println("[text] " + (int) at[0] + "," + (int) at[1] + " [X]");
            } catch (ReflectiveOperationException ignored) {
                // No close box on this screen.
            }
        }
        mc.hudFrame().texts().stream().sorted(order).forEach(t -> System.out.println("[hud] " + t.x() + "," + t.y() + " " + t.text()));
    }

    private static double[] numbers(String text) {
        String[] w = text.trim().split(" +");
        double[] out = new double[w.length];
        for (int i = 0; i < w.length; i++) out[i] = number(w[i]);
        return out;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new ActionError("not a number: " + text.trim());
        }
    }

    /** An action the start can't carry out; anything the game or the mod throws ends the run instead. */
    public static final class ActionError extends RuntimeException {
        ActionError(String message) {
            super(message);
        }
    }

    /** Right click at the block: a pickable entity standing there if any, else the block (client side, then server). */
    private static void use(Minecraft mc, BlockPos pos) {
        ServerPlayer sp = mc.serverPlayer();
        AABB cell = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
        for (Entity e : sp.level().getEntities(sp, cell, Entity::isPickable)) {
            System.out.println("[entity] Player uses " + e);
            e.interact(sp, InteractionHand.MAIN_HAND);
            return;
        }
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        BlockState state = mc.level.getBlockState(pos);
        System.out.println("[block] Player uses " + state + " at " + pos.toShortString());
        state.getBlock().use(state, mc.level, pos, mc.player, hit);
        state.getBlock().use(sp.level().getBlockState(pos), sp.level(), pos, sp, hit);
    }
}
