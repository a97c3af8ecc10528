package fr.valrivio.rec2.client.consent;

import fr.valrivio.rec2.client.devices.DeviceChoice;
import fr.valrivio.rec2.client.devices.Devices;
import fr.valrivio.rec2.client.world.WorldLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

/**
 * Avertissement de streaming, vue sur mesure :
 *   - fond sombre dessiné à la main (dégradés, lignes de balayage, points aléatoires) ;
 *   - titre agrandi (x3 en grand format, x2 en petit) qui scintille de temps en temps ;
 *   - deux paragraphes centrés (introduction puis avertissement) ;
 *   - sélection de la caméra et du micro SOUS les paragraphes, AU-DESSUS de la case, préremplie par la détection ;
 *   - case à cocher puis boutons « Quitter » et « Continuer ».
 *
 * <p>Quitter arrête Minecraft ; Échap ne ferme pas l'écran. « Continuer » reste désactivé tant que la case
 * n'est pas cochée ; il enregistre les périphériques choisis et l'accord, puis passe à l'écran suivant.
 */
public class DisclaimerScreen extends Screen {

    private static final int TEXT_WIDTH = 320;

    private static final int LABEL_WIDTH = 60; // place réservée aux étiquettes à gauche des sélecteurs

    private static final int BOX_WIDTH = 200;

    // Durée du fondu d'entrée de la vue.
    private static final float FADE_IN_SECONDS = 1.4F;

    // Couleurs du titre et des paragraphes.
    private static final int RED = 0xFFC41E1E;       // titre
    private static final int DARK_RED = 0xFF5A0A0A;  // ombre portée du titre, et titre quand il scintille
    private static final int TEXT = 0xFFD8D8D8;      // paragraphe d'introduction
    private static final int DIM = 0xFF8A8A8A;       // paragraphe d'avertissement

    private final Screen parent; // écran précédent, transmis à l'écran suivant
    private final boolean fadeIn; // vrai : fondu d'entrée à l'ouverture
    private final RandomSource random = RandomSource.create();

    private final Dropdown cameraDropdown = new Dropdown();
    private final Dropdown micDropdown = new Dropdown();
    private final List<Dropdown> dropdowns = List.of(cameraDropdown, micDropdown);

    public Dropdown cameraDropdown() { return cameraDropdown; }
    public Dropdown micDropdown() { return micDropdown; }

    private List<String> cameras = null;      // null = détection encore en cours
    private List<String> microphones = null;

    private List<FormattedCharSequence> introLines = List.of();
    private List<FormattedCharSequence> warnLines = List.of();

    private int titleScale;  // x3 en grand format, x2 en petit
    private int titleY;
    private int textY;
    private Checkbox checkbox;
    private Button continueButton; // désactivé tant que la case n'est pas cochée
    private int ticks;
    private boolean titleFlicker;
    private long openedAt = -1L; // horloge du fondu d'entrée (amorcée au premier rendu)

    public DisclaimerScreen(Screen parent, boolean fadeIn) {
        super(tr("title"));
        this.parent = parent;
        this.fadeIn = fadeIn;
    }

    private static Component tr(String key) {
        return Component.translatable("rec2.disclaimer." + key);
    }

    @Override
    protected void init() {
        int textWidth = Math.min(TEXT_WIDTH, width - 30);
        introLines = font.split(tr("intro"), textWidth);
        warnLines = font.split(tr("warning"), textWidth);

        int lineH = font.lineHeight + 2;
        // Screens under 260 px tall use scale 2 and a smaller gap so the whole block still fits.
        titleScale = height < 260 ? 2 : 3;
        int titleH = font.lineHeight * titleScale;
        int textBlockHeight = (introLines.size() + warnLines.size()) * lineH + 4;
        // Must stay in step with the 26 px offset of the mic selector below.
        int pickH = 46; // 2 sélecteurs (26 px l'un) + marges
        int btnH = 45;
        int gap = height < 260 ? 8 : 14;

        // Centrage vertical de l'ensemble titre + paragraphes + périphériques + case + boutons.
        int totalH = titleH + 8 + textBlockHeight + gap + pickH + gap + btnH;
        // Clamped to 6 so a block taller than the screen starts near the top instead of above it.
        titleY = Math.max(6, (height - totalH) / 2);
        textY = titleY + titleH + 8;
        int dropdownY = textY + textBlockHeight + gap;
        int checkboxY = dropdownY + pickH + gap;
        // 17 is the checkbox height, plus an 8 px gap before the buttons.
        int btnY = checkboxY + 17 + 8;

        // Les deux sélecteurs et leurs étiquettes, centrés ensemble.
        int ddWidth = Math.min(BOX_WIDTH, width - LABEL_WIDTH - 30);
        int ddLeft = (width - (LABEL_WIDTH + ddWidth)) / 2;
        cameraDropdown.setBounds(ddLeft + LABEL_WIDTH, dropdownY, ddWidth);
        micDropdown.setBounds(ddLeft + LABEL_WIDTH, dropdownY + 26, ddWidth);
        refreshDevices();

        // Case à cocher centrée. Garde son état si l'écran est réinitialisé.
        boolean prev = checkbox != null && checkbox.selected();
        checkbox = Checkbox.builder(tr("checkbox"), font)
                .selected(prev)
                .onValueChange((box, value) -> continueButton.active = value)
                .build();
        checkbox.setX((width - checkbox.getWidth()) / 2);
        checkbox.setY(checkboxY);
        addRenderableWidget(checkbox);

        // Boutons : quitter (à gauche) / continuer (à droite).
        int btnW = Math.min(150, (width - 30) / 2);
        addRenderableWidget(Button.builder(tr("quit"), b -> minecraft.stop())
                .bounds(width / 2 - btnW - 4, btnY, btnW, 20).build());
        continueButton = addRenderableWidget(Button.builder(tr("continue"), b -> accept())
                .bounds(width / 2 + 4, btnY, btnW, 20).build());
        // Needed because the callback does not fire for the initial value passed to
        // selected(prev).
        continueButton.active = checkbox.selected();
    }

    /** Remplit les deux sélecteurs depuis la détection en cours, dès que son résultat est prêt. */
    private void refreshDevices() {
        // Once a result is stored, later calls (from tick) do nothing, so a re-init or tick never
        // resets the user's picks.
        if (cameras != null) return;
        String searching = I18n.get("rec2.disclaimer.searching");
        cameraDropdown.setPlaceholder(searching);
        micDropdown.setPlaceholder(searching);
        Devices.Found found = Devices.resultIfReady();
        // Detection not finished: the placeholders stay and tick retries every tick.
        if (found == null) return;
        cameras = found.cameras();
        microphones = found.microphones();
        fill(cameraDropdown, I18n.get("rec2.disclaimer.no_camera"), cameras, DeviceChoice.camera(), null);
        fill(micDropdown, I18n.get("rec2.disclaimer.no_mic"), microphones, DeviceChoice.microphone(), "mic");
    }

    /**
     * Remplit un sélecteur : d'abord l'« aucun », puis les appareils. Le choix mémorisé l'emporte ; sinon
     * la première entrée contenant le mot-clé préféré (« mic ») ; à défaut le premier appareil ; à défaut « aucun ».
     */
    private static void fill(Dropdown dd, String none, List<String> devices, String saved, String prefer) {
        List<String> opts = new ArrayList<>();
        opts.add(none);
        opts.addAll(devices);
        int sel;
        // An empty saved value means the user deliberately picked none, which maps to index 0,
        // distinct from null (never chosen).
        if (saved != null && saved.isEmpty()) {
            sel = 0;
        } else if (saved != null && devices.contains(saved)) {
            // Offset by one because index 0 of the options is the "none" entry.
            sel = devices.indexOf(saved) + 1;
        } else {
            sel = devices.isEmpty() ? 0 : 1;
            if (prefer != null) {
                for (int i = 0; i < devices.size(); i++) {
                    // Lower-cased with ROOT so the match ignores case regardless of the system
                    // locale; e.g. devices [Cam, USB Mic] with prefer "mic" gives sel 2.
                    if (devices.get(i).toLowerCase(Locale.ROOT).contains(prefer)) {
                        sel = i + 1;
                        break;
                    }
                }
            }
        }
        dd.setOptions(opts, sel);
    }

    /** Nom du périphérique choisi (chaîne vide = volontairement aucun, null = jamais choisi). */
    private static String chosen(Dropdown dd, List<String> devices) {
        // Null devices means detection never finished: nothing was chosen, so the device is left
        // never chosen rather than saved as none.
        if (devices == null) return null;
        if (dd.selectedIndex() == 0) return "";
        return devices.get(dd.selectedIndex() - 1);
    }

    private void accept() {
        // Guards against the action firing while the box is unchecked, even though the button is
        // then inactive.
        if (checkbox == null || !checkbox.selected()) return;
        // Mémorise les périphériques choisis.
        DeviceChoice.save(chosen(cameraDropdown, cameras), chosen(micDropdown, microphones));
        Consent.accept();
        // Après l'avertissement : l'écran de configuration de l'IA. En test de jeu (fabric.client.gametest),
        // on lance directement le monde, sauf si AiSetupScreen.showInTests est activé.
        if (System.getProperty("fabric.client.gametest") != null && !AiSetupScreen.showInTests) {
            WorldLauncher.launch(minecraft, parent);
        } else {
            minecraft.gui.setScreen(new AiSetupScreen(parent));
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // Échap ne ferme pas l'écran : il faut choisir
    }


    // --- sélecteurs ---

    /**
     * Clic : si une liste est ouverte, le clic la referme (en choisissant l'entrée visée) ; sinon un clic
     * sur une case ouvre sa liste.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Dropdown dd : dropdowns) {
            // An open list takes every click, even outside it, so the click cannot also hit a
            // widget hidden beneath.
            if (dd.isOpen()) {                    // liste déjà ouverte : le clic la referme
                dd.mouseClicked(event.x(), event.y(), height);
                return true;
            }
        }
        for (Dropdown dd : dropdowns) {           // sinon : un clic dans une case l'OUVRE
            if (dd.mouseClicked(event.x(), event.y(), height)) return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Molette : défile la liste ouverte sans faire défiler quoi que ce soit derrière. */
    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        for (Dropdown dd : dropdowns) {
            // Only an open list consumes the wheel; otherwise the event passes to the screen.
            if (dd.mouseScrolled(deltaY)) return true;
        }
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    // --- fond ---

    @Override
    public void tick() {
        ticks++;
        refreshDevices();
        // Scintillement aléatoire du titre.
        titleFlicker = random.nextInt(40) == 0 || (titleFlicker && random.nextInt(3) == 0);
    }

    /** Fond dessiné à la main, sans flou. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Fond presque noir.
        g.fill(0, 0, width, height, 0xFF050505);
        // Dégradés rouges en haut et en bas, puis lignes de balayage qui défilent lentement.
        g.fillGradient(0, 0, width, height / 3, 0x30400000, 0x00000000);
        g.fillGradient(0, height * 2 / 3, width, height, 0x00000000, 0x30400000);
        // Shifts the 3 px pattern by one row every 2 ticks, looping every 6 ticks.
        int scan = (ticks / 2) % 3;
        for (int y = scan; y < height; y += 3) {
            g.fill(0, y, width, y + 1, 0x18000000);
        }
        // Points clairs aléatoires, redessinés à chaque image.
        for (int i = 0; i < 40; i++) {
            // max(1, …) keeps nextInt from receiving zero on a zero-sized screen.
            int x = random.nextInt(Math.max(1, width));
            int y = random.nextInt(Math.max(1, height));
            g.fill(x, y, x + 1, y + 1, 0x22FFFFFF);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Une liste de sélecteur ouverte couvre la case à cocher et les boutons : on leur passe une position
        // de souris hors écran pour qu'aucun ne réagisse au survol sous la liste.
        boolean dropOpen = dropdowns.stream().anyMatch(Dropdown::isOpen);
        int wmx = dropOpen ? -1000 : mouseX, wmy = dropOpen ? -1000 : mouseY;

        super.extractRenderState(g, wmx, wmy, partialTick); // la case à cocher et les boutons

        // Titre agrandi avec ombre portée, légèrement décalé quand il scintille.
        Component title = getTitle();
        int color = titleFlicker ? DARK_RED : RED;
        // Width is scaled by hand because translate happens before scale; a 50 px title at x3 is
        // centred as 150 px.
        int tw = font.width(title) * titleScale;
        int bounce = titleFlicker ? random.nextInt(3) - 1 : 0;

        g.pose().pushMatrix();
        g.pose().translate((width - tw) / 2f + bounce, titleY);
        g.pose().scale(titleScale, titleScale);
        g.text(font, title, 1, 1, DARK_RED, false); // ombre portée
        g.text(font, title, 0, 0, color, false);
        g.pose().popMatrix();

        // Paragraphes centrés.
        int y = textY;
        for (FormattedCharSequence line : introLines) {
            g.centeredText(font, line, width / 2, y, TEXT);
            y += font.lineHeight + 2;
        }
        y += 4;
        for (FormattedCharSequence line : warnLines) {
            g.centeredText(font, line, width / 2, y, DIM);
            y += font.lineHeight + 2;
        }

        // Lignes des périphériques, au-dessus de la case à cocher.
        drawDeviceRow(g, tr("camera"), cameraDropdown, wmx, wmy);
        drawDeviceRow(g, tr("mic"), micDropdown, wmx, wmy);

        // Listes ouvertes en dernier, dans une nouvelle strate : au-dessus de tout ce qui précède.
        if (dropOpen) {
            g.nextStratum();
            // These get the real mouse position, since the lists themselves must show hover.
            for (Dropdown dd : dropdowns) dd.extractList(g, font, mouseX, mouseY, height);
        }

        // Fondu d'entrée : un voile noir qui s'estompe en FADE_IN_SECONDS, couvrant toute la vue DONT les listes.
        if (fadeIn) {
            // Started on the first frame instead of in the constructor, so time spent before
            // display does not eat the fade.
            if (openedAt < 0) openedAt = Util.getMillis();
            float p = (Util.getMillis() - openedAt) / 1000F / FADE_IN_SECONDS;
            if (p < 1F) {
                // For example, 0.7 s into a 1.4 s fade gives p 0.5 and alpha 127.
                int veil = (int) (255 * (1F - Mth.clamp(p, 0F, 1F)));
                g.nextStratum(); // au-dessus du reste, listes comprises
                // Alpha goes in the top byte; RGB 0 makes the veil black.
                g.fill(0, 0, width, height, veil << 24);
            }
        }
    }

    /** Une ligne « Étiquette [sélecteur] » ; l'étiquette est placée à gauche du sélecteur. */
    private void drawDeviceRow(GuiGraphicsExtractor g, Component label, Dropdown dd, int mouseX, int mouseY) {
        int lw = font.width(label);
        // 8 px gap left of the box; y + 6 centres the font in the 20 px box.
        g.text(font, label, dd.getX() - 8 - lw, dd.getY() + 6, TEXT, false);
        dd.extractBox(g, font, mouseX, mouseY);
    }
}
