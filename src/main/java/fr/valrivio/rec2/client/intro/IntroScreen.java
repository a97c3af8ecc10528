package fr.valrivio.rec2.client.intro;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

// Intro animée : les lettres R, E, C s'allument une à une, puis le bloc gauche
// apparaît avec un œil qui s'ouvre, cligne, regarde de côté et se referme avant
// que le bloc ne s'allume à son tour. Tout est calé sur le temps écoulé depuis
// le départ ; une touche ou un clic passe l'intro.
public class IntroScreen extends Screen {

    private static final Identifier LOGO = Identifier
                    .fromNamespaceAndPath("rec2", "textures/gui/intro/rec_logo.png");
    private static final Identifier FLASH = Identifier
                    .fromNamespaceAndPath("rec2", "textures/gui/intro/rec_logo_flash.png");
    private static final Identifier BEAM = Identifier
                    .fromNamespaceAndPath("rec2", "textures/gui/intro/beam.png");
    private static final int BEAM_W = 128, BEAM_H = 256;
    private static final Identifier LEFT_OFF = Identifier
                    .fromNamespaceAndPath("rec2", "textures/gui/intro/rec_left_off.png");

    // Tailles natives de l'image du logo.
    private static final int TEX_W = 672, TEX_H = 376;

    // Largeur (en px image) du bloc gauche dans le logo ; le reste porte les
    // lettres R, E, C.
    private static final int LEFT_W = 132;

    // Plage horizontale de chaque lettre dans le logo ; la hauteur reste à
    // pleine image (TEX_H).
    private static final int[][] LETTERS = { { 132, 312 }, { 312, 476 }, { 476, 672 } }; // R, E, C
    // Instants d'allumage de R, E, C, en secondes depuis le départ.
    private static final float[] LETTER_ON = { 0.80f, 1.35f, 1.90f };
    // Le bloc gauche apparaît, puis l'œil s'ouvre, cligne deux fois, regarde de
    // côté et se referme.
    private static final float BLOCK_APPEAR = 2.45f, EYE_OPEN = 2.75f, EYE_OPEN_DURATION = 0.45f;
    private static final float[] BLINKS = { 3.55f, 3.95f };
    private static final float BLINK_DURATION = 0.22f;
    private static final float LOOK_START = 4.30f, LOOK_END = 4.70f, EYE_CLOSE = 4.85f;
    private static final float EYE_CLOSE_DURATION = 0.30f;
    private static final float REC_ON = 5.25f, REC_FADE = 0.30f; // fondu du logo rec-on
    /**
     * The timeline runs in seconds: letters at 0.80, 1.35 and 1.90, then block, eye, REC at 5.25,
     * a black screen from 6.70, and exit at 7.40.
     */
    private static final float BLACKOUT = 6.70f, END = 7.40f;

    // Forme de l'œil, en cellules de EYE_CELL px, centrée sur
    // (EYE_CENTER_X, EYE_CENTER_Y) dans le repère du logo.
    private static final String[] EYE_SHAPE = {
                    "...#####...",
                    ".#########.",
                    "###########",
                    "###########",
                    "###########",
                    ".#########.",
                    "...#####..."
    };
    private static final float EYE_CENTER_X = 78f, EYE_CENTER_Y = 196f, EYE_CELL = 5f;
    private static final int SCLERA = 0xFFD9D2C4, SCLERA_SHADOW = 0xFFA8A095, IRIS = 0xFFB3121B, IRIS_DARK = 0xFF6E0A0F, PUPIL = 0xFF050505, LID = 0xFF262626, LID_EDGE = 0xFF0E0E0E;

    private final Supplier<Screen> next;

    private final RandomSource random = RandomSource.create();

    private long startMillis = -1;
    /**
     * A value of 0 or more freezes the animation at that second. While frozen, tick never ends the
     * screen and no sounds play.
     */
    private float frozenTime = -1;
    private boolean finished;
    private final boolean[] letterSoundPlayed = new boolean[LETTERS.length];
    private boolean recSoundPlayed;
    private boolean offSoundPlayed;

    public IntroScreen(Supplier<Screen> next) {
        super(Component.literal("REC"));
        this.next = next;
    }

    @Override
    protected void init() {
        this.minecraft.getMusicManager().stopPlaying();
    }

    // Pas de musique pendant l'intro.
    @Override
    public Music getBackgroundMusic() {
        return null;
    }

    public IntroScreen freezeAt(float seconds) {
        this.frozenTime = seconds;
        return this;
    }

    private float time() {
        if (frozenTime >= 0)
            return frozenTime;
        // Before the first real frame, time stays at 0, so the timeline does not run during the
        // wait.
        if (startMillis < 0)
            return 0f;
        return (Util.getMillis() - startMillis) / 1000f;
    }

    @Override
    public void tick() {
        if (frozenTime < 0 && startMillis >= 0 && time() >= END)
            finish();
    }

    private void finish() {
        // A key, a click and the tick timeout can all call this. The flag makes sure next.get() is
        // opened only once.
        if (finished)
            return;
        finished = true;
        this.minecraft.gui.setScreen(next.get());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        finish();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean wasDoubleClick) {
        finish();
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is not a close here; it reaches keyPressed and leads to the next screen like any
        // other key.
        return false;
    }

    // Fond toujours noir.
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xFF000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (startMillis < 0) {
            // Ne démarre pas tant qu'un overlay est affiché, sauf en mode figé.
            if (this.minecraft.gui.overlay() != null && frozenTime < 0)
                return;
            startMillis = Util.getMillis();
        }
        float t = time();
        if (frozenTime < 0)
            playSounds(t);
        if (t >= BLACKOUT)
            return; // écran noir jusqu'à la fin

        // Le logo occupe au plus 82 % de l'écran, centré, en gardant ses
        // proportions.
        float logoW = Math.min(this.width * 0.82f, this.height * 0.82f * TEX_W / TEX_H);
        float sc = logoW / TEX_W;
        float x0 = (this.width - logoW) / 2f;
        float y0 = (this.height - TEX_H * sc) / 2f;

        var m = g.pose();
        m.pushMatrix();
        m.translate(x0, y0);
        m.scale(sc, sc);

        // R, E, C s'allument une à une.
        for (int i = 0; i < LETTERS.length; i++)
            drawLetter(g, i, t);
        // Le bloc gauche et l'œil arrivent ensuite.
        drawLeftBlock(g, t);

        m.popMatrix();

        drawGrain(g);
    }

    // Profil de clignotement à l'allumage d'une lettre.
    private static float letterBrightness(float since) {
        if (since < 0f)
            return 0f;
        if (since < 0.05f)
            return 1f; // éclair
        if (since < 0.11f)
            return 0.25f; // chute
        if (since < 0.16f)
            return 0.90f; // reprise hésitante
        if (since < 0.20f)
            return 0.55f; // nouvelle baisse
        return 1f; // état stable
    }

    private void drawLetter(GuiGraphicsExtractor g, int index, float t) {
        float since = t - LETTER_ON[index];
        float b = letterBrightness(since);
        if (b <= 0f)
            return;

        int u0 = LETTERS[index][0], u1 = LETTERS[index][1];
        // Faisceau vertical derrière la lettre, 1,5 fois plus large qu'elle, qui
        // s'estompe après l'allumage.
        float beamA = since < 0.05f ? 1f : Math.max(0f, 1f - (since - 0.05f) / 0.9f);
        if (beamA > 0f) {
            float beamW = (u1 - u0) * 1.5f;
            // In logo units, the beam runs from 60 above the logo to 330, past its 376 height in
            // both directions.
            float beamY = -60f, beamBottom = 330f;
            var bm = g.pose();
            bm.pushMatrix();
            bm.translate((u0 + u1) / 2f - beamW / 2f, beamY);
            bm.scale(beamW / BEAM_W, (beamBottom - beamY) / BEAM_H);
            blit(g, BEAM, 0, 0, BEAM_W, BEAM_H, BEAM_W, BEAM_H, beamA * 0.55f * b);
            bm.popMatrix();
        }
        // La lettre à sa luminosité, plus un flash qui s'estompe en 0,12 s.
        blit(g, LOGO, u0, 0, u1 - u0, TEX_H, TEX_W, TEX_H, b);
        if (since < 0.12f)
            blit(g, FLASH, u0, 0, u1 - u0, TEX_H, TEX_W, TEX_H, (1f - since / 0.12f) * 0.85f);
    }

    private void drawLeftBlock(GuiGraphicsExtractor g, float t) {
        if (t < BLOCK_APPEAR)
            return;
        // Bloc éteint en fondu d'apparition, avec l'œil, jusqu'à la fin du fondu
        // REC.
        float panel = Mth.clamp((t - BLOCK_APPEAR) / 0.30f, 0f, 1f);
        // The dark block stays drawn until the REC fade-in ends at 5.55, so the lit block fades in
        // over it rather than over black.
        if (t < REC_ON + REC_FADE) {
            blit(g, LEFT_OFF, 0, 0, LEFT_W, TEX_H, LEFT_W, TEX_H, panel);
            float openness = eyeOpenness(t);
            if (openness > 0f)
                drawEye(g, openness, irisOffset(t));
        }
        // Bloc allumé, qui pulse une fois le fondu terminé.
        if (t >= REC_ON) {
            float a = Mth.clamp((t - REC_ON) / REC_FADE, 0f, 1f);
            // After the fade, brightness swings between 0.70 and 1.00.
            float pulse = t > REC_ON + REC_FADE ? (0.85f + 0.15f * Mth.sin((t - REC_ON) * 6f)) : 1f;
            blit(g, LOGO, 0, 0, LEFT_W, TEX_H, TEX_W, TEX_H, a * pulse);
            // bref éclair rouge au début du fondu
            if (t < REC_ON + 0.12f) {
                int flash = (int) ((1f - (t - REC_ON) / 0.12f) * 140f);
                // These coordinates are in logo pixels, because the pose is still scaled. Alpha
                // drops from 140 to 0 over 0.12 s.
                g.fill(20, 130, 140, 270, flash << 24 | 0xFF2020);
            }
        }
    }

    // 0 œil fermé, 1 totalement ouvert.
    private static float eyeOpenness(float t) {
        if (t < EYE_OPEN)
            return 0f;
        // Opening is fast then slow: the first 40 % of the time reaches 0.30, and the rest climbs
        // linearly to 1. Both pieces meet at 0.30.
        if (t < EYE_OPEN + EYE_OPEN_DURATION) {
            float p = (t - EYE_OPEN) / EYE_OPEN_DURATION;
            return p < 0.40f ? p * 0.75f : 0.30f + (p - 0.40f) / 0.60f * 0.70f;
        }
        for (float blink : BLINKS) {
            if (t >= blink && t < blink + BLINK_DURATION) {
                float p = (t - blink) / BLINK_DURATION;
                // Each blink goes from open to shut and back, 1 to 0 to 1, over 0.22 s.
                return Math.abs(1f - 2f * p);
            }
        }
        if (t >= EYE_CLOSE)
            return Mth.clamp(1f - (t - EYE_CLOSE) / EYE_CLOSE_DURATION, 0f, 1f);
        return 1f;
    }

    private static int irisOffset(float t) {
        if (t < LOOK_START || t >= LOOK_END)
            return 0;
        // The iris moves one cell for 0.08 s, then two cells until 4.70.
        return t < LOOK_START + 0.08f ? 1 : 2;
    }

    private void drawEye(GuiGraphicsExtractor g, float openness, int irisShift) {
        int rows = EYE_SHAPE.length, columns = EYE_SHAPE[0].length();
        float left = EYE_CENTER_X - columns * EYE_CELL / 2f;
        float top = EYE_CENTER_Y - rows * EYE_CELL / 2f;
        float verticalCenter = (rows - 1) / 2f;
        // At full openness this is 3.5, so all seven rows are open, since the farthest row is 3
        // from the centre.
        float visibleHalfHeight = openness * (verticalCenter + .5f);
        int pupilColumn = columns / 2 + irisShift, pupilRow = rows / 2;

        for (int row = 0; row < rows; row++) {
            float distance = Math.abs(row - verticalCenter);
            boolean openRow = distance < visibleHalfHeight;
            for (int column = 0; column < columns; column++) {
                if (EYE_SHAPE[row].charAt(column) != '#')
                    continue;
                int colour;
                if (openRow) {
                    if (column == pupilColumn && row == pupilRow)
                        colour = PUPIL;
                    else if (Math.abs(column - pupilColumn) <= 1 && Math.abs(row - pupilRow) <= 1)
                        colour = column == pupilColumn - 1 && row == pupilRow - 1 ? 0xFFF2E6E6
                                        : row == pupilRow + 1 ? IRIS_DARK : IRIS;
                    else
                        colour = row <= 1 ? SCLERA_SHADOW : SCLERA;
                } else {
                    // The closed row right next to the opening gets the darker lid edge.
                    boolean lidEdge = distance < visibleHalfHeight + 1f;
                    colour = lidEdge ? LID_EDGE : LID;
                }
                cell(g, left + column * EYE_CELL, top + row * EYE_CELL, colour);
            }
        }
    }

    private static void cell(GuiGraphicsExtractor g, float x, float y, int colour) {
        int x0 = Math.round(x), y0 = Math.round(y);
        g.fill(x0, y0, x0 + Math.round(EYE_CELL), y0 + Math.round(EYE_CELL), colour);
    }

    // Grain film léger : lignes sombres espacées + quelques paillettes.
    private void drawGrain(GuiGraphicsExtractor g) {
        for (int y = 0; y < this.height; y += 3)
            g.fill(0, y, this.width, y + 1, 0x16000000);
        for (int i = 0; i < 60; i++) {
            // max(1, ...) keeps nextInt from receiving 0 when the screen has no size yet.
            int x = random.nextInt(Math.max(1, this.width));
            int y = random.nextInt(Math.max(1, this.height));
            g.fill(x, y, x + 1, y + 1, 0x1EFFFFFF);
        }
    }

    private void playSounds(float t) {
        for (int i = 0; i < LETTER_ON.length; i++) {
            if (!letterSoundPlayed[i] && t >= LETTER_ON[i]) {
                letterSoundPlayed[i] = true;
                // The pitch rises slightly with each letter: 0.50, 0.54, 0.58.
                play(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.50f + i * 0.04f, 1f);
                play(SoundEvents.COPPER_BULB_TURN_ON, 0.60f, 0.80f);
            }
        }

        if (!recSoundPlayed && t >= REC_ON) {
            recSoundPlayed = true;
            play(SoundEvents.NOTE_BLOCK_BIT.value(), 2.00f, 0.70f);
        }
        if (!offSoundPlayed && t >= BLACKOUT) {
            offSoundPlayed = true;
            play(SoundEvents.LEVER_CLICK, 0.50f, 1f);
            play(SoundEvents.COPPER_BULB_TURN_OFF, 0.50f, 1f);
        }
    }

    private void play(SoundEvent sound, float pitch, float volume) {
        this.minecraft.getSoundManager()
                        .play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    // Tracé d'une texture à opacité voulue, afin de fondre le logo et le flash.
    private static void blit(GuiGraphicsExtractor g, Identifier tex, int u, int v, int w, int h, int texW, int texH,
                    float a) {
        // Opacity goes into the alpha byte of a white tint, so the texture colours are unchanged
        // and only faded.
        int a8 = Mth.clamp((int) (a * 255f), 0, 255);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, u, v, u, v, w, h, texW, texH,
                        a8 << 24 | 0xFFFFFF);
    }
}
