package fr.valrivio.rec2.client.consent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Menu déroulant local (un « combo box » maison) avec liste de sélection. Peuplé depuis la détection des
 * appareils. La case est masquée par la liste ouverte quand elle recouvre.
 */
public class Dropdown {
    private static final int ITEM_HEIGHT = 14;
    private static final int MAX_VISIBLE = 6;

    private static final int BOX = 0xFF161616;
    private static final int BOX_HOVER = 0xFF222222;
    private static final int BORDER = 0xFF4A4A4A;
    private static final int BORDER_HOVER = 0xFFB0B0B0;
    private static final int LIST_BG = 0xF20C0C0C;
    private static final int ITEM_HOVER = 0xFF3C0B0B;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int TEXT_DIM = 0xFF808080;
    private static final int SELECTED = 0xFFE03030;

    private int x, y, width;
    private final int height = 20;

    private final List<String> options = new ArrayList<>();
    private int selected = 0;
    private boolean open = false;
    private int scroll = 0;
    private String placeholder = "";

    public void setBounds(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public void setOptions(List<String> newOptions, int newSelected) {
        options.clear();
        options.addAll(newOptions);
        // An empty list clamps to 0, which extractBox treats as showing the placeholder instead of
        // indexing.
        selected = Math.clamp(newSelected, 0, Math.max(0, options.size() - 1));
        scroll = 0;
    }

    public void setPlaceholder(String text) {
        placeholder = text;
    }

    public int selectedIndex() {
        return selected;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private boolean overBox(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    private int visibleCount() {
        return Math.min(MAX_VISIBLE, options.size());
    }

    /** Haut de la liste ouverte (dessous si ça tient à l'écran, sinon dessus). */
    private int listTop(int screenHeight) {
        int listHeight = visibleCount() * ITEM_HEIGHT + 2;
        // 2 px margin from the screen bottom; when it does not fit, the list opens upward ending
        // at the box top.
        return (y + height + listHeight <= screenHeight - 2) ? y + height : y - listHeight;
    }

    /** Index de l'entrée sous le pointeur (-1 sinon), liste ouverte. */
    private int itemAt(double mx, double my, int screenHeight) {
        // The +1 skips the 1 px border drawn by extractList.
        int top = listTop(screenHeight) + 1;
        if (mx < x || mx >= x + width || my < top || my >= top + visibleCount() * ITEM_HEIGHT) return -1;
        int idx = scroll + (int) ((my - top) / ITEM_HEIGHT);
        // Guards rows past the end when fewer options remain than visible rows.
        return idx < options.size() ? idx : -1;
    }

    /** La case fermée seule (l'étiquette est dessinée par l'écran). */
    public void extractBox(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        boolean hover = overBox(mouseX, mouseY) || open;
        g.fill(x, y, x + width, y + height, hover ? BORDER_HOVER : BORDER);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, hover ? BOX_HOVER : BOX);

        String text = options.isEmpty() ? placeholder : options.get(selected);
        int color = options.isEmpty() ? TEXT_DIM : TEXT;
        String shown = font.plainSubstrByWidth(text, width - 22);
        // Truncated again with 8 px less to make room for the ellipsis; 22 px keeps the text clear
        // of the arrow.
        if (!shown.equals(text)) shown = font.plainSubstrByWidth(text, width - 30) + "...";
        g.text(font, shown, x + 6, y + 6, color, false);

        // flèche (vers le bas, vers le haut si ouvert)
        g.text(font, open ? "▲" : "▼", x + width - 12, y + 6, options.isEmpty() ? TEXT_DIM : TEXT, false);
    }

    /** La liste ouverte (dessinée EN DERNIER, au-dessus de tout y compris l'étiquette d'à côté). */
    public void extractList(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, int screenHeight) {
        if (!open || options.isEmpty()) return;

        int top = listTop(screenHeight);
        int visible = visibleCount();
        int bottom = top + visible * ITEM_HEIGHT + 2;

        g.fill(x, top, x + width, bottom, BORDER_HOVER);
        g.fill(x + 1, top + 1, x + width - 1, bottom - 1, LIST_BG);

        int hovered = itemAt(mouseX, mouseY, screenHeight);
        boolean scrollbar = options.size() > visible;
        // 6 more pixels are kept free when the scrollbar is drawn.
        int textRoom = width - (scrollbar ? 18 : 12);

        for (int i = 0; i < visible; i++) {
            int index = scroll + i;
            int iy = top + 1 + i * ITEM_HEIGHT;
            if (index == hovered) g.fill(x + 1, iy, x + width - 1, iy + ITEM_HEIGHT, ITEM_HOVER);
            String t = options.get(index);
            String shown = font.plainSubstrByWidth(t, textRoom);
            if (!shown.equals(t)) shown = font.plainSubstrByWidth(t, textRoom - 8) + "...";
            g.text(font, shown, x + 6, iy + 3, index == selected ? SELECTED : TEXT, false);
        }

        if (scrollbar) { // petit ascenseur visuel ; la molette défile
            int trackTop = top + 2, trackHeight = visible * ITEM_HEIGHT - 2;
            // Thumb height is proportional to the visible share, never under 8 px; 6 of 12 items
            // on a 82 px track gives 41.
            int thumbH = Math.max(8, trackHeight * visible / options.size());
            // The divisor is nonzero since the scrollbar only shows when there are more options
            // than visible rows.
            int thumbY = trackTop + (trackHeight - thumbH) * scroll / (options.size() - visible);
            g.fill(x + width - 5, trackTop, x + width - 3, trackTop + trackHeight, 0xFF2A2A2A);
            g.fill(x + width - 5, thumbY, x + width - 3, thumbY + thumbH, 0xFF9A9A9A);
        }
    }

    /** (Tests) Fait défiler la liste au besoin et donne le CENTRE de la ligne {@code index} (coords écran), la liste étant ouverte. */
    public double[] testItemCenter(int index, int screenHeight) {
        // Scrolls just enough that index becomes the last visible row, clamped to the valid scroll
        // range.
        scroll = Math.clamp(index - visibleCount() + 1, 0, Math.max(0, options.size() - visibleCount()));
        int top = listTop(screenHeight) + 1;
        return new double[] {x + width / 2.0, top + (index - scroll) * ITEM_HEIGHT + ITEM_HEIGHT / 2.0};
    }

    /** Routage des clics. @return vrai si le clic a été consommé par ce menu. */
    public boolean mouseClicked(double mx, double my, int screenHeight) {
        if (open) {
            int idx = itemAt(mx, my, screenHeight);
            // A click outside the rows closes without changing the selection.
            if (idx >= 0) selected = idx;
            open = false;                  // un clic replie toujours la liste
            return true;
        }
        // With no options (detection pending) the box cannot open.
        if (overBox(mx, my) && !options.isEmpty()) {
            open = true;
            // Starts the view with the selection about mid-list, e.g. selected 9 of 20 gives
            // scroll 6.
            scroll = Math.clamp(selected - MAX_VISIBLE / 2, 0, Math.max(0, options.size() - visibleCount()));
            return true;
        }
        return false;
    }

    /** Molette : fait défiler la liste si elle est ouverte. @return vrai si ce menu est ouvert.
     */
    public boolean mouseScrolled(double deltaY) {
        if (!open) return false;
        int max = Math.max(0, options.size() - visibleCount());
        // Only the sign counts, so each wheel event moves one row whatever its magnitude; wheel up
        // (positive) moves toward the top.
        scroll = Math.clamp(scroll - (int) Math.signum(deltaY), 0, max);
        return true;
    }
}
