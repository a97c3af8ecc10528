package fr.valrivio.rec2.client.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.client.assistant.AssistantConfig;
import fr.valrivio.rec2.client.haunt.EyeLock;
import fr.valrivio.rec2.client.haunt.LiveScreen;
import fr.valrivio.rec2.client.video.SurveillanceScreen;
import fr.valrivio.rec2.client.video.UcubeVideos;
import fr.valrivio.rec2.entity.WatcherEntity;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PcScreenTest {
    private static final BlockPos COMPUTER = new BlockPos(3, 64, 3);

    @AfterEach
    void leave() {
        Minecraft.getInstance().gui.setScreen(null);
        Minecraft.getInstance().leaveWorld();
        // The unlocked map outlives a world, as in one game session: the next test starts clean.
        FoufleMap.forceUnlocked = false;
        FoufleMap.close();
    }

    /** A story world with the computer standing at COMPUTER. */
    private static Minecraft withComputer(String world) {
        Minecraft mc = TestGame.newWorld(world);
        // UPDATE_ALL sends the change to clients, so the client sees a computer to use.
        mc.getSingleplayerServer().overworld().setBlock(COMPUTER, Rec2.COMPUTER.defaultBlockState(), Block.UPDATE_ALL);
        return mc;
    }

    private static PcScreen openPc(Minecraft mc) {
        // These coordinates must match COMPUTER.
        TestGame.act("use 3 64 3");
        PcScreen pc = assertInstanceOf(PcScreen.class, mc.gui.screen());
        // The boot screen (once per game), then the desktop.
        TestGame.ticks(120);
        return pc;
    }

    private static void click(double[] at) {
        // Each centre is a pair of GUI coordinates, x then y.
        TestGame.act("click " + at[0] + " " + at[1]);
    }

    @Test
    void theComputerBootsToTheDesktopAndPlaysTheNewVideo() {
        Minecraft mc = withComputer("pc_video");
        PcScreen pc = openPc(mc);
        String desk = TestGame.screenText();
        assertTrue(desk.contains("Ucube") && desk.contains("Settings") && desk.contains("start"), desk);
        // The taskbar clock shows as HH:MM.
        assertTrue(desk.matches("(?s).*\\d\\d:\\d\\d.*"), desk);
        TestGame.act("key escape");

        // Ten minutes in, the next video is a clip of the player, recorded as they play.
        TestGame.act("chat /rec time 12");
        // 200 ticks (ten seconds) give the recorded clip time to be listed before it is counted.
        TestGame.ticks(200);
        assertEquals(1, UcubeVideos.videos().size());
        pc = openPc(mc);
        click(pc.ucubeIconCenter());
        assertTrue(TestGame.screenText().contains("CAM_01 - player spotted"), TestGame.screenText());
        click(pc.videoRowCenter(0));
        assertInstanceOf(SurveillanceScreen.class, mc.gui.screen());
        assertTrue(TestGame.screenText().contains("CAM 01"));
        // Twenty seconds lets the clip play out and hand back to the PC screen.
        TestGame.ticks(400);
        assertInstanceOf(PcScreen.class, mc.gui.screen());
    }

    /** Drags Ucube's window by its title bar, left of the close button. */
    private static void dragWindow(PcScreen pc, double dx, double dy) {
        double[] close = pc.closeButtonCenter();
        // The grab point is 80 pixels left of the close button, which lies on the title bar.
        MouseButtonEvent grab = new MouseButtonEvent(close[0] - 80, close[1], new MouseButtonInfo(1, 0));
        pc.mouseClicked(grab, false);
        pc.mouseDragged(grab, dx, dy);
        pc.mouseReleased(grab);
    }

    @Test
    void theUcubeWindowTakesNoClickOnWhatIsDrawnAboveOrBelowIt() {
        Minecraft mc = withComputer("pc_window");
        PcScreen pc = openPc(mc);
        click(pc.ucubeIconCenter());
        // Dragged by its title bar to the left edge, the window covers the settings icon.
        dragWindow(pc, -400, 0);
        click(pc.settingsIconCenter());
        assertFalse(pc.isSettingsOpen());
        // Dragged down, its body lies under the taskbar, whose Start button still takes the click.
        dragWindow(pc, 0, 400);
        // The point (5, height − 5) lies on the Start button at the bottom-left. The click sound
        // shows that the taskbar, not the window, took it.
        String heard = TestGame.output(() -> TestGame.act("click 5 " + (mc.guiHeight() - 5)));
        assertTrue(heard.contains("ui.button.click"), heard);
    }

    @Test
    void theMailArrivesAtTwentyMinutesAndOpensFromItsBalloon() {
        Minecraft mc = withComputer("pc_mail");
        TestGame.act("chat /rec time 21");
        TestGame.ticks(3);
        assertTrue(UcubeVideos.mailArrived());
        // No webcam clip was filmed: no attachment.
        assertEquals("", UcubeVideos.mailFile());
        PcScreen pc = openPc(mc);
        String before = TestGame.screenText();
        assertTrue(before.contains("You have 1 unread mail."));
        click(pc.mailMessageCenter());
        String text = TestGame.screenText();
        assertTrue(text.contains("Your first video is online!") && text.contains("(no attachment)"), text);
        // Read: the mail icon's unread badge is gone (the other "1" is Ucube's new video).
        assertEquals(before.lines().filter("1"::equals).count() - 1, text.lines().filter("1"::equals).count(), text);
    }

    @Test
    void theLiveStreamTakesNoClickUntilItHasEnded() {
        Minecraft mc = TestGame.newWorld("pc_live");
        TestGame.act("chat /rec live");
        TestGame.act("chat /rec video play");
        TestGame.ticks(2);
        assertInstanceOf(LiveScreen.class, mc.gui.screen());
        // (200, 120) lies inside the stream. While it plays, the click must change nothing.
        TestGame.act("click 200 120");
        assertInstanceOf(LiveScreen.class, mc.gui.screen());
        // Twenty ticks past the cut leave time for the ended text to show.
        TestGame.ticks(LiveScreen.CUT_TICK + 20);
        assertTrue(TestGame.screenText().contains("STREAM ENDED"), TestGame.screenText());
        TestGame.act("click 200 120");
        // After the end, a click closes the stream and leaves no screen.
        assertNull(mc.gui.screen());
    }

    @Test
    void theStoryCommandsStartTheirScenes() {
        Minecraft mc = withComputer("pc_scenes");
        // Nowhere visited yet: no place to film empty.
        TestGame.act("chat /rec video empty");
        // With no visited place, nothing is added.
        assertEquals(0, UcubeVideos.videos().size());
        TestGame.act("chat /rec live");
        assertTrue(UcubeVideos.videos().getFirst().live);
        TestGame.act("chat /rec watcher");
        TestGame.ticks(3);
        assertEquals(1, mc.getSingleplayerServer().overworld()
                .getEntitiesOfClass(WatcherEntity.class, new AABB(-80, 0, -80, 80, 120, 80)).size());
        TestGame.act("chat /rec eye");
        // The lock waits for its voice (here, its failure), 15 seconds at most.
        for (int i = 0; i < 400 && !(mc.gui.screen() instanceof EyeLock); i++) TestGame.ticks(1);
        assertInstanceOf(EyeLock.class, mc.gui.screen());
        // Fifteen seconds on, the lock has closed by itself.
        TestGame.ticks(300);
        assertNull(mc.gui.screen());

        PcScreen pc = openPc(mc);
        TestGame.act("chat /rec pc error");
        TestGame.ticks(30);
        // "pc error" raises a DATA event.
        assertEquals(PcEvents.Kind.DATA, PcEvents.current());
        assertTrue(TestGame.screenText().contains("System error"), TestGame.screenText());
        // The error's button leads to its "too late" step; the second click closes it.
        click(pc.eventButtonCenter(null));
        // One tick lets the stage change before it is read.
        TestGame.ticks(1);
        assertEquals(1, PcEvents.stage());
        click(pc.eventButtonCenter(null));
        assertNull(PcEvents.current());
        TestGame.act("key escape");

        TestGame.act("chat /rec map");
        // The map window opens first and its data loads a few ticks later.
        TestGame.ticks(5);
        assertInstanceOf(PcScreen.class, mc.gui.screen());
        assertTrue(FoufleMap.isWindowOpen());
        TestGame.ticks(5);
        assertNotNull(FoufleMap.data());
        assertTrue(FoufleMap.data().route().length > 1);
    }

    @Test
    void theSettingsWindowSavesTheProviderAndListsNoMicrophoneHere() throws Exception {
        Minecraft mc = withComputer("pc_settings");
        PcScreen pc = openPc(mc);
        click(pc.settingsIconCenter());
        String text = TestGame.screenText();
        assertTrue(text.contains("AI") && text.contains("Model:") && text.contains("API key:"), text);
        // The AI list, its last entry (the OpenAI-compatible server), then OK.
        click(pc.settingsCenter("Intelligence"));
        // Index 5 is the last of six entries; adding an entry changes what this picks.
        click(pc.settingsCenter("liste:Intelligence:5"));
        click(pc.settingsCenter("onglet:Voix"));
        assertTrue(TestGame.screenText().contains("none"), TestGame.screenText());
        click(pc.settingsCenter("ok"));
        // OK writes config/rec2/assistant.json. Both the file and the live config are checked.
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("rec2/assistant.json"));
        assertTrue(saved.contains("\"provider\": \"COMPATIBLE\""), saved);
        assertEquals(AssistantConfig.Provider.COMPATIBLE, AssistantConfig.get().provider);
    }

    @Test
    void leavingAndRejoiningKeepsTheSchedule() {
        Minecraft mc = withComputer("pc_rejoin");
        TestGame.act("chat /rec time 21");
        TestGame.act("chat /rec live");
        TestGame.ticks(5);
        int elapsed = UcubeVideos.elapsed();
        int videos = UcubeVideos.videos().size();
        mc.leaveWorld();
        // Leaving empties the list in memory, while the schedule stays in rec2_ucube.dat in the
        // save.
        assertEquals(0, UcubeVideos.videos().size());
        assertTrue(Files.exists(TestGame.save("pc_rejoin").resolve("rec2_ucube.dat")));
        mc.openWorld(TestGame.save("pc_rejoin"));
        TestGame.ticks(1);
        assertEquals(videos, UcubeVideos.videos().size());
        assertTrue(UcubeVideos.mailArrived());
        // The clock may have moved on after rejoining, but never back.
        assertTrue(UcubeVideos.elapsed() >= elapsed);
    }

    @Test
    void anEyeLockWaitingForTheStreamStaysWithItsWorld() {
        // First, a lock is asked for while a stream plays, and that world is left. The next world
        // must not show that lock in its 400 ticks.
        Minecraft mc = TestGame.newWorld("pc_lock_other");
        TestGame.act("chat /rec live");
        TestGame.act("chat /rec video play");
        TestGame.ticks(2);
        TestGame.act("chat /rec eye");
        mc.leaveWorld();
        mc = TestGame.newWorld("pc_lock");
        String shown = TestGame.output(() -> TestGame.ticks(400));
        assertFalse(shown.contains("EyeLock"), shown);

        // Forty minutes in, the lock waits for the stream to close; the world is left before it does.
        TestGame.act("chat /rec live");
        TestGame.act("chat /rec video play");
        TestGame.ticks(2);
        // Forty-one minutes in, with the live screen up, the lock holds off until the stream
        // closes.
        TestGame.act("chat /rec time 41");
        TestGame.ticks(2);
        assertInstanceOf(LiveScreen.class, mc.gui.screen());
        mc.leaveWorld();
        mc.openWorld(TestGame.save("pc_lock"));
        // After rejoining, the lock comes back with its own world.
        for (int i = 0; i < 400 && !(mc.gui.screen() instanceof EyeLock); i++) TestGame.ticks(1);
        assertInstanceOf(EyeLock.class, mc.gui.screen());
    }

    @Test
    void popUpsWaitForTheVideoClockAndTheDesktop() {
        Minecraft mc = withComputer("pc_popups");
        // Before four minutes of the video clock, no pop-up comes on its own.
        assertFalse(PcEvents.automatic());
        TestGame.act("chat /rec time 5");
        assertTrue(PcEvents.automatic());
        PcScreen pc = openPc(mc);
        // The first one comes 10 to 25 seconds after the desktop shows.
        int waited = 0;
        // Capped at 600 ticks (30 seconds), past the 25-second upper bound.
        while (PcEvents.current() == null && waited < 600) {
            TestGame.ticks(1);
            waited++;
        }
        assertNotNull(PcEvents.current());
        // Not at once: openPc already spent at most 120 of those ticks on the desktop.
        assertTrue(waited >= 80, "after " + waited + " ticks");
        // A dialog outlives the screen: dismissed with its buttons, so the next desktop is clean.
        for (int i = 0; i < 2000 && PcEvents.modal(); i++) {
            TestGame.ticks(1);
            double[] button = pc.eventButtonCenter(null);
            if (button != null) click(button);
        }
        assertFalse(PcEvents.modal());
    }

    @Test
    void theMapGivesTheAssistantTheWayToTheBunker() {
        Minecraft mc = withComputer("pc_hint");
        // This skips the unlock. leave() resets it too, should an assertion fail first.
        FoufleMap.forceUnlocked = true;
        // There is no hint before any bunker exists.
        assertNull(FoufleMap.assistantHint(mc));
        TestGame.act("chat /rec bunker");
        TestGame.act("chat /rec bunker");
        TestGame.ticks(3);
        String hint = FoufleMap.assistantHint(mc);
        // At the door, facing it.
        assertTrue(hint.matches("The portal \\(the bunker entrance, the one Foufle Map shows\\): [34] blocks away.*"), hint);
        assertTrue(hint.contains("straight ahead relative to where they are looking"), hint);
        FoufleMap.forceUnlocked = false;
    }
}
