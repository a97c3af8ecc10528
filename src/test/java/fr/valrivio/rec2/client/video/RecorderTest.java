package fr.valrivio.rec2.client.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.valrivio.rec2.TestGame;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class RecorderTest {
    @Test
    void aClipNeedsThreeSecondsOfPlayAndShrinksToWhatThereIs() {
        Minecraft mc = TestGame.newWorld("recorder");
        // Fifty ticks is 2.5 seconds of play, under the three a clip needs, so null. After 90
        // ticks (4.5 seconds) there is a clip.
        TestGame.ticks(50);
        assertNull(Recorder.pickClip(mc.level, UcubeVideos.CLIP_TICKS, 100));
        TestGame.ticks(40);
        List<Recorder.Frame> clip = Recorder.pickClip(mc.level, UcubeVideos.CLIP_TICKS, 100);
        assertNotNull(clip);
        // The clip shrinks to every recorded frame, so its length equals Recorder.size().
        assertEquals(Recorder.size(), clip.size());
        mc.leaveWorld();
    }
}
