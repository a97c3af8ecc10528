package fr.valrivio.rec2.client.ending;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Le générique : les lignes montent lentement sur fond noir. À la fin (ou passé), il mène à
 * l'écran titre après la finale, ou rend la main au jeu depuis la commande.
 */
public class CreditsScreen extends Screen {
    /** Lignes du générique : rec2.credits.1 ... rec2.credits.LINES. */
    private static final int LINES = 12;
    private static final int LINE_H = 14;
    /** Pixels de défilement par tick. */
    private static final float SPEED = 0.75f;
    /** Un clic ou une touche ne passent le générique qu'après une seconde. */
    private static final int SKIP_AFTER = 20;

    private final boolean afterFinale;
    private int ticks;
    private boolean done;

    public CreditsScreen(boolean afterFinale) {
        super(Component.translatable("rec2.credits.title"));
        this.afterFinale = afterFinale;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /** Position of the first line: from just below the screen, up past its top. */
    private float top() {
        return height - ticks * SPEED;
    }

    @Override
    public void tick() {
        ticks++;
        // Over once the last line has left the top of the screen.
        if (top() + LINES * LINE_H < 0) finish();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (ticks >= SKIP_AFTER) finish();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (ticks >= SKIP_AFTER) finish();
        return true;
    }

    private void finish() {
        if (done) return;
        done = true;
        if (afterFinale) {
            // The story is over: back to the title screen.
            minecraft.disconnect(new TitleScreen());
        } else {
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        float y = top();
        for (int i = 1; i <= LINES; i++, y += LINE_H) {
            if (y < -LINE_H || y > height) continue;
            // The first line is the title, in red.
            g.centeredText(font, I18n.get("rec2.credits." + i), width / 2, (int) y, i == 1 ? 0xFFC41E1E : 0xFFD8D8D8);
        }
    }
}
