package fr.valrivio.rec2.client.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.altar.ComputerAltar;
import fr.valrivio.rec2.client.glitch.GlitchLauncher;
import fr.valrivio.rec2.delivery.DeliveryEntities;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class DeliveryClientTest {
    /**
     * The output of one chat line and the two ticks after it.
     */
    private static String say(String line) {
        return TestGame.output(() -> {
            TestGame.act("chat " + line);
            TestGame.ticks(2);
        });
    }

    @Test
    void theEarbudsAreDrawnPutOnAndTheCameraShowsTheFaceForAMoment() {
        Minecraft mc = TestGame.newWorld("earbuds");
        assertTrue(say("/rec earbuds").contains("[chat] Earbuds dropped at your feet."));
        // Drawn with its model, each frame.
        TestGame.ticks(1);
        assertTrue(mc.worldFrame().nodes().stream().anyMatch(n -> n.renderType() != null
                && String.valueOf(n.renderType().texture()).equals("rec2:textures/entity/earbuds.png")));
        // The earbuds were dropped at the player's feet, 0 64 0.
        TestGame.act("use 0 64 0");
        TestGame.ticks(1);
        // Front view, so the face shows.
        assertEquals(CameraType.THIRD_PERSON_FRONT, mc.options.getCameraType());
        // Worn, they are drawn on the player's head.
        assertTrue(mc.worldFrame().nodes().stream().anyMatch(n -> n.model() instanceof EarbudsWornModel));
        // After 70 ticks, 3.5 seconds, the view is back in first person and the earbuds stay worn.
        TestGame.ticks(70);
        assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
        assertEquals(Boolean.TRUE, mc.player.getAttached(DeliveryEntities.EARBUDS_WORN));
        mc.leaveWorld();
    }

    @Test
    void theBuiltAltarStartsTheGlitchAndTheLaughASecondLater() {
        Minecraft mc = TestGame.newWorld("built");
        // The count is kept across tests, so only the rise from this value matters.
        int launches = GlitchLauncher.launchCount;
        // Run on the server thread, as the altar would.
        mc.getSingleplayerServer().execute(ComputerAltar.onBuilt);
        TestGame.ticks(2);
        // Nothing within 2 ticks: the launch is delayed.
        assertEquals(launches, GlitchLauncher.launchCount);
        String out = TestGame.output(() -> TestGame.ticks(25));
        assertEquals(launches + 1, GlitchLauncher.launchCount);
        assertTrue(out.contains("[sound] rec2:rire_demoniaque"), out);
        mc.leaveWorld();
    }

    @Test
    void theBunkerCommandsTakeThePlayerToTheDoorThenInside() {
        Minecraft mc = TestGame.newWorld("bunker_cmd");
        assertTrue(say("/rec bunker").contains("[chat] At the bunker's door."));
        BlockPos door = fr.valrivio.rec2.bunker.BunkerPortal.entrance();
        // A squared distance of 16 means within 4 blocks of the door.
        assertTrue(mc.player.blockPosition().distSqr(door) <= 16);
        assertTrue(say("/rec bunker inside").contains("[chat] In the bunker's basement."));
        assertEquals(fr.valrivio.rec2.bunker.BunkerPortal.basementSpawn(), mc.player.blockPosition());
        mc.leaveWorld();
    }
}
