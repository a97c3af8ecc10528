package fr.valrivio.rec2.client.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.delivery.DeliveryEntities;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.ai.CompatibleAiServer;

/**
 * Chat with an AI server over HTTP, powers read from replies, speech engines, mood tiers and game
 * context. One server is shared by all tests and started once.
 */
class AssistantTest {
    private static CompatibleAiServer server;
    /**
     * The saved settings file. The first test compares its text before and after a chat.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("rec2").resolve("assistant.json");

    @BeforeAll
    static void startAi() throws Exception {
        // Port 0 lets the system pick a free port, so baseUrl() is the only way to know where the
        // server is.
        server = new CompatibleAiServer(0);
        server.start();
    }

    @AfterAll
    static void stopAi() {
        server.stop();
        // No test here leaves its world, so the last one is left here.
        Minecraft.getInstance().leaveWorld();
    }

    /** The COMPATIBLE provider pointed at the stand-in AI server, no voice, saved. */
    private static AssistantConfig useStandIn() throws Exception {
        // Forgotten first, so settings changed by an earlier test are not reused.
        TestGame.forgetAssistantConfig();
        AssistantConfig config = AssistantConfig.get();
        config.provider = AssistantConfig.Provider.COMPATIBLE;
        config.compatibleBaseUrl = server.baseUrl();
        config.models.put(AssistantConfig.Provider.COMPATIBLE, "stand-in");
        config.tts = AssistantConfig.Tts.OFF;
        // Without this, the "chat ..." lines below would not reach the AI.
        config.listenToChat = true;
        config.save();
        return config;
    }

    /** A server on 127.0.0.1 that keeps the body of the last request at that path and gives the reply. */
    private static com.sun.net.httpserver.HttpServer serve(String path, String reply,
            java.util.concurrent.atomic.AtomicReference<String> sent) throws java.io.IOException {
        var http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(path, ex -> {
            // ISO-8859-1 maps each byte to one char, so any body, audio included, becomes a string
            // without decoding errors and ASCII text in it can still be found.
            sent.set(new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
            byte[] out = reply.getBytes();
            // The length is given up front, so the client reads exactly these bytes.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            // Without close the exchange stays open and the client keeps waiting.
            ex.close();
        });
        http.start();
        return http;
    }

    /** A new world, with the earbuds on. */
    private static Minecraft wearing(String world) {
        Minecraft mc = TestGame.newWorld(world);
        // Set on the server player. The two ticks pass before any test acts on the world.
        mc.serverPlayer().setAttached(DeliveryEntities.EARBUDS_WORN, true);
        TestGame.ticks(2);
        return mc;
    }

    @Test
    void aChatLineIsAnsweredByTheAiAndTheSettingsStayAsTheyWere() throws Exception {
        useStandIn();
        wearing("assistant_chat");
        // Read before the chat, so the last assertion proves that answering a line writes nothing
        // to the settings.
        String before = Files.readString(FILE);
        TestGame.act("chat where am I");
        // 8000 is only an upper bound: waiting ends as soon as the text shows. The HUD text is the
        // failure message.
        assertTrue(TestGame.ticksUntilShown("You said", 8000), TestGame.hudText());
        // Newlines become spaces, so a wrapped line still matches as one phrase.
        String hud = TestGame.hudText().replace("\n", " ");
        assertTrue(hud.contains("You: where am I"), hud);
        // The reply quotes the words and the game context the request carried.
        assertTrue(hud.contains("where am I\". I see: Position: x=0 y=64 z=0"), hud);
        assertEquals(before, Files.readString(FILE));
    }

    @Test
    void aRequestCarriesTheHiddenStoryOfTheStage() throws Exception {
        var sent = new java.util.concurrent.atomic.AtomicReference<String>("");
        // The chat-completions shape: choices[0].message.content is what the HUD shows.
        var http = serve("/v1/chat/completions", "{\"choices\":[{\"message\":{\"content\":\"Noted.\"}}]}", sent);
        try {
            AssistantConfig config = useStandIn();
            // Changed after the save, in memory only. The reply still arrives, so the request
            // reads the live object.
            config.compatibleBaseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/v1";
            // No trailing path: the client adds /chat/completions to reach the context above.
            wearing("assistant_story");
            TestGame.act("chat what now");
            assertTrue(TestGame.ticksUntilShown("Noted.", 8000), TestGame.hudText());
            // The computer is not built yet: the story tells what the altar asks for.
            assertTrue(sent.get().contains("[Hidden story]"), sent.get());
            assertTrue(sent.get().contains("the hologram near spawn asks for 4 iron ingot, 4 redstone, 2 glass, 1 diamond."), sent.get());
        } finally {
            // In finally, so a failed assertion does not leave the port bound. 0 means do not wait
            // for open exchanges.
            http.stop(0);
        }
    }

    @Test
    void aSensitiveLineIsMaskedAndNeverSent() throws Exception {
        useStandIn();
        wearing("assistant_private");
        // Ten digits starting with 06, the phone shape the mask catches.
        TestGame.act("chat call me at 0612345678");
        // Only 3 ticks: the masked line shows at once, with no reply to wait for.
        TestGame.ticks(3);
        String hud = TestGame.hudText();
        assertTrue(hud.contains("You: ••••••"), hud);
        assertFalse(hud.contains("0612345678"), hud);
        // No "You said" within 1500 ticks means the line got no answer.
        assertFalse(TestGame.ticksUntilShown("You said", 1500));
    }

    @Test
    void favoursNeedTwoRefusalsFirstThenGiveAndTeleportWork() throws Exception {
        Minecraft mc = wearing("assistant_powers");
        // Clears the refusal count left by other tests.
        AssistantPowers.reset();
        // With no refusals yet, the favour is refused and counted once.
        AssistantPowers.apply(mc, "Here you go [[GIVE minecraft:bread 3]]");
        assertEquals(1, AssistantPowers.refusals());
        // Two tags in one reply raise the count by one only, 1 to 2.
        AssistantPowers.apply(mc, "No. [[REFUSE]] [[REFUSE]]");
        assertEquals(2, AssistantPowers.refusals());
        // A banned item is never handed over, and leaves the count as it is.
        AssistantPowers.apply(mc, "[[GIVE minecraft:bedrock 1]]");
        assertEquals(2, AssistantPowers.refusals());
        // After two refusals the favour is granted and the count goes back to 0. 99 bread comes
        // out as 64, one stack.
        AssistantPowers.apply(mc, "Fine. [[GIVE minecraft:bread 99]]");
        TestGame.ticks(2);
        assertEquals(64, mc.serverPlayer().getInventory().countItem(BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:bread"))));
        assertEquals(0, AssistantPowers.refusals());

        // Two refusals are needed again before the teleport.
        AssistantPowers.apply(mc, "[[REFUSE]]");
        AssistantPowers.apply(mc, "[[REFUSE]]");
        // Asked inside a block at y 40: the player lands on the surface.
        AssistantPowers.apply(mc, "There. [[TP 120 40 -35]]");
        TestGame.ticks(2);
        // x and z land on block centres: 120 gives 120.5 and -35 gives -34.5. 64 is the surface
        // here.
        assertEquals(120.5, mc.player.getX());
        assertEquals(64.0, mc.player.getY());
        assertEquals(-34.5, mc.player.getZ());
        // Tags are removed and the space before them is trimmed.
        assertEquals("There.", AssistantPowers.strip("There. [[TP 120 40 -35]]"));
        // The verb matches whatever its case, and unknown tags are dropped: tp and Give count,
        // nope does not.
        assertEquals(2, AssistantPowers.parse("[[tp 1 2]] and [[Give x]] [[nope]]").size());
    }

    @Test
    void aFavourOutsideTheOverworldCountsAsARefusal() {
        Minecraft mc = wearing("assistant_nether");
        mc.serverPlayer().teleportTo(mc.getSingleplayerServer().getLevel(net.minecraft.world.level.Level.NETHER), 0, 70, 0,
                java.util.Set.of(), 0, 0, true);
        TestGame.ticks(2);
        AssistantPowers.reset();
        // Two refusals would be enough in the overworld. Here the GIVE is refused as well, making
        // 3.
        AssistantPowers.apply(mc, "[[REFUSE]]");
        AssistantPowers.apply(mc, "[[REFUSE]]");
        AssistantPowers.apply(mc, "[[GIVE minecraft:bread 1]]");
        assertEquals(3, AssistantPowers.refusals());
    }

    @Test
    void theSettingsScreenSavesAndTestsTheAiAndTheWindowsVoiceFailsHere() throws Exception {
        AssistantConfig config = useStandIn();
        Minecraft mc = wearing("assistant_settings");
        // The bare command opens the settings screen.
        TestGame.act("chat /assistant");
        TestGame.ticks(2);
        assertInstanceOf(AssistantScreen.class, mc.gui.screen());
        TestGame.clickText("Test AI");
        // The server's reply quotes the fixed prompt that Test AI sends.
        assertTrue(TestGame.ticksUntilShown("Answer: I hear you: \"Say hello to the player.\"", 8000), TestGame.screenText());

        // Set in memory only. The Test voice button uses it at once.
        config.tts = AssistantConfig.Tts.WINDOWS;
        TestGame.clickText("Test voice");
        assertTrue(TestGame.ticksUntilShown("Voice: Voice unavailable", 8000), TestGame.screenText());

        // The provider button moves on to the next provider, and leaving saves it.
        TestGame.clickText("OpenAI-compatible");
        TestGame.clickText("Done");
        assertTrue(Files.readString(FILE).contains("\"provider\": \"ANTHROPIC\""));
    }

    @Test
    void forcedTierSpeaksSpontaneouslyThenFollowsTheStoryAgain() throws Exception {
        useStandIn();
        wearing("assistant_tier");
        // Tier 3 forces INTRUSIF.
        TestGame.act("chat /assistant tier 3");
        assertEquals(AssistantMood.Tier.INTRUSIF, AssistantMood.tier());
        TestGame.act("chat /assistant spontaneous");
        TestGame.ticks(1);
        String hud = TestGame.hudText().replace("\n", " ");
        // A spontaneous line is a question, and the mood then waits for an answer.
        assertTrue(hud.contains("?"), hud);
        assertTrue(AssistantMood.awaitingAnswer());
        TestGame.act("chat /assistant tier auto");
        // Auto goes back to the play-time tier. A new world is far under 12000 ticks, so
        // SERVIABLE.
        assertEquals(AssistantMood.Tier.SERVIABLE, AssistantMood.tier());
        TestGame.act("chat /assistant tier 4");
        // An out-of-range tier changes nothing.
        assertEquals(AssistantMood.Tier.SERVIABLE, AssistantMood.tier());
    }

    @Test
    void pushToTalkWithoutAMicrophoneShowsWhy() throws Exception {
        useStandIn();
        // Empty names clear both device choices, so no microphone is chosen.
        fr.valrivio.rec2.client.devices.DeviceChoice.save("", "");
        wearing("assistant_talk");
        TestGame.act("hold alt");
        TestGame.ticks(2);
        TestGame.act("release alt");
        TestGame.ticks(2);
        assertTrue(TestGame.hudText().replace("\n", " ").contains("No microphone chosen"), TestGame.hudText());
    }

    @Test
    void theCompatibleEngineTranscribesTheRecording() throws Exception {
        var got = new java.util.concurrent.atomic.AtomicReference<String>("");
        var http = serve("/v1/audio/transcriptions", "{\"text\":\" where is the bunker \"}", got);
        try {
            // A new object, not get(), so neither the saved file nor the shared settings are
            // touched.
            AssistantConfig config = new AssistantConfig();
            config.provider = AssistantConfig.Provider.COMPATIBLE;
            // Ends with "/v1/". The request must still reach /v1/audio/transcriptions, so the
            // slash is not doubled.
            config.compatibleBaseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/";
            byte[] wav = "RIFF-fake-wav".getBytes();
            // The spaces around the returned text are trimmed.
            assertEquals("where is the bunker", VoiceInput.transcribe(config, wav).get());
            // COMPATIBLE sends whisper-large-v3-turbo without a model being set. The wav bytes are
            // in the body as they are.
            assertTrue(got.get().contains("whisper-large-v3-turbo") && got.get().contains("RIFF-fake-wav"), got.get());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void automaticSpeechEngineFollowsTheKeysAndTheProvider() {
        AssistantConfig config = new AssistantConfig();
        // No keys gives WINDOWS.
        assertEquals(AssistantConfig.Stt.WINDOWS, VoiceInput.resolve(config));
        config.apiKeys.put(AssistantConfig.Provider.GEMINI, "g");
        assertEquals(AssistantConfig.Stt.GEMINI, VoiceInput.resolve(config));
        config.apiKeys.put(AssistantConfig.Provider.OPENAI, "o");
        // With the default provider, an OpenAI key wins over a Gemini key.
        assertEquals(AssistantConfig.Stt.OPENAI, VoiceInput.resolve(config));
        config.provider = AssistantConfig.Provider.GEMINI;
        assertEquals(AssistantConfig.Stt.GEMINI, VoiceInput.resolve(config));
        config.provider = AssistantConfig.Provider.COMPATIBLE;
        // COMPATIBLE is chosen from the provider alone, without a key.
        assertEquals(AssistantConfig.Stt.COMPATIBLE, VoiceInput.resolve(config));
        config.stt = AssistantConfig.Stt.WINDOWS;
        // An explicit engine overrides keys and provider.
        assertEquals(AssistantConfig.Stt.WINDOWS, VoiceInput.resolve(config));
    }

    @Test
    void moodTiersFollowPlayTimeAndPrivateTextIsRecognised() {
        // 12000 ticks, ten minutes at 20 per second, is the first boundary.
        assertEquals(AssistantMood.Tier.SERVIABLE, AssistantMood.forTicks(11_999));
        assertEquals(AssistantMood.Tier.AGACE, AssistantMood.forTicks(12_000));
        assertEquals(AssistantMood.Tier.ESPION, AssistantMood.forTicks(30_000));
        assertEquals(AssistantMood.Tier.INTRUSIF, AssistantMood.forTicks(1_000_000));
        assertTrue(AssistantMood.isSensitive("my email is a.b@example.com"));
        assertTrue(AssistantMood.isSensitive("06 12 34 56 78"));
        // A short number is not private.
        assertFalse(AssistantMood.isSensitive("I have 12 diamonds"));
        assertTrue(AssistantMood.isSensitive("je suis née le 3 mai"));
        // "née le" counts while "ne le" does not, so "le" alone is not the cue.
        assertFalse(AssistantMood.isSensitive("je ne le trouve pas"));
        assertFalse(AssistantMood.isSensitive(""));
    }

    @Test
    void gameContextDescribesThePlayersSituation() {
        Minecraft mc = wearing("assistant_context");
        mc.serverPlayer().getInventory().add(new net.minecraft.world.item.ItemStack(
                BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:torch")), 5));
        TestGame.ticks(1);
        String text = GameContext.describe(mc);
        // A new world puts the player at 0 64 0 with yaw 0, which faces south.
        assertTrue(text.startsWith("Position: x=0 y=64 z=0, dimension overworld, biome plains. Facing south."), text);
        assertTrue(text.contains("Light level here: 15/15."), text);
        assertTrue(text.contains("Health 20/20, hunger 20/20, armor 0, XP level 0, game mode survival."), text);
        // What the server gave reaches the client's copy; the player alone counts nothing nearby.
        assertTrue(text.contains("Holding: item.minecraft.torch.") && text.contains("Inventory: 5 item.minecraft.torch."), text);
        assertFalse(text.contains("Nearby"), text);
        // Lamps light the war room, far from daylight: nine blocks under one, 15 - 9.
        TestGame.act("chat /rec warroom");
        TestGame.ticks(2);
        TestGame.act("goto 4.5 65 28.5");
        text = GameContext.describe(mc);
        assertTrue(text.contains("dimension bunker") && text.contains("Light level here: 6/15."), text);
        // A bare game, with no level or player, gives this fixed text.
        assertEquals("(not in a game)", GameContext.describe(new Minecraft() {
        }));
    }
}
