package fr.valrivio.rec2.client.assistant;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fait parler l'IA via l'assistant de Windows ou l'API Fish Audio. */
public final class VoiceOutput {
	private VoiceOutput() {}

	private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "rec2-voix");
		t.setDaemon(true);
		return t;
	});
	/** File dédiée à la préparation (appels réseau) : ne retarde pas la file de parole. */
	private static final ExecutorService PREPARE = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "rec2-voix-prepa");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Volatile so the game thread sees changes made by the voice threads.
	 */
	private static volatile boolean speaking;
	/** Direct plays under way (playNow), counted apart so one ending does not clear the other. */
	private static final AtomicInteger playingNow = new AtomicInteger();

	/** Vrai quand une réponse est en cours de lecture. */
	public static boolean isSpeaking() {
		return speaking || playingNow.get() > 0;
	}

	/** Lit la réponse (si la voix est activée) dans la file de parole. Les erreurs
	 * reviennent par onError sur le thread de cette file. */
	public static void speak(AssistantConfig config, String text, Consumer<String> onError) {
		AssistantConfig.Tts tts = config.tts;
		if (tts == AssistantConfig.Tts.OFF || text == null || text.isBlank()) return;
		float volume = config.voiceVolume;
		QUEUE.execute(() -> {
			try {
				// The voice is generated on the queue thread itself, so responses are spoken one
				// at a time, in order, each waiting for the previous one to finish.
				byte[] wav = tts == AssistantConfig.Tts.FISH ? fish(config, text) : windows(text);
				// The flag is set only once audio is ready, so isSpeaking stays false while the
				// voice is being generated.
				speaking = true;
				play(wav, volume);
			} catch (Exception e) {
				LOGGER.warn("Voix de l'assistant indisponible", e);
				onError.accept(I18n.get("rec2.assistant.error.voice_unavailable", e.getMessage()));
			} finally {
				speaking = false;
			}
		});
	}

	/** Génère le WAV de la réponse en arrière-plan, sans le lire. Si Fish Audio échoue,
	 * la voix de Windows prend le relais ; le futur échoue si la voix est coupée ou si
	 * aucune voix n'a pu être générée. */
	public static CompletableFuture<byte[]> prepare(AssistantConfig config, String text) {
		AssistantConfig.Tts tts = config.tts;
		if (tts == AssistantConfig.Tts.OFF || text == null || text.isBlank()) {
			return CompletableFuture.failedFuture(
					new IllegalStateException(I18n.get("rec2.assistant.error.voice_off")));
		}
		// Generation runs on PREPARE, so a slow network call never holds up the speech queue.
		return CompletableFuture.supplyAsync(() -> {
			try {
				if (tts == AssistantConfig.Tts.FISH) {
					// Only a FISH failure falls back to Windows; an error from Windows itself
					// fails the future.
					try {
						return fish(config, text);
					} catch (Exception e) {
						LOGGER.warn("Voix préparée : Fish Audio indisponible, voix de Windows à la place", e);
					}
				}
				return windows(text);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}, PREPARE);
	}

	/** Lit tout de suite un WAV déjà préparé par {@link #prepare} (thread dédié, hors de la
	 * file de parole). Les erreurs reviennent par onError sur ce même thread — l'appelant
	 * revient sur le thread de jeu lui-même. */
	public static void playNow(byte[] wav, float volume, Consumer<String> onError) {
		// Runs outside QUEUE, so it can overlap with speech that is already playing; it is counted
		// in playingNow, apart from the queue's speaking flag.
		Thread t = new Thread(() -> {
			try {
				playingNow.incrementAndGet();
				play(wav, volume);
			} catch (Exception e) {
				LOGGER.warn("Voix préparée : lecture impossible", e);
				onError.accept(I18n.get("rec2.assistant.error.voice_unavailable", e.getMessage()));
			} finally {
				playingNow.decrementAndGet();
			}
		}, "rec2-voix-directe");
		t.setDaemon(true);
		t.start();
	}

	/** La voix installée de Windows lit le texte dans un WAV. */
	private static byte[] windows(String text) throws Exception {
		Path textFile = Files.createTempFile("rec2-texte", ".txt");
		Path wavFile = Files.createTempFile("rec2-voix", ".wav");
		try {
			// The text goes through a file rather than the script, so its quotes and newlines
			// never reach PowerShell.
			Files.writeString(textFile, text, StandardCharsets.UTF_8);
			String script = String.join("\n",
					"Add-Type -AssemblyName System.Speech",
					"$s = New-Object System.Speech.Synthesis.SpeechSynthesizer",
					// privilégier une voix dans la langue du jeu, sinon en anglais (en dernier recours, la voix par défaut)
					"$v = $s.GetInstalledVoices() | Where-Object { $_.Enabled -and $_.VoiceInfo.Culture.Name -like '" + GameLanguage.iso() + "*' } | Select-Object -First 1",
					"if (-not $v) { $v = $s.GetInstalledVoices() | Where-Object { $_.Enabled -and $_.VoiceInfo.Culture.Name -like 'en*' } | Select-Object -First 1 }",
					"if ($v) { $s.SelectVoice($v.VoiceInfo.Name) }",
					"$s.Rate = 1",
					"$s.SetOutputToWaveFile('" + wavFile.toAbsolutePath().toString().replace("'", "''") + "')",
					"$s.Speak([IO.File]::ReadAllText('" + textFile.toAbsolutePath().toString().replace("'", "''") + "', [Text.Encoding]::UTF8))",
					"$s.Dispose()");
			WindowsShell.run(script, 60, TimeUnit.SECONDS);
			return Files.readAllBytes(wavFile);
		} finally {
			Files.deleteIfExists(textFile);
			Files.deleteIfExists(wavFile);
		}
	}

	/** Modèle gratuit de repli. */
	private static final String FISH_FREE_MODEL = "s2.1-pro-free";
	/** Le compte a atteint sa limite : on s'y tient (mémoire de session). */
	private static volatile boolean fishFree;

	/** Fish Audio (clé API) lit le texte dans un WAV, compte gratuit compris. */
	private static byte[] fish(AssistantConfig config, String text) throws Exception {
		if (config.fishApiKey.isBlank()) throw new IllegalStateException(I18n.get("rec2.assistant.error.no_fish_key"));
		String model = fishFree ? FISH_FREE_MODEL : config.fishModel.trim();
		HttpResponse<byte[]> response = fishRequest(config, text, model);
		// 402 = crédit épuisé : on bascule une fois sur le modèle gratuit, et on retient le résultat.
		if (response.statusCode() == 402 && !model.equals(FISH_FREE_MODEL)) {
			LOGGER.info("Fish Audio : plus de crédit pour {}, passage au modèle gratuit {}", model, FISH_FREE_MODEL);
			// The switch is held in a static flag, so every later call in this session goes
			// straight to the free model without retrying the configured one.
			fishFree = true;
			response = fishRequest(config, text, FISH_FREE_MODEL);
		}
		// Any non-2xx status, including a second 402 from the free model, becomes an exception
		// carrying the response body.
		if (response.statusCode() / 100 != 2) {
			throw new IllegalStateException(AiClient.errorMessage(response.statusCode(),
					new String(response.body(), StandardCharsets.UTF_8)));
		}
		return response.body();
	}

	private static HttpResponse<byte[]> fishRequest(AssistantConfig config, String text, String model) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("text", text);
		body.addProperty("format", "wav");
		body.addProperty("latency", "balanced");
		body.addProperty("reference_id", config.fishVoiceId.isBlank() ? AssistantConfig.DEFAULT_FISH_VOICE : config.fishVoiceId.trim());
		HttpRequest request = HttpRequest.newBuilder(URI.create("https://api.fish.audio/v1/tts"))
				.timeout(Duration.ofSeconds(60))
				.header("Authorization", "Bearer " + config.fishApiKey.trim())
				.header("Content-Type", "application/json")
				.header("model", model)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
				.build();
		return AiClient.HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Ouvre un WAV comme flux audio en acceptant aussi les WAV mal formés des API. */
	static AudioInputStream readWav(byte[] wav) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Both magic words are read as little-endian ints, so "RIFF" compares as 0x46464952.
		if (wav.length >= 12 && b.getInt(0) == 0x46464952 /* RIFF */ && b.getInt(8) == 0x45564157 /* WAVE */) {
			AudioFormat format = null;
			for (int pos = 12; pos + 8 <= wav.length; ) {
				int id = b.getInt(pos);
				long size = b.getInt(pos + 4) & 0xFFFFFFFFL; // taille non signée
				int body = pos + 8;
				if (id == 0x20746d66 /* fmt  */) {
					int channels = b.getShort(body + 2);
					int rate = b.getInt(body + 4);
					int bits = b.getShort(body + 14);
					// Eight-bit samples are unsigned in WAV and wider ones are signed; samples are
					// little-endian, which is why bigEndian is false.
					format = new AudioFormat(rate, bits, channels, bits > 8, false);
				} else if (id == 0x61746164 /* data */) {
					// Without a preceding fmt chunk the frame size is unknown, so the standard
					// parser gets the bytes instead.
					if (format == null) break;
					long avail = wav.length - body;
					// A data size of zero or larger than what remains is treated as "up to the end
					// of the array", which covers streams that write the header before the length
					// is known.
					long len = size == 0 || size > avail ? avail : size;
					// For 16-bit stereo the frame is 4 bytes, so a 1003-byte body is cut to 1000
					// bytes, giving 250 frames.
					len -= len % format.getFrameSize(); // on s'arrête sur une trame entière
					return new AudioInputStream(new ByteArrayInputStream(wav, body, (int) len), format, len / format.getFrameSize());
				}
				// A size that runs past the end of the array stops the walk, so the cast to int on
				// the next line never sees a value above the array length.
				if (size > wav.length - body) break; // en-tête de taille aberrante : le chunk est tronqué
				// Chunks are word-aligned: a 7-byte chunk at pos 12 has its body at 20, and the
				// next chunk starts at 20 + 7 + 1 = 28.
				pos = body + (int) size + (int) (size & 1); // un chunk de taille impaire est suivi d'un octet de bourrage
			}
		}
		return AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav)); // WAV bien formé (et AU, etc.)
	}

	/** Joue le WAV sur la sortie audio par défaut (bloque jusqu'à la fin de la lecture). */
	private static void play(byte[] wav, float volume) throws Exception {
		// On cale le volume sur le volume général de Minecraft ; à zéro, rien n'est joué.
		volume *= Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER);
		// The threshold avoids opening an audio line for a volume that would be inaudible anyway.
		if (volume <= 0.001f) return;
		// The clip is closed however playback ends, a timeout or a failure included.
		try (AudioInputStream in = readWav(wav); Clip clip = AudioSystem.getClip()) {
			CompletableFuture<Void> done = new CompletableFuture<>();
			// The listener is added before open and start so that the STOP event cannot be missed.
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP) done.complete(null);
			});
			clip.open(in);
			if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
				FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
				// The volume is clamped to 0.01..1 before the log, so the gain runs from -40 dB up
				// to 0 dB; 0.5 gives about -6 dB.
				float db = (float) (20.0 * Math.log10(Math.max(0.01f, Math.min(1f, volume))));
				// The dB value is clamped again to the control's own range, because setValue
				// rejects values outside it.
				gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
			}
			clip.start();
			// Blocks this thread until playback stops, with a 120-second cap; a timeout throws and
			// reaches the caller's error handler.
			done.get(120, TimeUnit.SECONDS);
		}
	}
}
