// Stand-in for the host's GuiGraphicsExtractor: nothing is rendered; the text drawn in a frame is recorded,
// with its place on the GUI, so that the stand-in game can print what the screen shows.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    /** One piece of text drawn, at GUI coordinates. */
    public record Drawn(String text, int x, int y) {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> texts = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public List<Drawn> texts() {
        return texts;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void nextStratum() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH, int color) {
    }

    private void record(String text, int x, int y) {
        if (text == null || text.isBlank()) return;
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        texts.add(new Drawn(text, Math.round(at.x), Math.round(at.y)));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        record(text, x, y);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        record(text.getString(), x, y);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record(text.text(), x, y);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        record(text, x - font.width(text) / 2, y);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        record(text.getString(), x - font.width(text) / 2, y);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        record(text.text(), x - font.width(text) / 2, y);
    }
}
