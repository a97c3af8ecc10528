/*
 * Builds a chat request in the JSON format of one provider from a system instruction and a list of
 * turns, sends it asynchronously through one shared HttpClient, and turns the reply into trimmed
 * text. ask picks the request builder (anthropic, gemini, or openAiChat for every other provider),
 * then picks the matching reader once the response arrives. A non-2xx status becomes an
 * IllegalStateException carrying the text from errorMessage. Every builder goes through post,
 * which sets the JSON body and the request timeout, and then adds its own auth header.
 */
package fr.valrivio.rec2.client.assistant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.language.I18n;

/**
 * Client des API de chat : Anthropic, Gemini, et le format OpenAI pour les
 * autres fournisseurs. Conversation (avec image éventuelle) → réponse texte.
 */
public final class AiClient {
	/**
	 * Output cap shared by all three formats; the Gemini request doubles it to 2048.
	 */
	private static final int MAX_OUTPUT_TOKENS = 1024;

	/**
	 * The 15-second limit covers only opening the connection; the 60-second limit on the whole
	 * request is set per request in post.
	 */
	static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.build();

	private AiClient() {
	}

	/** Un tour de la conversation envoyée au modèle. */
	public record Turn(boolean fromPlayer, String text, byte[] image) {
	}

	/**
	 * Envoie la conversation au fournisseur configuré, de façon asynchrone.
	 * {@code system} est la consigne propre au personnage.
	 */
	public static CompletableFuture<String> ask(AssistantConfig config, String system, List<Turn> turns) {
		// Any exception raised while building the request, such as URI.create rejecting a bad
		// compatible URL, comes back as a failed future instead of being thrown, so callers only
		// need to handle the future.
		try {
			HttpRequest request = switch (config.provider) {
				case ANTHROPIC -> anthropic(config, system, turns);
				case GEMINI -> gemini(config, system, turns);
				default -> openAiChat(config, system, turns);
			};
			return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
					.thenApply(response -> {
						// Integer division groups statuses by hundreds: 200 and 204 give 2 and
						// pass, 429 gives 4 and fails. An exception thrown inside thenApply
						// completes the future exceptionally.
						if (response.statusCode() / 100 != 2) {
							throw new IllegalStateException(errorMessage(response.statusCode(), response.body()));
						}
						// The body must parse as a JSON object; a parse failure also fails the
						// future.
						JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
						return switch (config.provider) {
							case ANTHROPIC -> readAnthropic(json);
							case GEMINI -> readGemini(json);
							default -> readOpenAi(json);
						};
					});
		} catch (Exception e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	private static HttpRequest anthropic(AssistantConfig config, String system, List<Turn> turns) {
		JsonObject body = new JsonObject();
		String model = config.model();
		body.addProperty("model", model);
		body.addProperty("max_tokens", MAX_OUTPUT_TOKENS);
		body.addProperty("system", system);
		// Effort réduit, sauf pour les modèles listés ici, qui ne reçoivent pas output_config.
		if (!model.contains("claude-3") && !model.contains("haiku-4") && !model.contains("sonnet-4-5") && !model.contains("opus-4-1")) {
			// For example, a model name containing "haiku-4" gets no output_config, while other
			// names get effort "low".
			JsonObject output = new JsonObject();
			output.addProperty("effort", "low");
			body.add("output_config", output);
		}

		JsonArray messages = new JsonArray();
		for (Turn turn : turns) {
			JsonObject message = new JsonObject();
			// Each turn becomes its own message; consecutive turns with the same role are not
			// merged.
			message.addProperty("role", turn.fromPlayer ? "user" : "assistant");
			JsonArray content = new JsonArray();
			if (turn.image != null) {
				JsonObject source = new JsonObject();
				source.addProperty("type", "base64");
				source.addProperty("media_type", "image/jpeg");
				source.addProperty("data", Base64.getEncoder().encodeToString(turn.image));
				JsonObject image = new JsonObject();
				image.addProperty("type", "image");
				image.add("source", source);
				// L'image passe avant le texte.
				content.add(image);
			}
			// The text block is added even when an image is present, and even when the text is
			// empty.
			content.add(text(turn.text));
			message.add("content", content);
			messages.add(message);
		}
		body.add("messages", messages);

		return post("https://api.anthropic.com/v1/messages", body)
				.header("x-api-key", config.apiKey())
				.header("anthropic-version", "2023-06-01")
				.build();
	}

	private static String readAnthropic(JsonObject json) {
		// A refusal stop reason returns the localized message, and any text blocks in that reply
		// are ignored.
		if ("refusal".equals(string(json, "stop_reason"))) {
			return I18n.get("rec2.assistant.refusal");
		}
		StringBuilder out = new StringBuilder();
		// Only blocks whose type is "text" are concatenated; blocks of any other type are skipped.
		for (JsonElement block : json.getAsJsonArray("content")) {
			JsonObject b = block.getAsJsonObject();
			if ("text".equals(string(b, "type"))) out.append(string(b, "text"));
		}
		return out.toString().trim();
	}

	/** Point d'accès chat/completions du fournisseur, sinon l'URL compatible configurée. */
	private static String chatUrl(AssistantConfig config) {
		return switch (config.provider) {
			case OPENAI -> "https://api.openai.com/v1/chat/completions";
			case MISTRAL -> "https://api.mistral.ai/v1/chat/completions";
			case DEEPSEEK -> "https://api.deepseek.com/chat/completions";
			default -> trimSlash(config.compatibleBaseUrl) + "/chat/completions";
		};
	}

	/**
	 * Format chat/completions d'OpenAI, utilisé pour tous les fournisseurs
	 * autres qu'Anthropic et Gemini. La consigne passe en {@code role: system}.
	 */
	private static HttpRequest openAiChat(AssistantConfig config, String system, List<Turn> turns) {
		JsonObject body = new JsonObject();
		String model = config.model();
		body.addProperty("model", model);
		// OpenAI reçoit max_completion_tokens, les autres max_tokens.
		if (config.provider == AssistantConfig.Provider.OPENAI) {
			body.addProperty("max_completion_tokens", MAX_OUTPUT_TOKENS);
			// matches needs the whole name to fit: "o3-mini" matches o\d.*, but "omni" does not.
			if (model.startsWith("gpt-5") || model.startsWith("gpt-6") || model.matches("o\\d.*")) {
				body.addProperty("reasoning_effort", "low");
			}
		} else {
			body.addProperty("max_tokens", MAX_OUTPUT_TOKENS);
		}

		// Pas d'images envoyées à DeepSeek.
		boolean images = config.provider != AssistantConfig.Provider.DEEPSEEK;
		JsonArray messages = new JsonArray();
		JsonObject sys = new JsonObject();
		sys.addProperty("role", "system");
		sys.addProperty("content", system);
		// The system message always comes first, ahead of every turn.
		messages.add(sys);

		for (Turn turn : turns) {
			JsonObject message = new JsonObject();
			message.addProperty("role", turn.fromPlayer ? "user" : "assistant");
			// Without an image, content is a plain string; with one, it is an array holding the
			// text first and then the image, the reverse of the Anthropic order.
			if (turn.image == null || !images) {
				message.addProperty("content", turn.text);
			} else {
				JsonArray content = new JsonArray();
				content.add(text(turn.text));
				JsonObject url = new JsonObject();
				url.addProperty("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(turn.image));
				JsonObject image = new JsonObject();
				image.addProperty("type", "image_url");
				image.add("image_url", url);
				content.add(image);
				message.add("content", content);
			}
			messages.add(message);
		}
		body.add("messages", messages);

		HttpRequest.Builder builder = post(chatUrl(config), body);
		// The Authorization header is left out when the key is empty, so a compatible endpoint can
		// be called without a key.
		if (!config.apiKey().isEmpty()) {
			builder.header("Authorization", "Bearer " + config.apiKey());
		}
		return builder.build();
	}

	private static String readOpenAi(JsonObject json) {
		// Only the first choice is read; if choices is missing, the exception fails the future.
		JsonObject message = json.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
		JsonElement content = message.get("content");
		// Null or missing content, as in a reply without text, gives an empty string.
		return content == null || content.isJsonNull() ? "" : content.getAsString().trim();
	}

	private static HttpRequest gemini(AssistantConfig config, String system, List<Turn> turns) {
		JsonObject body = new JsonObject();
		JsonObject sys = new JsonObject();
		JsonArray sysParts = new JsonArray();
		sysParts.add(part(system));
		sys.add("parts", sysParts);
		body.add("systemInstruction", sys);

		JsonArray contents = new JsonArray();
		for (Turn turn : turns) {
			JsonObject content = new JsonObject();
			// Non-player turns use the role "model"; the text part comes before the image part.
			content.addProperty("role", turn.fromPlayer ? "user" : "model");
			JsonArray parts = new JsonArray();
			parts.add(part(turn.text));
			if (turn.image != null) {
				parts.add(inline("image/jpeg", turn.image));
			}
			content.add("parts", parts);
			contents.add(content);
		}
		body.add("contents", contents);

		// Plafond de sortie doublé pour Gemini.
		JsonObject generation = new JsonObject();
		generation.addProperty("maxOutputTokens", MAX_OUTPUT_TOKENS * 2);
		body.add("generationConfig", generation);

		return post(geminiUrl(config.model()), body)
				.header("x-goog-api-key", config.apiKey(AssistantConfig.Provider.GEMINI))
				.build();
	}

	static String geminiUrl(String model) {
		// The model name goes into the path as given, with no escaping.
		return "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":generateContent";
	}

	static JsonObject part(String text) {
		JsonObject p = new JsonObject();
		p.addProperty("text", text);
		return p;
	}

	static JsonObject inline(String mime, byte[] data) {
		JsonObject inline = new JsonObject();
		inline.addProperty("mimeType", mime);
		inline.addProperty("data", Base64.getEncoder().encodeToString(data));
		JsonObject p = new JsonObject();
		p.add("inlineData", inline);
		return p;
	}

	static String readGemini(JsonObject json) {
		JsonArray candidates = json.getAsJsonArray("candidates");
		if (candidates == null || candidates.isEmpty()) {
			// Pas de candidat : traité comme un refus.
			return I18n.get("rec2.assistant.refusal");
		}
		JsonObject content = candidates.get(0).getAsJsonObject().getAsJsonObject("content");
		StringBuilder out = new StringBuilder();
		if (content != null && content.has("parts")) {
			for (JsonElement p : content.getAsJsonArray("parts")) {
				JsonObject part = p.getAsJsonObject();
				if (!part.has("text")) continue;
				// Parts flagged as thought are skipped, so only the answer text is joined.
				if (part.has("thought") && part.get("thought").getAsBoolean()) continue;
				out.append(part.get("text").getAsString());
			}
		}
		return out.toString().trim();
	}

	/** Requête POST JSON commune : chaque fournisseur n'ajoute que son authentification. */
	static HttpRequest.Builder post(String url, JsonObject body) {
		return HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
	}

	private static JsonObject text(String text) {
		JsonObject t = new JsonObject();
		t.addProperty("type", "text");
		t.addProperty("text", text);
		return t;
	}

	static String trimSlash(String url) {
		String u = url.trim();
		while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
		return u;
	}

	private static String string(JsonObject json, String key) {
		JsonElement e = json.get(key);
		// A missing key or a JSON null gives "" instead of an exception.
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/**
	 * Message d'erreur lisible : un motif selon le statut HTTP, suivi du détail
	 * renvoyé par l'API, tronqué à 140 caractères.
	 */
	static String errorMessage(int status, String body) {
		String detail = "";
		try {
			// The detail is taken from error.message first, then from a top-level message; if
			// neither exists it stays "". A body that is not a JSON object falls into the catch,
			// and the raw body becomes the detail.
			JsonObject json = JsonParser.parseString(body).getAsJsonObject();
			JsonElement error = json.get("error");
			if (error != null && error.isJsonObject() && error.getAsJsonObject().has("message")) {
				detail = error.getAsJsonObject().get("message").getAsString();
			} else if (json.has("message")) {
				detail = json.get("message").getAsString();
			}
		} catch (Exception ignored) {
			detail = body;
		}
		String reason = switch (status) {
			// 401 and 403 share the same reason.
			case 401, 403 -> I18n.get("rec2.assistant.error.key_rejected");
			case 404 -> I18n.get("rec2.assistant.error.not_found");
			case 429 -> I18n.get("rec2.assistant.error.rate_limited");
			default -> I18n.get("rec2.assistant.error.http", status);
		};
		// A 200-character detail keeps its first 140 characters plus the ellipsis, for 141 in
		// total.
		if (detail.length() > 140) detail = detail.substring(0, 140) + "…";
		// When the detail is blank, only the reason for the status is shown.
		return detail.isBlank() ? reason : I18n.get("rec2.assistant.error.with_detail", reason, detail);
	}
}
