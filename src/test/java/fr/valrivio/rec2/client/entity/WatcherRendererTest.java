package fr.valrivio.rec2.client.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.client.head.PlayerHead;
import fr.valrivio.rec2.entity.WatcherEntity;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

class WatcherRendererTest {
    @Test
    void headsComeFromTheHashAndThePlayersFaceFromTheHeadFileOrTheSkin() throws Exception {
        Minecraft mc = TestGame.newWorld("watcher_look");
        WatcherEntity watcher = Rec2.WATCHER.create(mc.level, EntitySpawnReason.EVENT);
        @SuppressWarnings("unchecked")
        var renderer = (WatcherRenderer) mc.renderer(Rec2.WATCHER);
        int[] seen = new int[3];
        boolean glitched = false;
        // Six hundred ticks give the cycle room to show all three heads and at least one glitch;
        // the checks below fail if a rarer head never comes up.
        for (int age = 0; age < 600; age++) {
            watcher.tickCount = age;
            WatcherRenderState state = renderer.createRenderState();
            renderer.extractRenderState(watcher, state, 0f);
            // seen has three slots, so state.head must stay within 0 to 2 or this throws.
            seen[state.head]++;
            glitched |= state.glitch > 0f;
        }
        // The cube rests most; the camera and the polaroid also show, and glitches come between.
        assertTrue(seen[WatcherRenderState.CUBE] > seen[WatcherRenderState.CAMERA], java.util.Arrays.toString(seen));
        assertTrue(seen[WatcherRenderState.CAMERA] > 0 && seen[WatcherRenderState.POLAROID] > 0, java.util.Arrays.toString(seen));
        assertTrue(glitched);

        // forcedHead is static and outlives this test, so the finally block sets it back to null.
        WatcherRenderer.forcedHead = "player";
        try {
            // With no saved head file, the face falls back to the default skin.
            Files.deleteIfExists(fr.valrivio.rec2.TestGame.save("x").getParent().getParent().resolve("rec2/tete_joueur.png"));
            assertEquals("minecraft:textures/entity/player/wide/steve.png", faceTexture(renderer, watcher));
            Path head = PlayerHead.save(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB));
            assertEquals(head, PlayerHead.headTexture());
            assertEquals("rec2:player_face", faceTexture(renderer, watcher));
            // The file is removed again so later runs start from the skin.
            Files.delete(head);
        } finally {
            WatcherRenderer.forcedHead = null;
            mc.leaveWorld();
        }
    }

    /** The texture the face layer drew with, the last model submitted. */
    private static String faceTexture(WatcherRenderer renderer, WatcherEntity watcher) {
        SubmitNodeStorage storage = new SubmitNodeStorage();
        renderer.draw(watcher, new PoseStack(), storage, new CameraRenderState());
        // The face layer is the last model submitted, so getLast picks its texture.
        return String.valueOf(storage.nodes().getLast().renderType().texture());
    }
}
