package fr.valrivio.rec2.client.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssistantConfigTest {
    /**
     * The real config file under the game's config folder; these tests overwrite it.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("rec2").resolve("assistant.json");

    /**
     * Each test starts with no file and no cached settings, so get() falls back to defaults.
     */
    @BeforeEach
    void clean() throws Exception {
        Files.deleteIfExists(file);
        TestGame.forgetAssistantConfig();
    }

    @Test
    void saveThenLoadKeepsTheSettings() throws Exception {
        AssistantConfig config = AssistantConfig.get();
        config.provider = AssistantConfig.Provider.MISTRAL;
        config.apiKeys.put(AssistantConfig.Provider.MISTRAL, " m-key ");
        config.listenToChat = false;
        config.save();
        // Drops the cached object so get() must read the saved file.
        TestGame.forgetAssistantConfig();

        AssistantConfig read = AssistantConfig.get();
        assertEquals(AssistantConfig.Provider.MISTRAL, read.provider);
        // The key was stored with spaces and is read back trimmed.
        assertEquals("m-key", read.apiKey());
        // No model was set, so Mistral's default model is used.
        assertEquals("mistral-small-latest", read.model());
        assertFalse(read.listenToChat);
        assertTrue(read.isReady());
    }

    @Test
    void missingEmptyOrBrokenFileGivesDefaults() throws Exception {
        assertEquals(AssistantConfig.Provider.ANTHROPIC, AssistantConfig.get().provider);
        Files.createDirectories(file.getParent());
        // Empty, unparsable and partial files all load without error.
        for (String content : new String[] {"", "{ not json", "{\"provider\":\"GEMINI\"}"}) {
            Files.writeString(file, content);
            TestGame.forgetAssistantConfig();
            AssistantConfig config = AssistantConfig.get();
            assertEquals(content.contains("GEMINI") ? AssistantConfig.Provider.GEMINI : AssistantConfig.Provider.ANTHROPIC,
                    config.provider);
            // fields missing from the file come back with their defaults, not null
            assertEquals("https://openrouter.ai/api/v1", config.compatibleBaseUrl);
            assertEquals(AssistantConfig.Stt.AUTO, config.stt);
            assertFalse(config.isReady());
        }
    }

    @Test
    void compatibleIsReadyWithUrlAndModelButNoKey() {
        // COMPATIBLE is ready once it has a model and a non-blank base URL; no key is needed.
        AssistantConfig config = new AssistantConfig();
        config.provider = AssistantConfig.Provider.COMPATIBLE;
        assertFalse(config.isReady());
        config.models.put(AssistantConfig.Provider.COMPATIBLE, "llama3");
        assertTrue(config.isReady());
        config.compatibleBaseUrl = " ";
        assertFalse(config.isReady());
    }
}
