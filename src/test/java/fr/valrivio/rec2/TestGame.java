package fr.valrivio.rec2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

/** Starts the game once per test run, as the start does, and opens fresh worlds in it. */
public final class TestGame {
    /**
     * Guarded by the synchronized start: the game is started at most once per JVM.
     */
    private static boolean started;

    private TestGame() {
    }

    public static synchronized Minecraft start() {
        if (!started) {
            // Set before starting, so a failed start is not retried; later calls just return the
            // instance.
            started = true;
            try {
                Main.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return Minecraft.getInstance();
    }

    /** Forgets the assistant's settings held in memory, as a new game start does: the next read loads the file. */
    public static void forgetAssistantConfig() throws ReflectiveOperationException {
        // Reaches the private static field by its name, so renaming that field breaks this only at
        // run time.
        java.lang.reflect.Field instance = fr.valrivio.rec2.client.assistant.AssistantConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static Path save(String name) {
        return FabricLoader.getInstance().getGameDir().resolve("saves").resolve(name);
    }

    /** Opens a new world of that name (any earlier one is deleted first). */
    public static Minecraft newWorld(String name) {
        Minecraft mc = start();
        // Leaving first means the folder deleted below is not the world the game has open.
        mc.leaveWorld();
        delete(save(name));
        mc.openWorld(save(name));
        return mc;
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) Minecraft.getInstance().tick();
    }

    public static void act(String line) {
        Main.act(line);
    }

    /** Clicks the first text on screen that contains {@code text}, as the start's "click TEXT" does. */
    public static void clickText(String text) {
        act("click " + text);
    }

    /** All the text the open screen draws, one piece a line. */
    public static String screenText() {
        StringBuilder out = new StringBuilder();
        for (GuiGraphicsExtractor.Drawn d : Minecraft.getInstance().render().texts()) out.append(d.text()).append('\n');
        return out.toString();
    }

    /** What the game printed while it ran the action ([chat], [block], ... lines). */
    public static String output(Runnable action) {
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true, java.nio.charset.StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally, so an action that throws does not leave standard output
            // captured.
            System.setOut(old);
        }
        String text = out.toString(java.nio.charset.StandardCharsets.UTF_8);
        // Echoed to the real output so the text still shows in the test log.
        old.print(text);
        return text;
    }

    /** Ticks at real-time pace until the screen or the HUD shows the text; false after the timeout. */
    public static boolean ticksUntilShown(String text, long millis) {
        // Wall-clock timeout. With the 20 ms pause, the screen is checked at most about 50 times a
        // second.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Minecraft.getInstance().tick();
            if (screenText().contains(text) || hudText().contains(text)) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** All the text the HUD draws, one piece a line. */
    public static String hudText() {
        // Renders a frame first so the HUD text read below matches the current state.
        Minecraft.getInstance().render();
        StringBuilder out = new StringBuilder();
        for (GuiGraphicsExtractor.Drawn d : Minecraft.getInstance().hudFrame().texts()) out.append(d.text()).append('\n');
        return out.toString();
    }

    public static void delete(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse path order puts each file before its parent folder, so every folder is empty
            // when its turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
