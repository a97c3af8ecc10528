package fr.valrivio.rec2.client.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.client.assistant.AssistantConfig;
import fr.valrivio.rec2.client.world.WorldLauncher;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

class AiSetupScreenTest {
    private static EditBox box(Minecraft mc, int index) {
        return (EditBox) mc.gui.screen().widgets().stream().filter(w -> w instanceof EditBox).toList().get(index);
    }

    private static void typeInto(Minecraft mc, int index, String text) {
        EditBox box = box(mc, index);
        TestGame.act("click " + (box.getX() + 2) + " " + (box.getY() + 2));
        TestGame.act("type " + text);
    }

    private static AssistantConfig freshConfig() throws Exception {
        Files.deleteIfExists(TestGame.save("x").getParent().getParent().resolve("config/rec2/assistant.json"));
        TestGame.forgetAssistantConfig();
        return AssistantConfig.get();
    }

    @Test
    void aKeyIsSavedThenTheCampaignWorldIsCreatedAndLaterReopened() throws Exception {
        Minecraft mc = TestGame.start();
        mc.leaveWorld();
        TestGame.delete(TestGame.save(WorldLauncher.WORLD_FOLDER));
        freshConfig();
        mc.gui.setScreen(new AiSetupScreen(new TitleScreen()));
        TestGame.ticks(1);
        typeInto(mc, 0, "sk-claude");
        TestGame.clickText("Start");
        assertEquals("sk-claude", AssistantConfig.get().apiKeys.get(AssistantConfig.Provider.ANTHROPIC));
        assertTrue(Files.readString(TestGame.save("x").getParent().getParent().resolve("config/rec2/assistant.json")).contains("sk-claude"));

        TestGame.ticks(1);
        assertNull(mc.gui.screen());
        assertEquals(TestGame.save(WorldLauncher.WORLD_FOLDER), mc.getSingleplayerServer().getWorldPath(
                net.minecraft.world.level.storage.LevelResource.ROOT));
        assertEquals(WorldLauncher.WORLD_NAME, mc.getSingleplayerServer().levelName());
        assertEquals("plains", mc.getSingleplayerServer().overworld().getUncachedNoiseBiome(1000, 16, -4000)
                .unwrapKey().orElseThrow().identifier().getPath());
        mc.leaveWorld();

        assertTrue(WorldLauncher.worldExists(mc));
        WorldLauncher.launch(mc, new TitleScreen());
        TestGame.ticks(1);
        assertEquals(WorldLauncher.WORLD_NAME, mc.getSingleplayerServer().levelName());
        mc.leaveWorld();
    }

    @Test
    void withoutAKeyForTheProviderTheFirstKeyedServiceIsChosenAndFishTurnsTheVoiceOn() throws Exception {
        Minecraft mc = TestGame.start();
        AssistantConfig config = freshConfig();
        config.provider = AssistantConfig.Provider.OPENAI;
        mc.gui.setScreen(new AiSetupScreen(new TitleScreen()));
        TestGame.ticks(1);
        // Rows: Claude, OpenAI, Gemini, Mistral, Fish.
        typeInto(mc, 3, "m-key");
        typeInto(mc, 2, "g-key");
        typeInto(mc, 4, "fish-key");
        TestGame.clickText("Guide");
        assertEquals(AssistantConfig.Provider.GEMINI, config.provider);
        assertEquals(AssistantConfig.Tts.FISH, config.tts);
        assertTrue(TestGame.screenText().contains("Open the Anthropic console and sign in."));
        mc.gui.setScreen(null);
    }
}
