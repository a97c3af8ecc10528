/*
 * Runs a scripted ending as a queue of steps that advances on game ticks. The constructor fills
 * the queue, tick asks stepDone whether the current step has finished, and next() pops the
 * following step and sets up its line, head state, sounds and flash. Key and mouse input is always
 * consumed, and noticeInput can push a warning and a replay of the interrupted line onto the front
 * of the queue. The hands step polls HandsCheck each tick and replaces itself with a reaction
 * line. Rendering reads the fields that tick sets, and holdView is called from both tick and
 * render.
 */
package fr.valrivio.rec2.client.ending;

import com.mojang.blaze3d.platform.NativeImage;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.client.pc.PcIdentity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The scripted ending: a fixed timeline of steps - lines typed into a speech
 * bubble, a hands-up check through the webcam, then glitch, face, lunge and
 * death - after which the credits roll. Escape never closes it, and the view
 * is held on the watcher throughout.
 */
public class EndingScreen extends Screen {

    /**
     * Id under which drawWebcam registers its lazily made texture; the blit later reads the
     * texture back by this id.
     */
    private static final Identifier WEBCAM = Rec2.id("ending_webcam");

    /**
     * Lines wrap at BUBBLE_W - 16, which leaves 8 px of padding on each side; the drawn bubble is
     * sized to its widest wrapped line, not to this constant.
     */
    private static final int BUBBLE_W = 210;

    /**
     * Only steps that fall to stepDone's default branch use ticks; SAY lasts as long as its typing
     * and hold take, and HANDS ends through tickHands, so both are added with 0.
     */
    private record Step(Kind kind, String key, int ticks) {}

    private enum Kind { WAIT, SAY, HANDS, GLITCH, FACE, LUNGE, DEATH }

    /**
     * Each of these lines that finishes raises speechDone, which drives the fog target in tick.
     */
    private static final String[] SPEECH = {
            "rec2.ending.speech.1", "rec2.ending.speech.2", "rec2.ending.speech.3",
            "rec2.ending.speech.4", "rec2.ending.speech.5", "rec2.ending.speech.6",
            "rec2.ending.speech.7"
    };

    /**
     * Stored as an id and looked up on every holdView call; if the entity can't be found, the view
     * is left alone.
     */
    private final int watcherId;
    /**
     * Filled in order by the constructor; noticeInput pushes onto its front.
     */
    private final Deque<Step> steps = new ArrayDeque<>();
    private final Random random = new Random();
    private final HandsCheck hands = new HandsCheck();
    /**
     * Result of hands.start(); when false, the HANDS step is skipped.
     */
    private final boolean camera;
    /**
     * Null before the first tick, and again once the queue runs dry.
     */
    private Step step;
    /**
     * Reset to 0 on each new step and on each hands line, so the typing restarts from the first
     * letter.
     */
    private int stepTicks;
    /**
     * Counts every tick, including after the end; only the REC blink reads it.
     */
    private int total;

    private Component line = Component.empty();
    private boolean redLine;
    private String lineKey;
    /**
     * Counts finished SPEECH lines only; replays after an interruption count again.
     */
    private int speechDone;
    private int interruptions;
    /**
     * Set as soon as the keyboard line starts, not when it finishes, so noticeInput must exclude
     * that key itself.
     */
    private boolean keyboardRuleSaid;
    /**
     * Never cleared once set, so after the hands step the webcam is drawn only while the reaction
     * line is shown.
     */
    private boolean showWebcam;
    private NativeImage webcamImage;
    private DynamicTexture webcamTexture;

    /**
     * Strength of the red overlay, from 0 to 1; it drops by 0.08 a tick, so a full flash fades out
     * in 13 ticks.
     */
    private float flash;
    /**
     * Screen and view jitter amount; it drops by 0.1 a tick unless a step holds it up.
     */
    private float shake;

    private boolean ended;

    /**
     * Number of angry lines shown so far in this hands step, from 0 to ANGRY_LINES.
     */
    private int anger;
    private int handsTicks;
    /** The key of the hands-reaction line: the only line that keeps the webcam view. */
    private String handsResult;

    /** Number of taunts shown while the hands are down. */
    private static final int ANGRY_LINES = 4;

    /**
     * The HUD state found on open, so removed() can put it back whichever way it was.
     */
    private final boolean hudWasHidden;

    EndingScreen(Entity watcher) {
        super(Component.empty());
        this.watcherId = watcher.getId();
        Minecraft mc = Minecraft.getInstance();
        this.hudWasHidden = mc.gui.hud.isHidden();
        if (!this.hudWasHidden) {
            mc.gui.hud.toggle();
        }

        // Starts the camera before the queue exists; the HANDS step later checks this result
        // together with hands.working().
        this.camera = this.hands.start();

        boolean fast = Ending.fast;
        // The head begins on "cycle"; next() changes it to "glitch" and then to "player".
        Ending.head = "cycle";

        // opening lines...
        add(Kind.WAIT, null, fast ? 5 : 40);
        add(Kind.SAY, "rec2.ending.dont_touch", 0);
        add(Kind.SAY, "rec2.ending.keyboard", 0);
        // ...the hands check (skipped when there's no usable camera)...
        add(Kind.HANDS, null, 0);
        // ...then the speech and the finale.
        for (String key : SPEECH) {
            add(Kind.SAY, key, 0);
        }
        add(Kind.SAY, "rec2.ending.goodbye", 0);
        add(Kind.WAIT, null, fast ? 5 : 20);
        add(Kind.SAY, "rec2.ending.i_am_you", 0);
        add(Kind.GLITCH, null, fast ? 10 : 26);
        add(Kind.FACE, null, fast ? 10 : 40);
        add(Kind.LUNGE, null, fast ? 6 : 10);
        add(Kind.DEATH, null, fast ? 10 : 34);
    }

    /** The current line's lang key, or null when there is none. */
    public String currentKey() {
        return step == null ? null : lineKey;
    }

    /** Feeds the given frame in place of the live webcam. */
    public void fakeCamera(byte[] frame) {
        this.hands.fake(frame);
    }

    /** The current step's kind, or empty when there is none. */
    public String currentStep() {
        return this.step == null ? "" : this.step.kind().name();
    }

    private void add(Kind kind, String key, int ticks) {
        this.steps.add(new Step(kind, key, ticks));
    }

    @Override
    public boolean isPauseScreen() {
        // False, so the game keeps ticking behind the screen and the watcher and the world stay
        // live.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Returns true without calling super, so no key reaches the default screen handling.
        this.noticeInput();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        this.noticeInput();
        return true;
    }

    /** Once the keyboard rule has been said, input during a line interrupts it
     *  (at most twice) with a warning; the interrupted line then plays again. */
    private void noticeInput() {
        // Input counts only after the keyboard rule has been said, at most twice, and only during
        // a SAY step. The no_keyboard check keeps the warning itself from being interrupted and
        // queued again, and the keyboard check keeps the rule from being broken while it is said.
        if (!this.keyboardRuleSaid || this.interruptions >= 2
                || this.step == null || this.step.kind() != Kind.SAY
                || "rec2.ending.no_keyboard".equals(this.step.key())
                || "rec2.ending.keyboard".equals(this.step.key())) {
            return;
        }
        this.interruptions++;
        // The interrupted step goes back first and the warning goes in front of it, so the order
        // is warning, then the same line typed again from the start.
        this.steps.addFirst(this.step);
        this.steps.addFirst(new Step(Kind.SAY, "rec2.ending.no_keyboard", 0));
        this.sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.9f, 0.5f);
        this.shake = 1f;
        // Cleared before next() so that next() doesn't count an interrupted SPEECH line as done.
        this.step = null;
        this.next();
    }

    @Override
    public void removed() {
        // Stops the camera, frees the webcam texture if one was made, and flips the HUD back only
        // if its state differs from the one found on open.
        this.hands.stop();
        if (this.webcamTexture != null) {
            this.webcamTexture.close();
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden() != this.hudWasHidden) {
            mc.gui.hud.toggle();
        }
    }

    @Override
    public void tick() {
        this.total++;
        this.stepTicks++;
        // Decays run every tick, even after the end, so the last flash and shake still fade out.
        this.flash = Math.max(0f, this.flash - 0.08f);
        this.shake = Math.max(0f, this.shake - 0.1f);
        // In tick the view is turned with partialTick 1; render turns it again with the frame's
        // partial tick.
        this.holdView(1f);

        // Once end() has run, the timeline stops, but counting and view holding continue.
        if (this.ended) {
            return;
        }

        // A null step happens only on the first tick, since once the queue is empty end() sets
        // ended and later ticks return above.
        if (this.step == null || this.stepDone()) {
            this.next();
        }
        if (this.step == null) {
            this.end();
            return;
        }

        switch (this.step.kind()) {
            case SAY, HANDS -> {
                if (this.step.kind() == Kind.HANDS) {
                    this.tickHands();
                }
                int shown = this.shownChars();
                // Plays a low note on every second tick while letters are still appearing, and
                // stops once the line is fully shown.
                if (shown < this.line.getString().length() && this.stepTicks % 2 == 0) {
                    // muffled speech-sounds, letter by letter.
                    this.sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.25f, 0.5f + this.random.nextFloat() * 0.1f);
                }
            }
            case GLITCH -> {
                if (this.stepTicks % 3 == 0) {
                    this.sound(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.5f + this.random.nextFloat());
                }
                // Held at 0.6 for the whole glitch; the tick decay pulls it back only after the
                // glitch ends.
                this.shake = 0.6f;
            }
            default -> {
            }
        }

        // the fog thickens with the speech.
        float target = Math.min(1f, (float) this.speechDone / SPEECH.length * 0.85f);
        if (this.step.kind() == Kind.GLITCH || this.step.kind() == Kind.FACE || this.step.kind() == Kind.LUNGE) {
            target = 1f;
        }
        // Closes 5% of the remaining gap each tick, so the fog eases toward the target instead of
        // jumping.
        Ending.setFog(Ending.fog() + (target - Ending.fog()) * 0.05f);
    }

    private boolean stepDone() {
        return switch (this.step.kind()) {
            // A 40-character line at normal speed types in 20 ticks and is held for 26 + 40 * 6 /
            // 10 = 50 more, so it ends at tick 70.
            case SAY -> this.shownChars() >= this.line.getString().length()
                    && this.stepTicks >= this.shownTicks() + this.holdTicks();
            // only tickHands ends the hands step, by swapping in the reaction line.
            case HANDS -> false;
            default -> this.stepTicks >= this.step.ticks();
        };
    }

    private void next() {
        // Counts the step being left, and only when it was a SPEECH line.
        if (this.step != null && this.step.kind() == Kind.SAY && isSpeech(this.step.key())) {
            this.speechDone++;
        }
        // poll() returns null on an empty queue, which tick treats as the end.
        this.step = this.steps.poll();
        this.stepTicks = 0;
        if (this.step == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        switch (this.step.kind()) {
            // Clears the line so that render hides the bubble during the pause.
            case WAIT -> {
                this.line = Component.empty();
                this.lineKey = null;
            }
            case SAY -> {
                this.lineKey = this.step.key();
                this.line = this.text(this.step.key());
                // Only the "i_am_you" line is drawn in dark red, bold; the hands code sets redLine
                // itself.
                this.redLine = "rec2.ending.i_am_you".equals(this.step.key());
                if ("rec2.ending.keyboard".equals(this.step.key())) {
                    this.keyboardRuleSaid = true;
                }
            }
            case HANDS -> {
                // no camera / no working tracker -> skip the hands check.
                if (!this.camera || !this.hands.working()) {
                    // Skipping recurses into next() with step already null, so nothing is counted
                    // and the step after HANDS starts on the same tick.
                    this.step = null;
                    this.next();
                    return;
                }
                // Called before the webcam shows and the hands counters are reset, when the step
                // starts.
                this.hands.takeReference();
                this.showWebcam = true;
                this.lineKey = "rec2.ending.hands";
                this.line = this.text(this.lineKey);
                this.redLine = false;
                this.anger = 0;
                this.handsTicks = 0;
            }
            case GLITCH -> {
                this.line = Component.empty();
                this.lineKey = null;
                // FACE and LUNGE don't set the line, so the line cleared here stays empty through
                // them.
                Ending.head = "glitch";
                this.flash = 0.4f;
            }
            case FACE -> {
                Ending.head = "player";
                this.sound(SoundEvents.NOTE_BLOCK_BASS.value(), 1f, 0.5f);
            }
            case LUNGE -> {
                // The lunge also makes holdView snap straight to the watcher, since holdView uses
                // full strength during this step.
                Ending.lunge(mc);
                this.sound(SoundEvents.WARDEN_ROAR, 1f, 1.2f);
                this.sound(SoundEvents.PLAYER_HURT, 1f, 0.8f);
                this.flash = 1f;
                this.shake = 1f;
            }
            // During DEATH, render fills the screen black and hides the bubble.
            case DEATH -> {
                this.sound(SoundEvents.PLAYER_DEATH, 1f, 0.7f);
                this.flash = 1f;
            }
        }
    }

    /** The hands step: while the hands are down the taunts get angrier;
     *  raising them at any time ends the step. It also ends on its own some
     *  time after the last taunt. */
    private void tickHands() {
        this.handsTicks++;
        boolean up = this.hands.handsUp();
        // Angry lines come at handsTicks 120, 240, 360 and 480 (20, 40, 60 and 80 when fast), and
        // "hands_no" comes at 720 (120 when fast).
        int every = Ending.fast ? 20 : 120;

        // Checked before the taunts, so hands raised on the tick a taunt is due still end the step
        // well.
        if (up) {
            this.sayAfterHands("rec2.ending.hands_ok");
            return;
        }
        if (this.anger < ANGRY_LINES && this.handsTicks >= every * (this.anger + 1)) {
            this.anger++;
            this.lineKey = "rec2.ending.hands_angry." + this.anger;
            this.line = Component.translatable(this.lineKey);
            this.redLine = this.anger >= 3;
            // Restarts the typing for the new taunt, while handsTicks keeps counting the whole
            // step.
            this.stepTicks = 0;
            this.shake = 0.35f * this.anger;
            this.flash = this.anger >= 3 ? 0.35f : 0f;
            this.sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f + 0.15f * this.anger, 0.5f);
            if (this.anger >= 3) {
                this.sound(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.8f, 0.5f);
            }
        } else if (this.anger >= ANGRY_LINES && this.handsTicks >= every * (ANGRY_LINES + 2)) {
            this.sayAfterHands("rec2.ending.hands_no");
        }
        // Keeps a floor under the shake; with anger 4 it never falls below 0.48 while the hands
        // stay down.
        this.shake = Math.max(this.shake, 0.12f * this.anger);
    }

    private void sayAfterHands(String key) {
        // replaces the hands step: the reaction plays before whatever came after it.
        this.step = new Step(Kind.SAY, key, 0);
        this.stepTicks = 0;
        this.lineKey = key;
        this.line = this.text(key);
        this.redLine = false;
        // Marks this key so render keeps the webcam up while it is said; it isn't a SPEECH key, so
        // it doesn't add to speechDone.
        this.handsResult = key;
    }

    /**
     * Only "goodbye" gets an argument, the PC user's first name from PcIdentity; every other key
     * is translated as is.
     */
    private Component text(String key) {
        if ("rec2.ending.goodbye".equals(key)) {
            return Component.translatable(key, PcIdentity.firstName());
        }
        return Component.translatable(key);
    }

    private static boolean isSpeech(String key) {
        for (String k : SPEECH) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private int shownChars() {
        // Two letters a tick at normal speed and 20 when fast, never more than the line length; a
        // 41-character line is fully shown on tick 21.
        return Math.min(this.line.getString().length(), this.stepTicks * (Ending.fast ? 20 : 2));
    }

    /**
     * Integer division rounds down, but stepDone also requires all letters to be shown.
     */
    private int shownTicks() {
        return this.line.getString().length() / (Ending.fast ? 20 : 2);
    }

    private int holdTicks() {
        // The ternary binds last, so fast mode holds a flat 4 ticks and normal mode holds 26 plus
        // 0.6 ticks a character.
        return Ending.fast ? 4 : 26 + this.line.getString().length() * 6 / 10;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Turning the view each frame with the partial tick keeps the camera moving smoothly
        // between ticks.
        this.holdView(partialTick);
        int w = this.width;
        int h = this.height;
        boolean death = this.step != null && this.step.kind() == Kind.DEATH;

        if (death) {
            g.fill(0, 0, w, h, 0xFF000000);
        }

        // cinematic bars.
        int bar = (int) (h * 0.09f);
        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);

        if (!this.line.getString().isEmpty() && !death) {
            this.drawBubble(g, w, h);
        }
        // The webcam is shown during the hands step and during its reaction line, and never during
        // other lines.
        if (this.showWebcam && this.step != null
                && (this.step.kind() == Kind.HANDS
                        || this.step.kind() == Kind.SAY && this.step.key() != null && this.step.key().equals(this.handsResult))) {
            this.drawWebcam(g, w, h);
        }

        if (this.flash > 0f) {
            // A full flash gives alpha 200 of 255 over a dark red; flash 0.4 gives 80.
            int a = (int) (Mth.clamp(this.flash, 0f, 1f) * 200);
            g.fill(0, 0, w, h, (a << 24) | 0x900000);
        }

        // Ten random stripes a frame, 1 to 10 px tall, either dark or pale, redrawn each frame.
        if (this.step != null && (this.step.kind() == Kind.GLITCH || this.step.kind() == Kind.LUNGE)) {
            for (int i = 0; i < 10; i++) {
                int y = this.random.nextInt(h);
                g.fill(0, y, w, y + 1 + this.random.nextInt(10),
                        this.random.nextBoolean() ? 0xC0000000 : 0x60FFFFFF);
            }
        }
    }

    /** The current line, drawn as a dialogue balloon right of center with its
     *  tail at the bottom left. Wraps, types itself letter by letter, and
     *  jitters with the shake. */
    private void drawBubble(GuiGraphicsExtractor g, int w, int h) {
        String full = this.line.getString();
        Component styled = this.redLine
                ? Component.literal(full).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                : this.line;
        // The bubble is sized from the full text in layout, so it doesn't grow while typing; only
        // the shown prefix is drawn.
        Component shown = Component.literal(full.substring(0, this.shownChars())).withStyle(styled.getStyle());
        List<FormattedCharSequence> layout = this.font.split(styled, BUBBLE_W - 16);
        List<FormattedCharSequence> lines = new ArrayList<>(this.font.split(shown, BUBBLE_W - 16));

        int lineH = 11;
        int bw = 16;
        for (FormattedCharSequence l : layout) {
            bw = Math.max(bw, this.font.width(l) + 16);
        }
        // Eleven pixels a line plus 12 of padding; two lines give a bubble 34 px tall.
        int bh = layout.size() * lineH + 12;

        // The offset goes up to 3 * shake pixels either way on each axis, chosen anew each frame.
        int jx = (int) ((this.random.nextFloat() - 0.5f) * 6f * this.shake);
        int jy = (int) ((this.random.nextFloat() - 0.5f) * 6f * this.shake);
        int x = w / 2 + 26 + jx;
        int y = h / 2 - 78 - bh / 2 + jy;
        // Clamped to stay 6 px from the right edge and 4 px below the top bar.
        x = Math.min(x, w - bw - 6);
        y = Math.max(y, (int) (h * 0.09f) + 4);

        g.fill(x - 2, y - 2, x + bw + 2, y + bh + 2, 0xFF000000);
        g.fill(x, y, x + bw, y + bh, 0xFFF4F4F0);
        // tail, slanting down to the left.
        for (int i = 0; i < 8; i++) {
            g.fill(x + 6 - i, y + bh + i, x + 14 - i, y + bh + i + 1, 0xFFF4F4F0);
            g.fill(x + 4 - i, y + bh + i, x + 6 - i, y + bh + i + 1, 0xFF000000);
            g.fill(x + 14 - i, y + bh + i, x + 16 - i, y + bh + i + 1, 0xFF000000);
        }
        int color = this.redLine ? 0xFF8A0000 : 0xFF101010;
        for (int i = 0; i < lines.size(); i++) {
            g.text(this.font, lines.get(i), x + 8, y + 7 + i * lineH, color, false);
        }
    }

    /** The webcam feed: mirrored, greyscale with a green tint, scanlines, and a blinking "REC". */
    private void drawWebcam(GuiGraphicsExtractor g, int w, int h) {
        byte[] frame = this.hands.latest();
        // With no frame yet, nothing is drawn: no preview, no REC and no skeleton.
        if (frame == null) {
            return;
        }
        // Made once and reused for every frame; removed() closes it.
        if (this.webcamImage == null) {
            this.webcamImage = new NativeImage(HandsCheck.W, HandsCheck.H, false);
            this.webcamTexture = new DynamicTexture(() -> "rec2_ending_webcam", this.webcamImage);
            Minecraft.getInstance().getTextureManager().register(WEBCAM, this.webcamTexture);
        }
        for (int y = 0; y < HandsCheck.H; y++) {
            // Every odd row is darkened to 82% to give the scanlines.
            float scan = (y & 1) == 1 ? 0.82f : 1f;
            for (int x = 0; x < HandsCheck.W; x++) {
                // The frame holds W x H pixels of three bytes each. Reading column W - 1 - x flips
                // it horizontally.
                int i = (y * HandsCheck.W + (HandsCheck.W - 1 - x)) * 3; // mirrored
                // Brightness is the same integer luma the hands check compares frames with.
                int l = HandsCheck.lum(frame, i);
                // The green channel gets the most, capped at 255, with red and blue reduced; the
                // pack below puts blue in the high colour byte and red in the low one.
                int r = (int) (l * 0.75f * scan);
                int gg = (int) (Math.min(255f, l * 1.05f) * scan);
                int b = (int) (l * 0.7f * scan);
                this.webcamImage.setPixel(x, y, 0xFF000000 | (b << 16) | (gg << 8) | r);
            }
        }
        // Sends the rewritten image to the GPU each frame so the blit shows the newest frame.
        this.webcamTexture.upload();

        // The preview takes up to 36% of the screen width, with the scale capped at 1.6.
        float s = Math.min(1.6f, w * 0.36f / HandsCheck.W);
        int ww = (int) (HandsCheck.W * s);
        int hh = (int) (HandsCheck.H * s);
        int x = w - ww - 12;
        // Placed at the bottom right, 10 px above the lower cinematic bar.
        int y = h - (int) (h * 0.09f) - hh - 10;
        g.fill(x - 2, y - 2, x + ww + 2, y + hh + 2, 0xFF000000);
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(s, s);
        g.blit(RenderPipelines.GUI_TEXTURED, WEBCAM, 0, 0, 0f, 0f, HandsCheck.W, HandsCheck.H, HandsCheck.W, HandsCheck.H);
        g.pose().popMatrix();
        // blinking "REC" light.
        if ((this.total / 10) % 2 == 0) {
            g.fill(x + 6, y + 6, x + 12, y + 12, 0xFFE02020);
        }
        g.text(this.font, "REC", x + 15, y + 5, 0xFFFFFFFF, true);
        this.drawSkeleton(g, x, y, ww, hh);
    }

    /** The detected pose projected onto the preview, green when the hands are
     *  up, cyan otherwise; the wrists are drawn larger as the hands. */
    private void drawSkeleton(GuiGraphicsExtractor g, int x, int y, int ww, int hh) {
        // Without a pose, neither the overlay nor the tracking labels are drawn.
        PoseDetector.Point[] p = this.hands.pose();
        if (p == null) {
            return;
        }
        boolean up = this.hands.handsUp();
        int bone = up ? 0xFF40FF70 : 0xFF30E0FF;
        for (int[] b : PoseDetector.BONES) {
            PoseDetector.Point a = p[b[0]];
            PoseDetector.Point c = p[b[1]];
            if (a.seen() && c.seen()) {
                // Point coordinates are used as fractions of the preview, and x is flipped with 1
                // - x to match the mirrored feed.
                line(g, x + (1 - a.x()) * ww, y + a.y() * hh, x + (1 - c.x()) * ww, y + c.y() * hh,
                        x, y, ww, hh, bone);
            }
        }
        for (int k = 0; k < p.length; k++) {
            PoseDetector.Point a = p[k];
            if (!a.seen()) {
                continue;
            }
            int px = (int) (x + (1 - a.x()) * ww);
            int py = (int) (y + a.y() * hh);
            // Points outside the preview are skipped, just as line() clips bones.
            if (px < x || py < y || px >= x + ww || py >= y + hh) {
                continue;
            }
            boolean hand = k == PoseDetector.LEFT_WRIST || k == PoseDetector.RIGHT_WRIST;
            // Wrists are drawn as 5x5 red squares and other joints as 3x3 white squares.
            int r = hand ? 2 : 1;
            g.fill(px - r, py - r, px + r + 1, py + r + 1, hand ? 0xFFFF3030 : 0xFFFFFFFF);
        }
        // the tracker's verdict, under the feed.
        Component state = Component.translatable(up ? "rec2.ending.tracking.up" : "rec2.ending.tracking.down");
        // The label sits at the left under the feed, with the verdict right-aligned against the
        // preview's edge.
        g.text(this.font, Component.translatable("rec2.ending.tracking"), x, y + hh + 4, 0xFF9AE0FF, true);
        g.text(this.font, state, x + ww - this.font.width(state), y + hh + 4, up ? 0xFF40FF70 : 0xFFFF5050, true);
    }

    private static void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1,
            int bx, int by, int bw, int bh, int color) {
        float len = (float) Math.hypot(x1 - x0, y1 - y0);
        // One sample per pixel of length, at least 1, so a line of length 0 still draws its start
        // point twice, and each sample outside the box is dropped.
        int n = Math.max(1, (int) len);
        for (int i = 0; i <= n; i++) {
            int px = (int) (x0 + (x1 - x0) * i / n);
            int py = (int) (y0 + (y1 - y0) * i / n);
            if (px >= bx && py >= by && px < bx + bw && py < by + bh) {
                g.fill(px, py, px + 1, py + 1, color);
            }
        }
    }

    /** Keeps the player's view turned toward the watcher, snapping to it during the lunge. */
    private void holdView(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        Entity watcher = mc.level.getEntity(this.watcherId);
        if (watcher == null) {
            return;
        }
        Vec3 eye = mc.player.getEyePosition(partialTick);
        // Aims 0.15 above the watcher's eyes.
        Vec3 target = watcher.getEyePosition(partialTick).add(0, 0.15, 0);
        Vec3 d = target.subtract(eye);
        // Converts the direction to Minecraft's yaw, where 0 faces +z, hence the 90 degree offset;
        // pitch is negated because looking up is negative.
        float yaw = (float) (Mth.atan2(d.z, d.x) * (float) (180 / Math.PI)) - 90;
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * (float) (180 / Math.PI));

        // Each call closes 12% of the remaining angle, or all of it during the lunge; the jitter
        // adds up to shake degrees either way.
        float k = this.step != null && this.step.kind() == Kind.LUNGE ? 1f : 0.12f;
        float yr = mc.player.getYRot() + Mth.wrapDegrees(yaw - mc.player.getYRot()) * k
                + (this.random.nextFloat() - 0.5f) * 2f * this.shake;
        float xr = mc.player.getXRot() + (pitch - mc.player.getXRot()) * k
                + (this.random.nextFloat() - 0.5f) * 2f * this.shake;
        mc.player.setYRot(yr);
        mc.player.setXRot(Mth.clamp(xr, -90f, 90f));
        // Sets the head yaw together with the body yaw so that the head and the view stay aligned.
        mc.player.setYHeadRot(yr);
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        // SimpleSoundInstance.forUI takes pitch before volume, so the arguments are passed in that
        // order.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    @Override
    public void onClose() {
    }

    private void end() {
        Minecraft mc = Minecraft.getInstance();
        // Set before finishing, so tick stops driving the timeline even if the screen switch is
        // delayed.
        this.ended = true;
        Ending.finish(mc);
        mc.gui.setScreen(new CreditsScreen(true));
    }
}
