/*
 * Stores the assistant's user settings as a lazily loaded singleton, read from and written to a
 * JSON file under the loader's config directory with Gson. The provider, speech-to-text and
 * text-to-speech choices are enums whose display labels come from translation keys, falling back
 * to built-in labels when no translation exists. API keys and model overrides are kept per
 * provider, and apiKey(), model() and isReady() resolve them against the selected provider. On
 * load, fixNulls repairs null or blank fields using a fresh default instance.
 */
package fr.valrivio.rec2.client.assistant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.resources.language.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AssistantConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("rec2").resolve("assistant.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Each constant carries a display fallback, the model used when no override is set, and a
     * vision flag. COMPATIBLE has an empty default model, so it needs a user-entered model.
     */
    public enum Provider {
        ANTHROPIC("Claude (Anthropic)", "claude-haiku-5-5", true),
        OPENAI("ChatGPT (OpenAI)", "gpt-6-luna", true),
        GEMINI("Gemini (Google)", "gemini-3.5-flash-lite", true),
        MISTRAL("Mistral", "mistral-small-latest", true),
        DEEPSEEK("DeepSeek", "deepseek-chat", false),
        COMPATIBLE("OpenAI-compatible (OpenRouter, Ollama...)", "", true);

        public final String label;
        public final String defaultModel;
        public final boolean vision;

        Provider(String label, String defaultModel, boolean vision) {
            this.label = label;
            this.defaultModel = defaultModel;
            this.vision = vision;
        }

        public String label() {
            // The key is built from the lowercased constant name; for example, MISTRAL looks up
            // "rec2.assistant.provider.mistral".
            return translated("rec2.assistant.provider." + name().toLowerCase(Locale.ROOT), label);
        }
    }

    public enum Stt {
        AUTO("Automatic"),
        OPENAI("OpenAI (gpt-4o-mini-transcribe)"),
        GEMINI("Gemini"),
        COMPATIBLE("OpenAI-compatible (Groq...)"),
        WINDOWS("Windows, offline");
        public final String label;
        Stt(String label) { this.label = label; }

        public String label() {
            return translated("rec2.assistant.stt." + name().toLowerCase(Locale.ROOT), label);
        }
    }

    public enum Tts {
        OFF("Off"),
        WINDOWS("Windows, offline"),
        FISH("Fish Audio");
        public final String label;
        Tts(String label) { this.label = label; }

        public String label() {
            return translated("rec2.assistant.tts." + name().toLowerCase(Locale.ROOT), label);
        }
    }

    private static String translated(String key, String fallback) {
        String text = I18n.get(key);
        // I18n.get returns the key itself when it has no translation, and that case is detected
        // here by equality.
        return text.equals(key) ? fallback : text;
    }

    public Provider provider = Provider.ANTHROPIC;
    /**
     * Keys and model overrides are kept per provider, so switching provider keeps each one's
     * entries.
     */
    public Map<Provider, String> apiKeys = new EnumMap<>(Provider.class);

    public Map<Provider, String> models = new EnumMap<>(Provider.class);

    /**
     * Checked by isReady only when the provider is COMPATIBLE.
     */
    public String compatibleBaseUrl = "https://openrouter.ai/api/v1";

    public Stt stt = Stt.AUTO;
    public String compatibleSttModel = "whisper-large-v3-turbo";
    public Tts tts = Tts.WINDOWS;

    public String fishApiKey = "";
    static final String DEFAULT_FISH_VOICE = "4f2a0684dd0247dda68f339738c780e6";

    /**
     * fixNulls restores DEFAULT_FISH_VOICE when the saved id is null or blank.
     */
    public String fishVoiceId = DEFAULT_FISH_VOICE;
    public String fishModel = "s2.1-pro";

    public float voiceVolume = 0.9f;

    public boolean sendScreenshot = true;

    public boolean listenToChat = true;

    /**
     * Assistant.ask places this text at the start of the system prompt.
     */
    public String persona = DEFAULT_PERSONA;
    static final String DEFAULT_PERSONA = String.join(" ",
            "You are the voice assistant inside the AMAZOOM earbuds the player is wearing in Minecraft.",
            "You help them while they play: answer their questions about the game (recipes, survival, where to go, what to do, what is in front of them)",
            "using the game context provided with each message, and the screenshot when there is one.",
            "The messages they type in the chat are also passed on to you.",
            "Speak as if out loud: one to three short sentences, no markdown, no lists, no emoji.",
            "If you don't know, just say so.");

    // Former default persona; a saved config still holding it is moved to the current default on load.
    private static final String OLD_DEFAULT_PERSONA = String.join(" ",
            "Tu es l'assistant vocal des écouteurs AMAZOOM que porte le joueur dans Minecraft.",
            "Tu l'aides en jouant : réponds à ses questions sur le jeu (recettes, survie, où aller,",
            "quoi faire, ce qu'il a devant lui) en t'appuyant sur le contexte de jeu fourni avec",
            "chaque message, et sur la capture d'écran quand il y en a une.",
            "Les messages qu'il tape dans le chat te sont aussi transmis.",
            "Réponds en français, comme à l'oral : une à trois phrases courtes, sans markdown,",
            "sans liste, sans emoji.",
            "Si tu ne sais pas, dis-le simplement.");

    /**
     * Created on the first get() call and reused afterwards; there is no locking around that first
     * creation.
     */
    private static AssistantConfig instance;

    public static AssistantConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    public String apiKey() {
        // A missing entry becomes "", and surrounding whitespace is trimmed.
        return apiKeys.getOrDefault(provider, "").trim();
    }

    public String model() {
        String m = models.getOrDefault(provider, "").trim();
        // A blank override falls back to the default; for example, "  " saved for MISTRAL yields
        // "mistral-small-latest".
        return m.isEmpty() ? provider.defaultModel : m;
    }

    public String apiKey(Provider p) {
        return apiKeys.getOrDefault(p, "").trim();
    }

    public boolean isReady() {
        // COMPATIBLE needs a base URL and a model but no key; every other provider needs only a
        // non-empty trimmed key.
        if (provider == Provider.COMPATIBLE) {
            return !compatibleBaseUrl.isBlank() && !model().isBlank();
        }
        return !apiKey().isEmpty();
    }

    private static AssistantConfig load() {
        if (Files.exists(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE)) {
                AssistantConfig config = GSON.fromJson(reader, AssistantConfig.class);
                // Gson returns null for an empty file, which falls through to defaults just like a
                // parse error does.
                if (config != null) {
                    config.fixNulls();
                    return config;
                }
            } catch (Exception e) {
                LOGGER.warn("Impossible de lire {}, réglages par défaut", FILE, e);
            }
        }
        // Defaults are returned without being written, so the file appears only after save().
        return new AssistantConfig();
    }

    /**
     * Gson keeps constructor defaults for keys absent from the file, but an explicit JSON null
     * overwrites them; this restores those fields, and also replaces a saved former default
     * persona.
     */
    private void fixNulls() {
        AssistantConfig d = new AssistantConfig();
        if (provider == null) provider = d.provider;
        if (apiKeys == null) apiKeys = new EnumMap<>(Provider.class);
        if (models == null) models = new EnumMap<>(Provider.class);
        if (compatibleBaseUrl == null) compatibleBaseUrl = d.compatibleBaseUrl;
        if (stt == null) stt = d.stt;
        if (compatibleSttModel == null) compatibleSttModel = d.compatibleSttModel;
        if (tts == null) tts = d.tts;
        if (fishApiKey == null) fishApiKey = "";
        if (fishVoiceId == null || fishVoiceId.isBlank()) fishVoiceId = DEFAULT_FISH_VOICE;
        if (fishModel == null || fishModel.isBlank()) fishModel = d.fishModel;
        if (persona == null || persona.isBlank() || persona.equals(OLD_DEFAULT_PERSONA)) persona = d.persona;
    }

    public void save() {
        try {
            // Creates the rec2 folder first. Failures are logged rather than thrown, so callers
            // cannot tell whether the write succeeded.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(this, writer);
            }
        } catch (Exception e) {
            LOGGER.error("Impossible d'enregistrer {}", FILE, e);
        }
    }
}
