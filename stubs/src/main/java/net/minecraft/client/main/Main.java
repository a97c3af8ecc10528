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
import net.minecraft.client.Minecraft;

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
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            act(line);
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
                String name = e.getAsString();
                Object entry;
                try {
                    entry = Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException | NoClassDefFoundError missing) {
                    System.out.println("[start] " + kind + " entrypoint " + name + " not loaded: not built yet");
                    continue;
                }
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
                int n = Integer.parseInt(rest.trim());
                for (int i = 0; i < n; i++) mc.tick();
            }
            case "look" -> System.out.println("[screen] " + (mc.gui.screen() == null ? "none" : mc.gui.screen().describe()));
            case "chat" -> System.out.println("[chat] <Player> " + rest);
            default -> System.out.println("[start] unknown action: " + words[0]);
        }
    }
}
