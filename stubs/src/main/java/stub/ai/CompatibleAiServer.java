// Stand-in for an OpenAI-compatible AI server (what the COMPATIBLE provider talks to): POST {base}/chat/completions.
// Its answer is computed from the request: it quotes the player's words after [The player says] and the first
// line of [Game context]; a request without them gets the first line of the last user message quoted back.
package stub.ai;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CompatibleAiServer {
    private final HttpServer server;

    public CompatibleAiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CompatibleAiServer s = new CompatibleAiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        s.start();
        System.out.println("[ai] OpenAI-compatible stand-in on " + s.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to put in compatibleBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Checks no Authorization header, where the OpenAI API answers 401 to a missing or
            // wrong key.
            if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(exchange, 404, "{\"error\":{\"message\":\"not found\"}}");
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"error\":{\"message\":\"the body is not JSON\"}}");
                return;
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            // A stream flag is ignored: the reply is always one JSON body, never server-sent
            // events.
            message.addProperty("content", answer(lastUserText(request.getAsJsonArray("messages"))));
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // Carries no id, created or usage fields, which OpenAI replies include.
            JsonObject reply = new JsonObject();
            reply.addProperty("object", "chat.completion");
            reply.addProperty("model", request.has("model") ? request.get("model").getAsString() : "");
            reply.add("choices", choices);
            send(exchange, 200, reply.toString());
        }
    }

    private static String lastUserText(JsonArray messages) {
        String text = "";
        for (JsonElement m : messages) {
            JsonObject o = m.getAsJsonObject();
            if (!o.get("role").getAsString().equals("user")) continue;
            JsonElement content = o.get("content");
            if (content.isJsonPrimitive()) {
                text = content.getAsString();
            } else {
                StringBuilder parts = new StringBuilder();
                for (JsonElement p : content.getAsJsonArray()) {
                    JsonObject part = p.getAsJsonObject();
                    if (part.has("text")) parts.append(part.get("text").getAsString());
                }
                text = parts.toString();
            }
        }
        return text;
    }

    static String answer(String user) {
        String said = section(user, "[The player says]");
        if (said == null) {
            String first = user.strip().lines().findFirst().orElse("");
            return "I hear you: \"" + first + "\".";
        }
        String context = section(user, "[Game context]");
        String where = context == null ? "" : context.lines().findFirst().orElse("").strip();
        return "You said \"" + said.strip() + "\"." + (where.isEmpty() ? "" : " I see: " + where);
    }

    /** The text after a [Heading] line, up to the next blank line and heading. */
    private static String section(String text, String heading) {
        int at = text.indexOf(heading + "\n");
        if (at < 0) return null;
        String rest = text.substring(at + heading.length() + 1);
        int end = rest.indexOf("\n\n[");
        return end < 0 ? rest : rest.substring(0, end);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(out);
        }
    }
}
