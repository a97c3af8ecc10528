package fr.valrivio.rec2.client.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AiClientTest {
    private HttpServer server;

    /**
     * Serves one canned reply on a free local port and records the request body and Authorization
     * header. The returned base ends in /v1/, so the client must add chat/completions.
     */
    private String start(int status, String reply, AtomicReference<JsonObject> sent, AtomicReference<String> auth) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            sent.set(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            auth.set(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    private static AssistantConfig compatible(String base, String key) {
        AssistantConfig config = new AssistantConfig();
        config.provider = AssistantConfig.Provider.COMPATIBLE;
        config.compatibleBaseUrl = base;
        config.models.put(AssistantConfig.Provider.COMPATIBLE, "local-model");
        config.apiKeys.put(AssistantConfig.Provider.COMPATIBLE, key);
        return config;
    }

    @Test
    void compatibleProviderSendsTheConversationAndReadsTheAnswer() throws Exception {
        AtomicReference<JsonObject> sent = new AtomicReference<>();
        AtomicReference<String> auth = new AtomicReference<>();
        // The padded content checks that the answer comes back trimmed.
        String base = start(200, "{\"choices\":[{\"message\":{\"content\":\"  Hello there \"}}]}", sent, auth);
        // Bytes 1, 2, 3 encode in Base64 as AQID, the value expected in the data URL.
        byte[] image = {1, 2, 3};
        String answer = AiClient.ask(compatible(base, "k-123"), "Be a voice.", List.of(
                new AiClient.Turn(true, "where am I", image),
                new AiClient.Turn(false, "In a forest.", null))).get();

        assertEquals("Hello there", answer);
        assertEquals("Bearer k-123", auth.get());
        JsonObject body = sent.get();
        assertEquals("local-model", body.get("model").getAsString());
        assertEquals(1024, body.get("max_tokens").getAsInt());
        JsonArray messages = body.getAsJsonArray("messages");
        assertEquals("system", messages.get(0).getAsJsonObject().get("role").getAsString());
        assertEquals("Be a voice.", messages.get(0).getAsJsonObject().get("content").getAsString());
        // A user turn with an image sends a content array, text first and then the JPEG data URL.
        // The assistant turn without one sends a plain string.
        JsonArray first = messages.get(1).getAsJsonObject().getAsJsonArray("content");
        assertEquals("where am I", first.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("data:image/jpeg;base64,AQID",
                first.get(1).getAsJsonObject().getAsJsonObject("image_url").get("url").getAsString());
        assertEquals("assistant", messages.get(2).getAsJsonObject().get("role").getAsString());
        assertEquals("In a forest.", messages.get(2).getAsJsonObject().get("content").getAsString());
    }

    @Test
    void rejectedKeyFailsTheFutureWithTheKeyRejectedText() throws Exception {
        String base = start(401, "{\"error\":{\"message\":\"bad key\"}}", new AtomicReference<>(), new AtomicReference<>());
        // A 401 fails the future; its cause carries the error.message detail after the fixed text.
        ExecutionException e = org.junit.jupiter.api.Assertions.assertThrows(ExecutionException.class,
                () -> AiClient.ask(compatible(base, ""), "s", List.of(new AiClient.Turn(true, "hi", null))).get());
        assertEquals("The AI key was rejected: bad key", e.getCause().getMessage());
    }

    @Test
    void readGeminiJoinsTextPartsSkipsThoughtsAndRefusesWithoutCandidate() {
        // Thought parts and parts without text are skipped. The rest are joined and trimmed:
        // "Hello " + "you " gives "Hello you".
        JsonObject reply = JsonParser.parseString("{\"candidates\":[{\"content\":{\"parts\":["
                + "{\"text\":\"thinking...\",\"thought\":true},{\"text\":\"Hello \"},{\"inlineData\":{}},{\"text\":\"you \"}]}}]}")
                .getAsJsonObject();
        assertEquals("Hello you", AiClient.readGemini(reply));
        assertEquals("I can't answer that.", AiClient.readGemini(JsonParser.parseString("{\"candidates\":[]}").getAsJsonObject()));
        assertEquals("I can't answer that.", AiClient.readGemini(new JsonObject()));
    }

    @Test
    void errorMessageByStatusWithAndWithoutJsonDetail() {
        // The detail comes from a top-level message or from error.message. 404 and 429 get their
        // own wording, other codes a generic HTTP line.
        assertEquals("Model or address not found: no such model", AiClient.errorMessage(404, "{\"message\":\"no such model\"}"));
        assertEquals("Too many requests, try again later: slow down",
                AiClient.errorMessage(429, "{\"error\":{\"message\":\"slow down\"}}"));
        assertEquals("AI error (HTTP 500): Internal oops", AiClient.errorMessage(500, "Internal oops"));
        // Non-JSON detail is cut: 200 characters become 140 followed by an ellipsis, 141 in all.
        String longDetail = AiClient.errorMessage(503, "x".repeat(200));
        assertTrue(longDetail.endsWith("x…"));
        assertEquals("AI error (HTTP 503): ".length() + 141, longDetail.length());
        // With no detail at all the status text stands alone, with no colon.
        assertFalse(AiClient.errorMessage(500, "{}").contains(":"));
    }
}
