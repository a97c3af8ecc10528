package fr.valrivio.rec2.client.head;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class HeadTextureTest {
    private static final Color SKIN = new Color(230, 190, 160);

    /** A face on a wall, with hair either over the whole top and down the sides or only a cap. */
    private static BufferedImage picture(boolean longHair) {
        // The first 22 rows are always hair. For long hair the whole wall is hair too, so the hair
        // runs down the sides; for short hair the wall is near-white.
        BufferedImage picture = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(longHair ? new Color(60, 40, 20) : new Color(245, 245, 245));
        g.fillRect(0, 0, 120, 160);
        g.setColor(new Color(60, 40, 20));
        g.fillRect(0, 0, 120, 22);
        g.setColor(SKIN);
        g.fillOval(20, 30, 80, 110);
        g.dispose();
        return picture;
    }

    @Test
    void theFaceGivesTheSkinAndTheHairLength() {
        HeadTexture.Result longHaired = HeadTexture.build(picture(true));
        assertTrue(longHaired.longHair());
        // The front face shows the skin; the long-hair layer is painted.
        assertEquals(SKIN.getRGB(), longHaired.head().getRGB(HeadTexture.FACE + 16, HeadTexture.FACE + 16));
        // The shift keeps the alpha byte: 0xFF is opaque and painted, 0 is transparent and left
        // empty.
        assertEquals(0xFF, longHaired.head().getRGB(HeadTexture.LONG_U + 12, HeadTexture.LONG_V * 4 + 12) >>> 24);

        HeadTexture.Result shortHaired = HeadTexture.build(picture(false));
        assertFalse(shortHaired.longHair());
        // No long-hair layer on the page.
        assertEquals(0, shortHaired.head().getRGB(HeadTexture.LONG_U + 12, HeadTexture.LONG_V * 4 + 12) >>> 24);
    }
}
