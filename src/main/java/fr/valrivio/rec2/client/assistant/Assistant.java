/*
 * Runs an in-game voice assistant that is active only while the player's earbuds attachment is
 * set. Holding the talk key records speech, which is transcribed and sent to AiClient along with
 * game context, hidden story text, an optional screenshot and recent conversation turns; the reply
 * goes into a HUD line log and is spoken aloud. When listenToChat is on, typed chat also goes
 * through ask. Sensitive input, or any input while an answer window is armed, is replaced by a
 * masked line and a dodge reply. The client tick drives the state machine, the connection greeting
 * and a countdown for unprompted lines, and async results return to the client thread through
 * mc.execute.
 */
package fr.valrivio.rec2.client.assistant;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.delivery.DeliveryEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class Assistant {
    /**
     * IDLE is required before listening can start and before a timed spontaneous line may play;
     * the other states are set only while a recording, transcription or AI request is in progress.
     */
    public enum State { IDLE, LISTENING, TRANSCRIBING, THINKING }

    /**
     * time is the System.currentTimeMillis value taken when add created the line.
     */
    public record Line(Kind kind, String text, long time) {}

    public enum Kind { PLAYER, ASSISTANT, INFO, ERROR }

    /**
     * Registered in register(); tick treats the key being held, with no screen open, as
     * push-to-talk.
     */
    public static final KeyMapping TALK = new KeyMapping(
            "key.rec2.talk",
            226,
            KeyMapping.Category.register(Rec2.id("assistant")));

    /**
     * HUD log cap; add drops the oldest lines first once it is exceeded.
     */
    private static final int MAX_LINES = 30;
    /**
     * Each successful ask appends two turns (question and answer), so 16 turns keep the last 8
     * exchanges.
     */
    private static final int MAX_TURNS = 16;

    private static final List<Line> lines = new ArrayList<>();
    /**
     * Guarded by synchronized(turns) because ask copies it inside a future stage, which may not
     * run on the client thread.
     */
    private static final List<AiClient.Turn> turns = new ArrayList<>();

    private static State state = State.IDLE;
    /**
     * Previous tick's talk state, used to detect the press and release edges.
     */
    private static boolean wasTalking;
    /**
     * Set by the /assistant command and consumed by tick, which opens the config screen only once
     * no other screen is showing.
     */
    private static boolean openConfigNextTick;
    private static boolean wasWearing;
    /**
     * Counts ticks with a player present and falls back to 0 whenever there is none; onConnected
     * waits for more than 40.
     */
    private static int ticksInGame;
    private static long lastActivity;
    /**
     * -1 means a new delay must be drawn from AssistantMood on the next eligible tick.
     */
    private static int spontaneousCountdown = -1;
    /**
     * Tier seen on the previous tick; a change restarts the spontaneous countdown.
     */
    private static AssistantMood.Tier lastTier;

    private Assistant() {}

    public static void register() {
        KeyMappingHelper.registerKeyMapping(TALK);
        HudElementRegistry.addLast(Rec2.id("assistant_chat"), AssistantHud::extract);
        ClientTickEvents.END_CLIENT_TICK.register(Assistant::tick);

        // Returning false keeps the message from being sent; the masked reply is queued onto the
        // client thread instead of running inside the event.
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            if (isWearing() && AssistantConfig.get().listenToChat
                    && (AssistantMood.awaitingAnswer() || AssistantMood.isSensitive(message))) {
                Minecraft.getInstance().execute(Assistant::protectedInput);
                return false;
            }
            return true;
        });

        // Only messages that passed ALLOW_CHAT arrive here; typed questions never include a
        // screenshot.
        ClientSendMessageEvents.CHAT.register(message -> {
            if (isWearing() && AssistantConfig.get().listenToChat) {
                Minecraft mc = Minecraft.getInstance();
                mc.execute(() -> ask(message, false));
            }
        });

        // /assistant opens the config screen, "tier" reports the current tier, "tier auto" clears
        // any forced tier, "tier N" forces Tier.values()[N] (for example 2 forces the third
        // constant), and "spontaneous" plays an unprompted line immediately or reports that none
        // is available.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) ->
                dispatcher.register(ClientCommands.literal("assistant")
                        .executes(ctx -> {
                            openConfigNextTick = true;
                            return 1;
                        })
                        .then(ClientCommands.literal("tier")
                                .executes(ctx -> {
                                    ctx.getSource().sendFeedback(tierStatus());
                                    return 1;
                                })
                                .then(ClientCommands.literal("auto").executes(ctx -> {
                                    AssistantMood.force(null);
                                    ctx.getSource().sendFeedback(tierStatus());
                                    return 1;
                                }))
                                .then(ClientCommands.argument("tier", IntegerArgumentType.integer(0, 3))
                                        .executes(ctx -> {
                                            AssistantMood.force(AssistantMood.Tier.values()[
                                                    IntegerArgumentType.getInteger(ctx, "tier")]);
                                            ctx.getSource().sendFeedback(tierStatus());
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("spontaneous").executes(ctx -> {
                            if (!speakSpontaneous()) {
                                ctx.getSource().sendError(Component.translatable(
                                        "rec2.assistant.command.no_spontaneous"));
                            }
                            return 1;
                        }))));

        // Clears per-session state on joining a world, so a previous server's conversation is
        // never sent to the AI again.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> {
            ticksInGame = 0;
            spontaneousCountdown = -1;
            AssistantMood.clearAnswerWindow();
            AssistantPowers.reset();
            synchronized (turns) {
                turns.clear();
            }
        });
    }

    public static boolean isWearing() {
        Minecraft mc = Minecraft.getInstance();
        // Boolean.TRUE.equals makes a missing attachment count as not wearing.
        return mc.player != null && Boolean.TRUE.equals(mc.player.getAttached(DeliveryEntities.EARBUDS_WORN));
    }

    public static State state() { return state; }

    public static List<Line> lines() { return lines; }

    public static long lastActivity() { return lastActivity; }

    private static void tick(Minecraft mc) {
        // If a screen is open, the flag stays set and the check repeats on later ticks.
        if (openConfigNextTick && mc.gui.screen() == null) {
            openConfigNextTick = false;
            mc.gui.setScreen(new AssistantScreen(null));
        }

        boolean wearing = isWearing();
        ticksInGame = mc.player == null ? 0 : ticksInGame + 1;
        // Greets only on the tick wearing switches on after more than 40 ticks in the world.
        // Someone who joins already wearing gets no greeting: at tick 1 the counter is not past
        // 40, and wasWearing becomes true at once.
        if (wearing && !wasWearing && ticksInGame > 40) onConnected();
        wasWearing = wearing;

        // Opening any screen while the key is held counts as a release and stops listening.
        boolean talking = wearing && TALK.isDown() && mc.gui.screen() == null;
        if (talking && !wasTalking) {
            startListening();
        } else if (!talking && wasTalking) {
            stopListening(mc);
        }
        wasTalking = talking;
        tickSpontaneous(mc, wearing);
    }

    private static void tickSpontaneous(Minecraft mc, boolean wearing) {
        AssistantMood.Tier tier = AssistantMood.tier();
        // This check runs before the wearing and pause checks, so a tier change made while the
        // earbuds are off still resets the countdown.
        if (tier != lastTier) {
            lastTier = tier;
            spontaneousCountdown = -1;
        }

        if (!wearing || mc.player == null || mc.isPaused()) return;

        // With a drawn delay of 3, the ticks go: set to 3, then 2, 1, 0, and the line plays on the
        // fifth eligible tick.
        if (spontaneousCountdown < 0) {
            spontaneousCountdown = AssistantMood.nextSpontaneousDelay(tier);
            return;
        }
        if (spontaneousCountdown > 0) {
            spontaneousCountdown--;
            return;
        }
        // At zero the countdown waits here, one tick at a time, until the assistant is idle and
        // not speaking.
        if (state != State.IDLE || VoiceOutput.isSpeaking()) return;

        speakSpontaneous();
        // A new delay is drawn even when speakSpontaneous found no line, so an empty draw is not
        // retried every tick.
        spontaneousCountdown = AssistantMood.nextSpontaneousDelay(tier);
    }

    public static boolean speakSpontaneous() {
        AssistantMood.Spontaneous line = AssistantMood.spontaneous(AssistantMood.tier());
        // Returns false when the mood has no line for the current tier; the command reports this
        // as an error.
        if (line == null) return false;

        say(line.text());
        // An intrusive question arms the answer window, so the player's next spoken or typed input
        // is masked and dodged rather than sent to the AI.
        if (line.intrusiveQuestion()) AssistantMood.armAnswerWindow();
        return true;
    }

    static void protectedInput() {
        // The window is cleared first, so only one reply is masked for each armed question.
        AssistantMood.clearAnswerWindow();

        // The masked placeholder is logged in place of the player's words, which never reach the
        // line log or turns.
        add(Kind.PLAYER, AssistantMood.MASKED);
        say(AssistantMood.dodge(AssistantMood.tier()));
    }

    private static Component tierStatus() {
        AssistantMood.Tier tier = AssistantMood.tier();
        return Component.translatable(
                "rec2.assistant.command.tier_status",
                tier.ordinal(),
                tier.label(),
                Component.translatable(
                        AssistantMood.forced() != null ? "rec2.assistant.command.tier_forced"
                                : "rec2.assistant.command.tier_story"));
    }

    private static void onConnected() {
        AssistantConfig config = AssistantConfig.get();
        String key = InputConstants.getKey(TALK.saveString()).getDisplayName().getString();
        // Tiers other than SERVIABLE have a greeting without a configured AI; only SERVIABLE
        // without AI falls back to an info line.
        if (config.isReady() || AssistantMood.tier() != AssistantMood.Tier.SERVIABLE) {
            say(AssistantMood.connected(AssistantMood.tier(), key));
        } else {
            add(Kind.INFO, I18n.get("rec2.assistant.connected.no_ai"));
        }
    }

    private static void startListening() {
        AssistantConfig config = AssistantConfig.get();
        // This check comes before the state check, so the missing-AI error is shown even while the
        // assistant is busy.
        if (!config.isReady() && AssistantMood.tier() == AssistantMood.Tier.SERVIABLE) {
            add(Kind.ERROR, I18n.get("rec2.assistant.error.no_ai"));
            return;
        }
        if (state != State.IDLE) return;

        // VoiceInput.start returns an error message on failure and null on success.
        String error = VoiceInput.start();
        if (error != null) {
            add(Kind.ERROR, error);
            return;
        }
        state = State.LISTENING;
        touch();
    }

    private static void stopListening(Minecraft mc) {
        if (state != State.LISTENING) return;

        byte[] wav = VoiceInput.stop();
        // With no audio, the assistant returns silently to idle.
        if (wav == null) {
            state = State.IDLE;
            return;
        }
        // The recording is discarded without transcription while an answer window is armed.
        if (AssistantMood.awaitingAnswer()) {
            state = State.IDLE;
            protectedInput();
            return;
        }

        state = State.TRANSCRIBING;
        touch();
        AssistantConfig config = AssistantConfig.get();

        // The callback hops back to the client thread and resets to IDLE before deciding what the
        // transcript leads to.
        VoiceInput.transcribe(config, wav).whenComplete((text, err) -> mc.execute(() -> {
            state = State.IDLE;
            if (err != null) {
                add(Kind.ERROR, I18n.get("rec2.assistant.error.hearing", cause(err)));
            } else if (text == null || text.isBlank()) {
                add(Kind.INFO, I18n.get("rec2.assistant.info.heard_nothing"));
            } else {
                ask(text, config.sendScreenshot);
            }
        }));
    }

    public static void ask(String question, boolean withScreenshot) {
        AssistantConfig config = AssistantConfig.get();

        // Checked before anything is logged, so sensitive text never enters lines or turns.
        if (AssistantMood.awaitingAnswer() || AssistantMood.isSensitive(question)) {
            protectedInput();
            return;
        }

        add(Kind.PLAYER, question);
        AssistantMood.Tier tier = AssistantMood.tier();

        if (!config.isReady()) {
            // Without a ready AI, the tier may supply a canned offline reply; SERVIABLE-style
            // tiers without one get the error line instead.
            String line = AssistantMood.offline(tier);
            if (line != null) {
                say(line);
            } else {
                add(Kind.ERROR, I18n.get("rec2.assistant.error.no_ai"));
            }
            return;
        }

        // The system prompt joins the user persona, the tier's instructions, the powers
        // instructions and a fixed reply-language sentence.
        String system = config.persona + " " + AssistantMood.instructions(tier)
                + AssistantPowers.instructions()
                + " Always reply in " + GameLanguage.name() + ".";
        Minecraft mc = Minecraft.getInstance();
        String context = GameContext.describe(mc);
        String lore = StoryLore.describe(mc);
        // Screenshots are skipped for the DEEPSEEK provider, and for chat questions, which pass
        // false.
        boolean vision = withScreenshot && config.provider != AssistantConfig.Provider.DEEPSEEK;

        CompletableFuture<byte[]> image = vision
                ? GameContext.screenshot(mc)
                : CompletableFuture.completedFuture(null);

        // THINKING is set before the futures start and is reset to IDLE only in the final
        // whenComplete.
        state = State.THINKING;
        touch();

        CompletableFuture<String> powers = AssistantPowers.context(mc);

        // A one-element array carries the assembled message from the thenCombine stage into
        // thenCompose, since only the image bytes flow through as the stage value.
        final String[] sent = new String[1];

        image.thenCombine(powers, (jpeg, hidden) -> {
            sent[0] = "[Game context]\n" + context
                    + "\n\n[Hidden story]\n" + lore + "\n" + hidden
                    + "\n\n[The player says]\n" + question;
            return jpeg;
        }).thenCompose(jpeg -> {
                    String message = sent[0];
                    List<AiClient.Turn> conversation;
                    // Earlier turns are copied under the lock without images, so only the new turn
                    // carries the screenshot.
                    synchronized (turns) {
                        conversation = new ArrayList<>();
                        for (AiClient.Turn t : turns) {
                            conversation.add(new AiClient.Turn(t.fromPlayer(), t.text(), null));
                        }
                    }
                    conversation.add(new AiClient.Turn(true, message, jpeg));
                    return AiClient.ask(config, system, conversation);
                })
                .whenComplete((answer, err) -> mc.execute(() -> {
                    state = State.IDLE;
                    if (err != null) {
                        add(Kind.ERROR, I18n.get("rec2.assistant.error.unreachable", cause(err)));
                        return;
                    }
                    synchronized (turns) {
                        // The stored history keeps only the player's words, not the context, lore
                        // or hidden powers text, which are rebuilt for every request.
                        turns.add(new AiClient.Turn(true, "[The player says]\n" + question, null));
                        turns.add(new AiClient.Turn(false, answer, null));
                        while (turns.size() > MAX_TURNS) turns.remove(0);
                    }
                    // Powers act on the raw answer; strip then removes their markup before the
                    // text is shown and spoken.
                    AssistantPowers.apply(mc, answer);

                    String spoken = AssistantPowers.strip(answer);
                    // A reply that is blank after stripping is shown and spoken as an ellipsis.
                    say(spoken.isBlank() ? "…" : spoken);
                    if (AssistantMood.asksPersonalQuestion(spoken)) {
                        AssistantMood.armAnswerWindow();
                    }
                }));
    }

    private static void say(String text) {
        add(Kind.ASSISTANT, text);
        Minecraft mc = Minecraft.getInstance();
        // Speech errors come back through the callback and are logged as ERROR lines on the client
        // thread.
        VoiceOutput.speak(AssistantConfig.get(), text, err -> mc.execute(() -> add(Kind.ERROR, err)));
    }

    static void add(Kind kind, String text) {
        // Appends a timestamped line, trims the log to MAX_LINES from the front and refreshes
        // lastActivity.
        lines.add(new Line(kind, text, System.currentTimeMillis()));
        while (lines.size() > MAX_LINES) lines.remove(0);
        touch();
    }

    private static void touch() { lastActivity = System.currentTimeMillis(); }

    // Unwraps completion wrappers and message-less exceptions to find a readable message.
    private static String cause(Throwable t) {
        Throwable c = t;
        // Stops at the first cause that is neither a CompletionException nor message-less, or at
        // the end of the chain. A CompletionException wrapping an exception with message "timeout"
        // yields "timeout"; an exception without a message yields its simple class name.
        while (c.getCause() != null && (c instanceof CompletionException
                || c.getMessage() == null)) c = c.getCause();
        String m = c.getMessage();
        return m == null ? c.getClass().getSimpleName() : m;
    }
}
