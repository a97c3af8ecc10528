package fr.valrivio.rec2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as the README runs it: a game of its own, fed actions on standard input. */
class StartTest {
    /**
     * Runs the game in a separate JVM on this test's class path and returns everything it printed,
     * standard error included.
     */
    private static String play(Path gameDir, String actions) throws Exception {
        Process p = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--gameDir", gameDir.toString()))
                .redirectErrorStream(true)
                .start();
        p.getOutputStream().write(actions.getBytes(StandardCharsets.UTF_8));
        // Closing standard input marks the end of the actions; the process must then exit within
        // 60 seconds.
        p.getOutputStream().close();
        // Reading all the output first keeps the child from blocking on a full pipe; this returns
        // only once the child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void aNewPlayerMeetsTheIntroThenTheDisclaimer(@TempDir Path game) throws Exception {
        String out = play(game, "ticks 160\nlook\n");
        assertTrue(out.contains("[start] main entrypoint fr.valrivio.rec2.Rec2 loaded"), out);
        assertTrue(out.contains("[start] client entrypoint fr.valrivio.rec2.client.Rec2Client loaded"), out);
        int title = out.indexOf("[screen] opened TitleScreen");
        int intro = out.indexOf("[screen] opened IntroScreen");
        int disclaimer = out.indexOf("[screen] opened DisclaimerScreen");
        // A missing screen gives -1 and fails this check, so all three screens must appear, and in
        // this order.
        assertTrue(title >= 0 && title < intro && intro < disclaimer, out);
        assertTrue(out.contains("[text] ") && out.contains("I understand and I agree"), out);
    }

    @Test
    void withConsentGivenTheCampaignWorldOpensStraightAway(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config/rec2"));
        // Consent already given for version 1, together with an existing il_te_voit save, skips
        // the disclaimer.
        Files.writeString(game.resolve("config/rec2/consentement.properties"), "version=1\naccepte=true\n");
        Files.createDirectories(game.resolve("saves/il_te_voit"));
        String out = play(game, "ticks 160\nlook\n");
        assertTrue(out.contains("[screen] opened IntroScreen"), out);
        assertTrue(out.contains("[screen] joined world il_te_voit"), out);
        assertTrue(!out.contains("DisclaimerScreen"), out);
    }
}
