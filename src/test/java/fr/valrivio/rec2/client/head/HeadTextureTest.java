package fr.valrivio.rec2.client.head;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class HeadTextureTest {
    @Test
    void buildMakesTheHeadPage() {
        BufferedImage picture = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(60, 40, 20));
        g.fillRect(0, 0, 120, 160);
        g.setColor(new Color(230, 190, 160));
        g.fillOval(20, 30, 80, 110);
        g.dispose();

        HeadTexture.Result result = HeadTexture.build(picture);
        assertEquals(256, result.head().getWidth());
        assertEquals(128, result.head().getHeight());
        assertEquals(HeadTexture.FACE, result.face().getWidth());
    }
}
