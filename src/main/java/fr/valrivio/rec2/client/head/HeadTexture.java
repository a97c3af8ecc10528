package fr.valrivio.rec2.client.head;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Génère la texture de tête (256x128) à partir d'un visage 32x32 : cheveux
// répandus sur le crâne, visage conservé tel quel en face, calque de cheveux
// longs ajouté quand les côtés du visage sont couverts de cheveux.
public final class HeadTexture {
    public static final int FACE = 32;
    // Page de tête : 8x4 cases de 32 px = 256x128.
    public static final int WIDTH = 256;
    public static final int HEIGHT = 128;
    // Disposition du calque des cheveux longs, en unités de 4 px sur la page.
    public static final int LONG_U = 0;
    public static final int LONG_V = 16;
    public static final int LONG_W = 8;
    public static final int LONG_H = 8;
    public static final int LONG_D = 2;
    // Décalage en X du calque extérieur sur la page.
    public static final int LAYER_X = FACE * 4;

    public record Result(BufferedImage face, BufferedImage head, boolean longHair) {}

    private final BufferedImage face;
    private final BufferedImage head = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    // Couleurs des 4 premières lignes du visage.
    private final List<Integer> hairColors;
    // Couleurs de cheveux assez éloignées de la peau.
    private final List<Integer> hairPalette = new ArrayList<>();
    private final int skin;
    private final int skinShade;
    private final int skinDark;
    private final int sideBottom;
    private final boolean longHair;

    private HeadTexture(BufferedImage face) {
        this.face = face;
        this.hairColors = topColors();
        // The skin tone is the most frequent colour in columns 10 to 21, rows 8 to 13. The area is
        // fixed and never empty, so orElseThrow cannot fire on a 32x32 face.
        this.skin = mostCommon(10, 22, 8, 14);
        this.skinShade = scale(skin, 0.92);
        this.skinDark = scale(skin, 0.82);
        // Ne garde que les couleurs assez distinctes de la peau.
        for (int c : hairColors) if (distance(c, skin) >= 60) hairPalette.add(c);
        this.sideBottom = sideBottom();
        // Long hair means the sides stay mostly hair down to row 28 or lower. This flag also
        // changes the hairline, the back and the extra layer.
        this.longHair = sideBottom >= 28;
    }

    public static Result build(BufferedImage picture) {
        BufferedImage face = toGrid(picture);
        HeadTexture t = new HeadTexture(face);
        return new Result(face, t.paint(), t.longHair);
    }

    // Réduit une image à une grille 32x32 par moyenne du centre de chaque case.
    static BufferedImage toGrid(BufferedImage picture) {
        BufferedImage out = new BufferedImage(FACE, FACE, BufferedImage.TYPE_INT_ARGB);
        // Each grid cell covers cw by ch source pixels. A 320 px wide picture gives cw = 10, so
        // cell x = 0 averages source columns 3 to 6, its middle 40 %.
        double cw = picture.getWidth() / (double) FACE;
        double ch = picture.getHeight() / (double) FACE;
        for (int y = 0; y < FACE; y++) {
            for (int x = 0; x < FACE; x++) {
                // Zone de la source couverte par cette case, réduite de 30 % de
                // chaque côté.
                int x0 = (int) Math.round((x + 0.3) * cw);
                // At least one source pixel per cell, even when the picture is smaller than 32 px
                // and cw is below 1.
                int x1 = Math.max(x0 + 1, (int) Math.round((x + 0.7) * cw));
                int y0 = (int) Math.round((y + 0.3) * ch);
                int y1 = Math.max(y0 + 1, (int) Math.round((y + 0.7) * ch));
                long r = 0, g = 0, b = 0, n = 0;
                for (int py = y0; py < y1 && py < picture.getHeight(); py++) {
                    for (int px = x0; px < x1 && px < picture.getWidth(); px++) {
                        int c = picture.getRGB(px, py);
                        r += c >> 16 & 0xff; g += c >> 8 & 0xff; b += c & 0xff; n++;
                    }
                }
                // If the clamped range falls outside the picture, n is 0 and the cell becomes
                // black instead of dividing by zero.
                n = Math.max(n, 1);
                // Source alpha is dropped, so every grid pixel is opaque.
                out.setRGB(x, y, 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n));
            }
        }
        return out;
    }

    private BufferedImage paint() {
        // --- Dessus : cheveux ---
        fill(1, 0, (x, y) -> hair(x, y));

        // --- Dessous : peau sombre ---
        fill(2, 0, (x, y) -> skinShade);

        // --- Face avant : le visage tel quel ---
        fill(1, 1, (x, y) -> face.getRGB(x, y));

        // --- Côtés : peau sous la ligne des cheveux, cheveux au-dessus ---
        fill(0, 1, (x, y) -> side(31 - x, y, 0));
        fill(2, 1, (x, y) -> side(x, y, 31));

        // --- Arrière : cheveux ; en coupe courte, peau ombrée à partir de la
        //     rangée 25 ---
        fill(3, 1, (x, y) -> y < (longHair ? 32 : 25) ? hair(x, y) : skinShade);

        // --- Calque : dessus en cheveux, mèches du visage en face ---
        fill(5, 0, (x, y) -> hair(x, y));
        fill(5, 1, (x, y) -> frontStrand(x, y) ? face.getRGB(x, y) : 0);

        // --- Calque : mèches des côtés ---
        fill(4, 1, (x, y) -> sideTuft(31 - x, y, 0) ? hair(x, y) : 0);
        fill(6, 1, (x, y) -> sideTuft(x, y, 31) ? hair(x, y) : 0);

        // --- Calque arrière : cheveux, bas dentelé en coupe courte ---
        fill(7, 1, (x, y) -> (longHair || y < 27 - (x % 5 == 0 ? 2 : 0)) ? hair(x, y) : 0);

        // --- Calque des cheveux longs ---
        if (longHair) {
            // s = 4, so the layer sits at u=0, v=64 with w=h=32 and d=8, all in page pixels.
            int s = FACE / 8;
            int u = LONG_U * s, v = LONG_V * s, w = LONG_W * s, h = LONG_H * s, d = LONG_D * s;
            // Dessus et dessous du calque.
            rect(u + d, v, w, d, (x, y) -> hair(x, y));
            rect(u + d + w, v, w, d, (x, y) -> hair(x, y + 3));
            // Faces pendantes, au bas dentelé.
            Pixel hanging = (x, y) -> y < h - jag(x) * 2 ? hair(x, y + 7) : 0;
            rect(u, v + d, d, h, hanging);
            rect(u + d, v + d, w, h, hanging);
            rect(u + d + w, v + d, d, h, hanging);
            rect(u + 2 * d + w, v + d, w, h, hanging);
        }
        return head;
    }

    private static int jag(int x) {
        return (x % 4 == 1 ? 2 : 0) + (x % 7 == 3 ? 1 : 0);
    }

    // Première ligne (à partir de 4) où les bords du visage ne sont plus surtout
    // des cheveux.
    private int sideBottom() {
        for (int y = 4; y < FACE; y++) {
            int hair = 0;
            // Only the three outer columns on each side are tested. A row ends the hair when fewer
            // than 4 of these 6 pixels are hair.
            for (int x : new int[]{0, 1, 2, 29, 30, 31})
                if (isHair(face.getRGB(x, y))) hair++;
            if (hair < 4) return y;
        }
        // No such row means the sides are hair all the way down, and longHair will be true.
        return FACE;
    }

    // --- primitives -----------------------------------------------------

    private interface Pixel {
        int at(int x, int y);
    }

    // Peint un rectangle de la page de tête.
    private void rect(int x0, int y0, int w, int h, Pixel pixel) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) head.setRGB(x0 + x, y0 + y, pixel.at(x, y));
    }

    // Peint une case 32x32 de la page de tête.
    private void fill(int cellX, int cellY, Pixel pixel) {
        for (int y = 0; y < FACE; y++)
            for (int x = 0; x < FACE; x++)
                head.setRGB(cellX * FACE + x, cellY * FACE + y, pixel.at(x, y));
    }

    private int side(int d, int y, int edge) {
        // The three columns nearest the face repeat its edge column at 94 % brightness, so the
        // join stays seamless.
        if (d < 3) return scale(face.getRGB(edge, y), 0.94);
        if (y < hairline(d)) return hair(d, y);
        // Oreille : dessin fixe sur le côté.
        int ex = d - 13, ey = y - 16;
        if (ex >= 0 && ex < 4 && ey >= 0 && ey < 7
                && !(ey == 0 && ex == 3) && !(ey == 6 && ex == 3)) {
            if (ex == 3) return skinShade;
            return (ex == 1 && ey >= 2 && ey <= 4) ? skinDark : scale(skin, 0.97);
        }
        // Below row 23 the skin darkens by 2 % per row, down to 0.84 at row 31.
        return y < 24 ? skin : scale(skin, 1.0 - (y - 23) * 0.02);
    }

    private int hairline(int d) {
        // Long : tout le côté en cheveux. Sinon, ligne interpolée du bas de la
        // frange vers l'arrière du crâne.
        if (longHair) return 32;
        // The front starts at sideBottom but never above row 9. With sideBottom = 12, d = 31 gives
        // line 26, and d = 15 gives 18.8 before the ear cap lowers it to 14.
        int front = Math.max(9, sideBottom), back = 26;
        float t = d / 31f;
        float line = front + (back - front) * t;
        // Au-dessus de l'oreille, la ligne ne descend pas sous la rangée 14.
        if (d >= 11 && d <= 19) line = Math.min(line, 14);
        // noise * 3 truncates to 0..2, so the hairline moves by -1, 0 or +1 per column.
        return Math.round(line) + (int) (noise(d, 3) * 3) - 1;
    }

    private boolean sideTuft(int d, int y, int edge) {
        if (d < 3) return false;
        // Some columns get one extra row of tuft, chosen by a second noise salt.
        return y < hairline(d) + (noise(d, 7) > 0.55f ? 1 : 0) && y >= 0;
    }

    private boolean frontStrand(int x, int y) {
        if (!isHair(face.getRGB(x, y))) return false;
        // En haut : mèche si toute la colonne au-dessus est en cheveux, ou si
        // elle est reliée au bord sur les colonnes extérieures.
        if (y < 12) {
            for (int yy = 0; yy < y; yy++) {
                if (!isHair(face.getRGB(x, yy)))
                    return x < 5 || x > 26 ? connectedToEdge(x, y) : false;
            }
            return true;
        }
        // Plus bas : seulement sur les colonnes extérieures, au-dessus de
        // sideBottom et reliée au bord.
        if (x >= 5 && x <= 26) return false;
        return y < sideBottom && connectedToEdge(x, y);
    }

    private boolean connectedToEdge(int x, int y) {
        // Left half checks columns 0..x, right half checks x..31. The run from the strand to its
        // nearest edge must be all hair.
        int from = x < FACE / 2 ? 0 : x, to = x < FACE / 2 ? x : FACE - 1;
        for (int xx = from; xx <= to; xx++)
            if (!isHair(face.getRGB(xx, y))) return false;
        return true;
    }

    // Hachage déterministe 0..1 (aucun Random : la génération doit être stable).
    private static float noise(int value, int salt) {
        // Integer multiplications wrap on overflow; that is fine here because only determinism
        // matters. The low 16 bits map to 0..1.
        int h = value * 668265261 ^ salt * 374761393;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        return (h & 0xFFFF) / 65535f;
    }

    // ---------------------------------------------------------------------
    // Échantillonnage de la couleur de cheveu sur le visage lui-même.
    // ---------------------------------------------------------------------

    private int hair(int x, int y) {
        int band = y / 6;
        // Hair texture is taken from rows 0 to 5 of the face. Each 6-row band is shifted by 11
        // columns so that stacked bands do not repeat in line.
        int c = face.getRGB(Math.floorMod(x + band * 11, FACE), Math.floorMod(y, 6));
        // A sample too close to skin is replaced by a palette colour chosen by a fixed hash of
        // position. An empty palette keeps the raw sample.
        if (hairPalette.isEmpty() || distance(c, skin) >= 60) return c;
        int h = Math.floorMod(x * 73 + y * 151 + band * 37, hairPalette.size());
        return hairPalette.get(h);
    }

    // Vrai si la couleur n'est pas proche de la peau mais proche d'une couleur
    // du haut du visage.
    private boolean isHair(int c) {
        // Colours within 40 of the skin are never hair, even when they appear in the top rows.
        if (distance(c, skin) < 40) return false;
        for (int h : hairColors) if (distance(c, h) < 34) return true;
        return false;
    }

    private List<Integer> topColors() {
        List<Integer> colors = new ArrayList<>();
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < FACE; x++) colors.add(face.getRGB(x, y));
        return colors;
    }

    private int mostCommon(int x0, int x1, int y0, int y1) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                counts.merge(face.getRGB(x, y) & ~0x070707, 1, Integer::sum);
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow()
            .getKey() | 0xFF000000;
    }

    private static int scale(int c, double factor) {
        // Channels are truncated, not clamped. Every factor used here is at most 1, so a channel
        // cannot exceed 255.
        int r = (int) ((c >> 16 & 0xFF) * factor);
        int g = (int) ((c >> 8 & 0xFF) * factor);
        int b = (int) ((c & 0xFF) * factor);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static double distance(int a, int b) {
        int dr = (a >> 16 & 0xFF) - (b >> 16 & 0xFF);
        int dg = (a >> 8 & 0xFF) - (b >> 8 & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        // Euclidean RGB distance, ranging from 0 to about 441. The thresholds 34, 40 and 60 are on
        // this scale.
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }
}
