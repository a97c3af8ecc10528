package fr.valrivio.rec2.client.ending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.bunker.BunkerDimension;
import fr.valrivio.rec2.client.devices.DeviceChoice;
import fr.valrivio.rec2.client.pc.PcIdentity;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EndingTest {
    @AfterEach
    void leave() {
        Minecraft mc = Minecraft.getInstance();
        mc.leaveWorld();
        mc.gui.setScreen(null);
    }

    /** Runs ticks until the screen is of that type, at most max ticks. */
    private static boolean ticksUntil(Class<?> screen, int max) {
        Minecraft mc = Minecraft.getInstance();
        // Stops early once the screen matches.
        for (int i = 0; i < max && !screen.isInstance(mc.gui.screen()); i++) TestGame.ticks(1);
        return screen.isInstance(mc.gui.screen());
    }

    @Test
    void theWatcherComesInTheWarRoomAndTheFinaleEndsInTheCreditsThenHome() {
        // No camera and no microphone, so the hands step is skipped.
        DeviceChoice.save("", "");
        Minecraft mc = TestGame.newWorld("ending");
        TestGame.act("chat /rec warroom");
        TestGame.ticks(3);
        assertEquals(BunkerDimension.KEY, mc.level.dimension());
        assertEquals(EndingMusic.Track.BUNKER, EndingMusic.current());
        // Twenty seconds in the room, then the watcher stands behind.
        TestGame.ticks(390);
        assertEquals(Ending.Stage.IDLE, Ending.stage());
        TestGame.ticks(20);
        assertEquals(Ending.Stage.BEHIND, Ending.stage());
        // The player turns round to face it.
        TestGame.act("turn 180");
        assertTrue(ticksUntil(EndingScreen.class, 40));
        assertEquals(EndingMusic.Track.WATCHER, EndingMusic.current());
        // No camera: the hands step is skipped; the goodbye names the player, then come the credits.
        String goodbye = "Goodbye, " + PcIdentity.firstName() + ".";
        // At most 3000 ticks. The loop stops once the goodbye shows.
        for (int i = 0; i < 3000 && !TestGame.screenText().contains(goodbye); i++) TestGame.ticks(1);
        assertTrue(TestGame.screenText().contains(goodbye), TestGame.screenText());
        assertTrue(ticksUntil(CreditsScreen.class, 3000));
        TestGame.ticks(1);
        assertEquals(EndingMusic.Track.NONE, EndingMusic.current());
        // A marker in the world folder that the finale was reached.
        Path done = TestGame.save("ending").resolve("rec2_ending.done");
        assertTrue(Files.exists(done));
        // The credits end on the title screen, out of the world (the title screen may play the
        // intro at once, if it has not played yet in this game).
        for (int i = 0; i < 2000 && mc.player != null; i++) TestGame.ticks(1);
        assertNull(mc.player);
        assertTrue(mc.gui.screen() instanceof TitleScreen || mc.gui.screen() instanceof fr.valrivio.rec2.client.intro.IntroScreen,
                String.valueOf(mc.gui.screen()));

        // Back in that world, still in the bunker: sent to the overworld spawn.
        mc.gui.setScreen(null);
        mc.openWorld(TestGame.save("ending"));
        TestGame.ticks(25);
        assertEquals(Level.OVERWORLD, mc.level.dimension());
        assertEquals(64.0, mc.player.getY());
    }

    @Test
    void aWatcherGoneFromBehindThePlayerStartsTheFinaleOver() {
        Minecraft mc = TestGame.newWorld("ending_gone");
        TestGame.act("chat /rec ending");
        TestGame.ticks(2);
        assertEquals(Ending.Stage.BEHIND, Ending.stage());
        // Removing the watcher from behind is what sends the stage back.
        mc.getSingleplayerServer().overworld().getEntity(Ending.watcherId()).discard();
        TestGame.ticks(310);
        assertEquals(Ending.Stage.IDLE, Ending.stage());
    }

    @Test
    void theBunkerMusicStartsAgainAfterTheWorldIsLeft() {
        Minecraft mc = TestGame.newWorld("ending_music");
        Runnable enter = () -> {
            TestGame.act("chat /rec warroom");
            TestGame.ticks(3);
        };
        assertTrue(TestGame.output(enter).contains("[sound] rec2:fin_bunker"));
        mc.leaveWorld();
        mc.openWorld(TestGame.save("ending_music"));
        // Leaving the world lets the bunker music start once more.
        String again = TestGame.output(enter);
        assertTrue(again.contains("[sound] rec2:fin_bunker"), again);
    }

    @Test
    void theCreditsCommandClosesBackToTheGameAndResetClearsTheFinale() throws Exception {
        Minecraft mc = TestGame.newWorld("ending_credits");
        Path done = TestGame.save("ending_credits").resolve("rec2_ending.done");
        // Written so the reset below has a marker to remove.
        Files.writeString(done, "");
        TestGame.act("chat /rec ending credits");
        TestGame.ticks(1);
        assertInstanceOf(CreditsScreen.class, mc.gui.screen());
        assertTrue(TestGame.screenText().contains("REC 2") || TestGame.ticksUntilShown("REC 2", 2000));
        // Skipped with a key after a second: back to the game, still in the world.
        TestGame.act("key space");
        assertInstanceOf(CreditsScreen.class, mc.gui.screen());
        TestGame.ticks(20);
        TestGame.act("key space");
        assertNull(mc.gui.screen());
        assertTrue(mc.player != null);
        TestGame.act("chat /rec ending reset");
        assertFalse(Files.exists(done));
    }

    @Test
    void bothArmsMustBeRaised() {
        // 17 keypoints, each with a confidence of 0.9.
        PoseDetector.Point[] p = new PoseDetector.Point[17];
        // Every point starts at the centre. Only the arms are then set.
        for (int i = 0; i < 17; i++) p[i] = new PoseDetector.Point(0.5f, 0.5f, 0.9f);
        // Wrists above the shoulders (y grows downward).
        p[PoseDetector.LEFT_SHOULDER] = new PoseDetector.Point(0.6f, 0.6f, 0.9f);
        p[PoseDetector.RIGHT_SHOULDER] = new PoseDetector.Point(0.4f, 0.6f, 0.9f);
        p[PoseDetector.LEFT_ELBOW] = new PoseDetector.Point(0.65f, 0.45f, 0.9f);
        p[PoseDetector.RIGHT_ELBOW] = new PoseDetector.Point(0.35f, 0.45f, 0.9f);
        p[PoseDetector.LEFT_WRIST] = new PoseDetector.Point(0.65f, 0.2f, 0.9f);
        p[PoseDetector.RIGHT_WRIST] = new PoseDetector.Point(0.35f, 0.2f, 0.9f);
        assertTrue(PoseDetector.handsUp(p));
        // One arm down is enough to fail.
        p[PoseDetector.RIGHT_WRIST] = new PoseDetector.Point(0.35f, 0.9f, 0.9f);
        p[PoseDetector.RIGHT_ELBOW] = new PoseDetector.Point(0.35f, 0.8f, 0.9f);
        assertFalse(PoseDetector.handsUp(p));
        p[PoseDetector.LEFT_WRIST] = new PoseDetector.Point(0.65f, 0.9f, 0.9f);
        p[PoseDetector.LEFT_ELBOW] = new PoseDetector.Point(0.65f, 0.8f, 0.9f);
        assertFalse(PoseDetector.handsUp(p));
        assertFalse(PoseDetector.handsUp(null));
        // No MoveNet weights ship: no body tracking.
        assertFalse(PoseDetector.ready());
    }

    @Test
    void withoutTrackingRaisedHandsAreSeenAsMotionAtTheSides() {
        HandsCheck check = new HandsCheck();
        // Three bytes per pixel.
        byte[] still = new byte[HandsCheck.W * HandsCheck.H * 3];
        check.fake(still);
        check.takeReference();
        for (int i = 0; i < 10; i++) {
            // Frames equal to the reference show no motion.
            check.fake(still.clone());
            assertFalse(check.handsUp());
        }
        // Both side strips light up, frame after frame.
        for (int i = 0; i < 8; i++) {
            byte[] moved = still.clone();
            // The top half of the outer quarters, on both sides: x under W/4 or over 3W/4. The
            // value 200 stands out against the zeros of the reference.
            for (int y = 0; y < HandsCheck.H / 2; y++) {
                for (int x = 0; x < HandsCheck.W; x++) {
                    if (x < HandsCheck.W / 4 || x > HandsCheck.W * 3 / 4) {
                        int o = (y * HandsCheck.W + x) * 3;
                        moved[o] = moved[o + 1] = moved[o + 2] = (byte) 200;
                    }
                }
            }
            check.fake(moved);
            // Checked on each frame. After eight moving frames it reports hands up.
            check.handsUp();
        }
        assertTrue(check.handsUp());
    }
}
