package fr.valrivio.rec2.client.ads;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Fixed catalogue of twenty popup ads, each with an escalation level from 1 to 10, a wide or tall
 * layout, a title translation key and the time each animation frame stays on screen. The texture
 * path comes from the id, and both the source frame size and the on-screen size come only from the
 * wide flag.
 */
public record Ad(int id, int level, boolean wide, String title, int frameMs) {

    /**
     * Each texture is a vertical strip of FRAMES frames of srcW by srcH pixels, and the drawing
     * code selects a frame by its vertical offset.
     */
    public static final int FRAMES = 6;
    /**
     * Ids run from 1 to 20 in list order, so id n sits at index n - 1, which byId depends on.
     */
    public static final List<Ad> ALL = List.of(
        new Ad(1, 1, true, "rec2.ads.title.sheep_bedding", 180),
        new Ad(2, 1, false, "rec2.ads.title.you_won", 180),
        new Ad(3, 1, false, "rec2.ads.title.infinite_torch", 180),
        new Ad(4, 2, true, "rec2.ads.title.amazoom", 180),
        new Ad(5, 2, false, "rec2.ads.title.creep_insurance", 180),
        new Ad(6, 3, true, "rec2.ads.title.pickaxe_plus", 180),
        new Ad(7, 3, false, "rec2.ads.title.you_won", 180),
        new Ad(8, 4, false, "rec2.ads.title.blackout_curtains", 180),
        new Ad(9, 4, true, "rec2.ads.title.clapet", 180),
        new Ad(10, 5, false, "rec2.ads.title.you_won", 200),
        new Ad(11, 5, false, "rec2.ads.title.sweet_sleep", 220),
        new Ad(12, 6, true, "rec2.ads.title.blocks_hearts", 220),
        new Ad(13, 6, false, "rec2.ads.title.you_won", 220),
        new Ad(14, 7, true, "rec2.ads.title.sheep_bedding", 260),
        new Ad(15, 7, false, "rec2.ads.title.locksmith", 240),
        new Ad(16, 8, false, "rec2.ads.title.as_seen_on_tv", 160),
        new Ad(17, 8, true, "rec2.ads.title.andesite_headstones", 260),
        new Ad(18, 9, false, "rec2.ads.title.you_won", 200),
        new Ad(19, 9, true, "rec2.ads.title.look_behind_you", 300),
        new Ad(20, 10, false, "rec2.ads.title.you", 160));

    public static Ad byId(int id) {
        // Out-of-range ids are clamped instead of failing: 0 or a negative id gives ad 1, and 25
        // gives ad 20.
        return ALL.get(Math.max(1, Math.min(ALL.size(), id)) - 1);
    }

    public Identifier texture() {
        // %02d pads to two digits, so id 7 maps to pub07.png and id 12 to pub12.png.
        return Identifier.fromNamespaceAndPath("rec2", String.format("textures/gui/pubs/pub%02d.png", id));
    }

    public int srcW() {
        return wide ? 512 : 384;
    }

    public int srcH() {
        return wide ? 192 : 288;
    }

    /**
     * Display sizes keep the source aspect ratio: 200/512 and 75/192 are both 0.390625, and
     * 132/384 and 99/288 are both 0.34375.
     */
    public int w() {
        return wide ? 200 : 132;
    }

    public int h() {
        return wide ? 75 : 99;
    }
}
