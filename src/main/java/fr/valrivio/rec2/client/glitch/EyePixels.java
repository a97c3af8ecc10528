package fr.valrivio.rec2.client.glitch;

/**
 * L'œil en pixel art partagé, dessiné notamment par {@link ScreenGlitch}.
 * Légende des symboles de {@link #EYE}:
 * X contour · B pupille · D iris sombre · R iris rouge · W blanc · H reflet · S gris.
 */
public final class EyePixels {

    /** Grille de l'œil ; '.' = transparent. */
    public static final String[] EYE = {
        "......XXXX......",
        "...XXXWWWWXXX...",
        "..XWWWWWWWWWWX..",
        ".XWWWWRRRRWWWWX.",
        "XWWWWRDBBHRWWWWX",
        "XWWWSRDBBBRSWWWX",
        ".XSSSSRRRRSSSSX.",
        "..XSSSSSSSSSSX..",
        "...XXXSSSSXXX...",
        "......XXXX......",
    };

    /**
     * Must match the width of each EYE string and the number of rows. renderEye indexes with these
     * values.
     */
    public static final int COLS = 16;
    public static final int ROWS = 10;

    /** Clignements en ms depuis le début du scare. */
    public static final long[] BLINKS = { 1300L, 2000L };
    /**
     * Each blink lasts this long from its start in BLINKS. Blinks must not overlap, because lid
     * returns the first one that matches.
     */
    public static final long BLINK_MS = 320L;

    private EyePixels() {}

    /** ARGB opaque d'un symbole ; 0 = transparent. */
    public static int color(char c) {
        return switch (c) {
            case 'X' -> 0xFF2E2E2E;   // contour
            case 'D' -> 0xFF5E0C0C;   // iris sombre
            case 'B' -> 0xFF050505;   // pupille
            case 'R' -> 0xFF9A1818;   // rouge autour de la pupille
            case 'W' -> 0xFFE8E8E8;   // blanc de l'œil
            case 'H' -> 0xFFFFFFFF;   // reflet
            case 'S' -> 0xFFC4C4C4;   // gris
            default -> 0;
        };
    }

    /** Fermeture de paupière : 0 ouvert … 1 fermé, pendant un clignement, sinon 0. */
    public static float lid(long scareMs) {
        for (long b : BLINKS) {
            if (scareMs >= b && scareMs < b + BLINK_MS) {
                // Triangle curve: closes from 0 to 1 over the first half of the blink, then
                // reopens.
                float u = (scareMs - b) / (float) BLINK_MS;
                return u < 0.5f ? u * 2f : (1f - u) * 2f;
            }
        }
        return 0f;
    }

    /** La ligne est-elle encore visible à l'instant du clignement (paupière fermante) ? */
    public static boolean rowVisible(int row, float lid) {
        // Rows are hidden symmetrically from the top and bottom. lid 1 gives cover 5, hiding all
        // 10 rows. lid 0.5 gives round(2.5) = 3, leaving rows 3..6.
        int cover = Math.round(lid * ROWS / 2f);
        return row >= cover && row < ROWS - cover;
    }

    /** Trait de paupière affiché quand l'œil est presque fermé. */
    public static boolean showSlit(float lid) {
        // True once cover reaches 4, which is lid >= 0.7. At that point at most two middle rows
        // are left, so a single line stands in for the closed lid.
        return Math.round(lid * ROWS / 2f) >= ROWS / 2 - 1;
    }
}
