package fr.valrivio.rec2.client.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class AdsTest {
    @Test
    void adsStartAtFifteenMinutesCloseFromTheirBoxAndTheCountIsKept() throws Exception {
        Minecraft mc = TestGame.newWorld("ads");
        // 700 ticks are 35 seconds at 20 ticks a second, far short of fifteen minutes.
        TestGame.ticks(700);
        assertFalse(AdPopup.active());
        // Sets the play time to 15 minutes, when ads begin.
        TestGame.act("chat /rec time 15");
        // The first one comes 10 to 30 seconds later.
        for (int i = 0; i < 620 && !AdPopup.active(); i++) TestGame.ticks(1);
        // The loop above allows 620 ticks, 31 seconds, which covers the whole 10 to 30 second
        // window.
        AdScreen screen = assertInstanceOf(AdScreen.class, mc.gui.screen());
        assertTrue(TestGame.screenText().contains("Ad - Sheep Bedding: sleep on a cloud!"), TestGame.screenText());
        assertEquals(1, Ads.shown());
        TestGame.ticks(10);
        double[] close = screen.closeCenter();
        TestGame.act("click " + close[0] + " " + close[1]);
        assertNull(mc.gui.screen());
        assertFalse(AdPopup.active());

        TestGame.act("chat /rec ad 3");
        TestGame.ticks(1);
        assertEquals(3, AdPopup.current().id());
        // A forced ad does not count.
        assertEquals(1, Ads.shown());
        mc.leaveWorld();
        assertTrue(Files.exists(TestGame.save("ads").resolve("rec2_pubs.dat")));
        mc.openWorld(TestGame.save("ads"));
        TestGame.ticks(1);
        assertEquals(1, Ads.shown());
        // Only counted ads move the order: after one was shown, the next is id 2.
        assertEquals(2, Ads.next().id());
        mc.leaveWorld();
    }
}
