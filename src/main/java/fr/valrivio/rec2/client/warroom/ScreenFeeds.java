package fr.valrivio.rec2.client.warroom;

import com.mojang.blaze3d.platform.NativeImage;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.warroom.WarRoom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * Les images des écrans de la salle de guerre, une texture par contenu : le rejeu des dernières
 * minutes de jeu (GameplayCapture), la carte de la surface (les données de la table
 * holographique), ou de la neige. Seuls les contenus affichés depuis le dernier tick sont redessinés.
 */
public final class ScreenFeeds {
    /** The contents a screen can show. */
    public static final String[] CONTENTS = {"replay", "map", "static"};

    private static final int W = GameplayCapture.W;
    private static final int H = GameplayCapture.H;
    private static final RandomSource RANDOM = RandomSource.create();

    private static final Map<String, DynamicTexture> textures = new HashMap<>();
    private static final Set<String> used = new HashSet<>();
    /** The feeds of the last frame, kept for the end-of-tick redraw. */
    private static final Set<String> shown = new HashSet<>();
    /** The replay's position in the capture ring, in frames. */
    private static int replay;

    private ScreenFeeds() {}

    /** Whether the name is one of CONTENTS. */
    private static boolean known(String content) {
        for (String c : CONTENTS) if (c.equals(content)) return true;
        return false;
    }

    /** The texture a screen with this content shows; unknown contents show the snow. */
    public static Identifier texture(String content) {
        String feed = known(content) ? content : "static";
        used.add(feed);
        Identifier id = Rec2.id("screen_feed/" + feed);
        textures.computeIfAbsent(feed, f -> {
            DynamicTexture texture = new DynamicTexture(() -> "rec2_feed_" + f, new NativeImage(W, H, false));
            Minecraft.getInstance().getTextureManager().register(id, texture);
            return texture;
        });
        return id;
    }

    /** Start of a tick: the feeds the last frames showed are the ones to redraw; nothing is shown yet. */
    public static void beginFrame() {
        shown.clear();
        shown.addAll(used);
        used.clear();
    }

    /** Redraws the feeds shown since the last tick. */
    public static void tick() {
        for (String feed : shown) {
            DynamicTexture texture = textures.get(feed);
            if (texture == null) continue;
            switch (feed) {
                case "replay" -> drawReplay(texture.getPixels());
                case "map" -> drawMap(texture.getPixels());
                default -> drawStatic(texture.getPixels());
            }
            texture.upload();
        }
    }

    /** The captured play, one frame a tick, looping over the ring; snow while it is empty. */
    private static void drawReplay(NativeImage image) {
        int size = GameplayCapture.size();
        byte[] rgb = size == 0 ? null : GameplayCapture.frame(replay++ % size);
        if (rgb == null) {
            drawStatic(image);
            return;
        }
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int i = (y * W + x) * 3;
                image.setPixel(x, y, 0xFF000000 | (rgb[i] & 0xFF) << 16 | (rgb[i + 1] & 0xFF) << 8 | rgb[i + 2] & 0xFF);
            }
        }
    }

    /** The table's terrain seen from above, its story places in red; snow until the table has data. */
    private static void drawMap(NativeImage image) {
        WarRoom.Holo d = HoloMapRenderer.data();
        if (d == null) {
            drawStatic(image);
            return;
        }
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c = x * d.cols() / W;
                int r = y * d.rows() / H;
                image.setPixel(x, y, HoloMapRenderer.terrainColor(d.terrain()[r * d.cols() + c], 1F));
            }
        }
        for (WarRoom.Pin pin : d.pins()) {
            int px = (int) ((pin.x() - d.minX()) / (double) (d.cell() * d.cols()) * W);
            int py = (int) ((pin.z() - d.minZ()) / (double) (d.cell() * d.rows()) * H);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int x = px + dx, y = py + dy;
                    if (x >= 0 && y >= 0 && x < W && y < H) image.setPixel(x, y, pin.real() ? 0xFFFF3830 : 0xFFFFA020);
                }
            }
        }
    }

    private static void drawStatic(NativeImage image) {
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int v = RANDOM.nextInt(256);
                image.setPixel(x, y, 0xFF000000 | v << 16 | v << 8 | v);
            }
        }
    }
}
