package fr.valrivio.rec2.client.warroom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.bunker.BunkerDimension;
import fr.valrivio.rec2.warroom.ScreenEntity;
import fr.valrivio.rec2.warroom.WarRoom;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class WarRoomClientTest {
    private static String say(String line) {
        // Two ticks give the server time to answer before the output is read.
        return TestGame.output(() -> {
            TestGame.act("chat " + line);
            TestGame.ticks(2);
        });
    }

    private static List<ScreenEntity> screens(Minecraft mc) {
        // This box spans the war room in the bunker dimension.
        return mc.getSingleplayerServer().getLevel(BunkerDimension.KEY)
                .getEntitiesOfClass(ScreenEntity.class, new AABB(-20, 60, 0, 20, 80, 60));
    }

    /** Whether the feed's texture has a pixel drawn. */
    private static boolean drawn(Minecraft mc, String feed) {
        // Feed textures are taken to be DynamicTexture. Any non-zero pixel counts as drawn, since
        // 0 is transparent black.
        var image = ((DynamicTexture) mc.getTextureManager().getTexture(Rec2.id("screen_feed/" + feed))).getPixels();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) if (image.getPixel(x, y) != 0) return true;
        }
        return false;
    }

    @Test
    void theWarRoomAndItsScreensAnswerTheirCommands() {
        Minecraft mc = TestGame.newWorld("warroom");
        assertTrue(say("/rec warroom").contains("[chat] Welcome to the war room."));
        assertEquals(BunkerDimension.KEY, mc.level.dimension());
        assertEquals(WarRoom.ENTRY, mc.player.position());
        // A new war room holds three screens.
        assertEquals(3, screens(mc).size());

        // Facing the room's west wall, whose face is at x -16.
        TestGame.act("goto 0.47 65 22.5");
        // Yaw 90 faces −X, the west wall, and a pitch of 0 keeps the aim level.
        TestGame.act("turn 90");
        mc.player.setXRot(0);
        TestGame.ticks(2);
        // The sizes are width then height, in blocks.
        assertTrue(say("/rec screen add 4 2.25 replay").contains("[chat] Screen 4 x 2.25 added, showing replay."));
        assertEquals(4, screens(mc).size());
        // Resize and content act on the screen aimed at. Heights print with two decimals.
        assertTrue(say("/rec screen resize 3 1.5").contains("[chat] Screen resized to 3 x 1.50."));
        assertTrue(say("/rec screen content map").contains("[chat] The screen now shows map."));
        String list = say("/rec screen list");
        assertTrue(list.contains("[chat] 4 screen(s):") && list.contains("- 3 x 1.50, map, at -16 "), list);
        // Set on the wall's face, 0.04 off it.
        assertTrue(screens(mc).stream().anyMatch(s -> Math.abs(s.getX() + 15.96) < 1e-6), list);
        assertTrue(say("/rec screen types").contains("[chat] Screen contents: replay, map, static"));
        assertTrue(say("/rec screen remove").contains("[chat] Screen removed."));
        assertEquals(3, screens(mc).size());

        // Aimed at the floor or at no screen: refused.
        TestGame.act("turn 90");
        // A pitch of 90 looks straight down.
        mc.player.setXRot(90);
        assertTrue(say("/rec screen add 4 2 replay").contains("[chat] Aim at a wall."));
        assertTrue(say("/rec screen remove").contains("[chat] Aim at a screen."));

        // Drawn, the table asks the server for the surface; the screens show their feeds.
        TestGame.ticks(40);
        assertTrue(HoloMapRenderer.ready());
        WarRoom.Holo holo = HoloMapRenderer.data();
        // The terrain is a 48 × 48 grid, flattened into one array.
        assertEquals(48 * 48, holo.terrain().length);
        for (String feed : ScreenFeeds.CONTENTS) assertTrue(drawn(mc, feed), feed);
        mc.leaveWorld();
    }

    @Test
    void playInTheOverworldIsCapturedUntilAScreenOpensAndLeavingForgetsIt() throws Exception {
        Minecraft mc = TestGame.newWorld("capture");
        for (int n = 1; n <= 4; n++) {
            // One capture comes every EVERY ticks. Waiting up to 100 × 20 ms = 2 seconds covers
            // the shrinking thread.
            TestGame.ticks(GameplayCapture.EVERY);
            // Each capture is shrunk off the game thread.
            for (int i = 0; i < 100 && GameplayCapture.size() < n; i++) Thread.sleep(20);
        }
        assertEquals(4, GameplayCapture.size());
        // /assistant opens a screen, so four more periods must add nothing.
        TestGame.act("chat /assistant");
        TestGame.ticks(GameplayCapture.EVERY * 4);
        assertEquals(4, GameplayCapture.size());
        mc.leaveWorld();
        // Leaving the world drops every capture.
        assertEquals(0, GameplayCapture.size());
    }
}
