package fr.valrivio.rec2.client.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.client.assistant.AssistantConfig;
import fr.valrivio.rec2.client.world.WorldLauncher;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

/**
 * The AI key screen: saved keys, the world it creates or reopens, and which provider it picks.
 */
class AiSetupScreenTest {
    /** Clicks into the key field right of the service's label, where the screen shows it, and types. */
    private static void typeInto(AiSetupScreen.Service service, String text) {
        // Rows are found in the last frame's drawn texts, by their label plus a colon.
        for (GuiGraphicsExtractor.Drawn d : Minecraft.getInstance().render().texts()) {
            if (d.text().equals(service.label() + ":")) {
                // The key field sits 80 pixels right of the label. 2 down lands inside it.
                TestGame.act("click " + (d.x() + 80) + " " + (d.y() + 2));
                TestGame.act("type " + text);
                return;
            }
        }
        // Lists the screen's text, so a renamed row shows what is there instead.
        throw new AssertionError("no row for " + service.label() + " in\n" + TestGame.screenText());
    }

    private static AssistantConfig freshConfig() throws Exception {
        // save("x") is saves/x. Two parents up is the game folder that holds config/. Deleting it
        // and forgetting the settings leaves get() at defaults.
        Files.deleteIfExists(TestGame.save("x").getParent().getParent().resolve("config/rec2/assistant.json"));
        TestGame.forgetAssistantConfig();
        return AssistantConfig.get();
    }

    @Test
    void aKeyIsSavedThenTheCampaignWorldIsCreatedAndLaterReopened() throws Exception {
        Minecraft mc = TestGame.start();
        mc.leaveWorld();
        // Deleted so Start must create the world rather than reopen it.
        TestGame.delete(TestGame.save(WorldLauncher.WORLD_FOLDER));
        freshConfig();
        mc.gui.setScreen(new AiSetupScreen(new TitleScreen()));
        TestGame.ticks(1);
        typeInto(AiSetupScreen.Service.CLAUDE, "sk-claude");
        String created = TestGame.output(() -> TestGame.clickText("Start"));
        assertEquals("sk-claude", AssistantConfig.get().apiKeys.get(AssistantConfig.Provider.ANTHROPIC));
        assertTrue(Files.readString(TestGame.save("x").getParent().getParent().resolve("config/rec2/assistant.json")).contains("sk-claude"));

        // The world is created on the tick after the click, not during it.
        created += TestGame.output(() -> TestGame.ticks(1));
        assertNull(mc.gui.screen());
        assertTrue(created.contains("[screen] creating world \"" + WorldLauncher.WORLD_NAME + "\" (survival, plains only)"), created);
        assertEquals(TestGame.save(WorldLauncher.WORLD_FOLDER), mc.getSingleplayerServer().getWorldPath(
                net.minecraft.world.level.storage.LevelResource.ROOT));
        // A biome far from spawn is still plains.
        assertEquals("plains", mc.getSingleplayerServer().overworld().getUncachedNoiseBiome(1000, 16, -4000)
                .unwrapKey().orElseThrow().identifier().getPath());
        mc.leaveWorld();

        // The folder now exists, so launch joins it instead of creating it.
        assertTrue(WorldLauncher.worldExists(mc));
        String reopened = TestGame.output(() -> {
            WorldLauncher.launch(mc, new TitleScreen());
            TestGame.ticks(1);
        });
        assertTrue(reopened.contains("[screen] joined world " + WorldLauncher.WORLD_FOLDER) && !reopened.contains("creating"), reopened);
        mc.leaveWorld();
    }

    @Test
    void withoutAKeyForTheProviderTheFirstKeyedServiceIsChosenAndFishTurnsTheVoiceOn() throws Exception {
        Minecraft mc = TestGame.start();
        AssistantConfig config = freshConfig();
        // OpenAI is chosen, but no OpenAI key is typed below.
        config.provider = AssistantConfig.Provider.OPENAI;
        mc.gui.setScreen(new AiSetupScreen(new TitleScreen()));
        TestGame.ticks(1);
        // Rows: Claude, OpenAI, Gemini, Mistral, Fish.
        typeInto(AiSetupScreen.Service.MISTRAL, "m-key");
        typeInto(AiSetupScreen.Service.GEMINI, "g-key");
        typeInto(AiSetupScreen.Service.FISH, "fish-key");
        // The choice is applied on Guide. The guide opens at the first row, Claude.
        TestGame.clickText("Guide");
        assertEquals(AssistantConfig.Provider.GEMINI, config.provider);
        assertEquals(AssistantConfig.Tts.FISH, config.tts);
        assertTrue(TestGame.screenText().contains("Open the Anthropic console and sign in."));
        mc.gui.setScreen(null);
    }
}
