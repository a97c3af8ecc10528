package fr.valrivio.rec2.client.glitch;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Mini-appli (processus AWT séparé) qui prend une capture de CHAQUE écran
 * et joue un glitch dessus : barres RVB décalées, bandes coupées, blocs déchirés,
 * scanlines et un texte (par défaut "HE SEES YOU"). Affichée en fenêtres always-on-top plein écran.
 * <p>
 * Argument : durée en ms (défaut 1800).
 * Mode preview : {@code --preview fichier.png} rend une planche de contact dans un PNG puis quitte.
 */
public final class ScreenGlitch {

    /**
     * Timer period is 1000 / 30 = 33 ms per frame.
     */
    private static final int FPS = 30;

    /** Texte affiché, surchargé par l'argument --text= (sinon défaut anglais). */
    private static String message = "HE SEES YOU";
    static final String TEXT_ARG = "--text=";

    /** Capture d'un écran + ses variantes chromatiques pré-calculées. */
    private static final class Screen {
        final Rectangle bounds;
        /**
         * frame is the single output buffer. It is overwritten by every render and painted by the
         * window.
         */
        final BufferedImage shot, red, cyan, inverted, frame;

        Screen(Rectangle bounds, BufferedImage shot) {
            this.bounds = bounds;
            this.shot = shot;
            int w = shot.getWidth(), h = shot.getHeight();
            red = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            cyan = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            inverted = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] px = shot.getRGB(0, 0, w, h, null, 0, w);
            int[] r = new int[px.length];
            int[] c = new int[px.length];
            int[] inv = new int[px.length];
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                // The red and cyan images are fully opaque. Their blending strength comes from the
                // AlphaComposite in render.
                r[i] = 0xFF000000 | (p & 0xFF0000);          // canal rouge seul + alpha
                c[i] = 0xFF000000 | (p & 0x00FFFF);          // cyan (G+B) + alpha
                // The inverted image has no alpha; it is stored as TYPE_INT_RGB.
                inv[i] = (~p) & 0x00FFFFFF;
            }
            red.setRGB(0, 0, w, h, r, 0, w);
            cyan.setRGB(0, 0, w, h, c, 0, w);
            inverted.setRGB(0, 0, w, h, inv, 0, w);
            frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
    }

    private ScreenGlitch() {
    }

    public static void main(String[] args) throws Exception {
        // --text= extrait du flux ; le reste reste positionnel (durée, --preview, --oeil).
        List<String> rest = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith(TEXT_ARG)) {
                String text = arg.substring(TEXT_ARG.length()).trim();
                if (!text.isEmpty()) message = text;
            } else {
                rest.add(arg);
            }
        }
        // From here on, args holds only the positional arguments, with --text= removed.
        args = rest.toArray(new String[0]);

        if (args.length >= 2 && args[0].equals("--preview")) {
            preview(new File(args[1]));
            return;
        }
        // --oeil <durée glitch> <durée œil> : l'œil suit le glitch ; un signal OEIL
        // est écrit sur stdout au moment où il apparaît.
        long eye = 0;
        // --oeil needs both durations. args is then reduced to the glitch duration, so the parsing
        // below works for both modes.
        if (args.length >= 3 && args[0].equals("--oeil")) {
            eye = Long.parseLong(args[2]);
            args = new String[] { args[1] };
        }
        // A non-numeric duration throws NumberFormatException and the process exits without
        // showing anything.
        long duration = args.length >= 1 ? Long.parseLong(args[0]) : 1800L;
        long eyeMs = eye;
        // The screens are captured before any window exists, so the glitch windows never appear in
        // their own capture.
        var screens = captureAll();
        SwingUtilities.invokeLater(() -> show(screens, duration, eyeMs));
        // Filet de sécurité : le process ne doit jamais survivre.
        Thread killer = new Thread(() -> {
            try {
                Thread.sleep(duration + eyeMs + 3000);
            } catch (InterruptedException ignored) {
                // ignore
            }
            System.exit(0);
        });
        killer.setDaemon(true);
        killer.start();
    }

    private static List<Screen> captureAll() throws Exception {
        List<Screen> screens = new ArrayList<>();
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle b = device.getDefaultConfiguration().getBounds();
            // One Robot per device. Each capture uses that device's own bounds, including negative
            // offsets.
            Robot robot = new Robot(device);
            BufferedImage shot = robot.createScreenCapture(new Rectangle(b.x, b.y, b.width, b.height));
            screens.add(new Screen(b, shot));
        }
        return screens;
    }

    private static void show(List<Screen> screens, long duration, long eyeMs) {
        List<JWindow> windows = new ArrayList<>();
        Random random = new Random();
        for (Screen s : screens) {
            JWindow window = new JWindow();
            window.setAlwaysOnTop(true);
            // Not focusable, so the windows do not take keyboard focus from the application
            // underneath.
            window.setFocusableWindowState(false);
            window.setBounds(s.bounds);
            // Affiche la dernière image rendue.
            JPanel panel = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    g.drawImage(s.frame, 0, 0, getWidth(), getHeight(), null);
                }
            };
            window.setContentPane(panel);
            // Render the first frame before showing the window, so it never paints an empty
            // buffer.
            render(s, 0, random); // première image avant de montrer la fenêtre
            window.setVisible(true);
            windows.add(window);
        }

        long start = System.currentTimeMillis();
        boolean[] eyeAnnounced = { false };
        Timer timer = new Timer(1000 / FPS, null);
        // Timer actions run on the event thread, like painting, so frame is never written while it
        // is being drawn.
        timer.addActionListener(e -> {
            long now = System.currentTimeMillis() - start;
            double t = (double) now / duration;
            // Phases in order: glitch while t < 1, then the eye for eyeMs, then exit. With eyeMs 0
            // the eye phase is skipped.
            if (t >= 1.0 && now < duration + eyeMs) {
                if (!eyeAnnounced[0]) {
                    eyeAnnounced[0] = true;
                    // Flushed immediately, because GlitchLauncher timestamps the eye when it reads
                    // this line.
                    System.out.println("OEIL");
                    System.out.flush();
                }
                for (int i = 0; i < screens.size(); i++) {
                    // The eye's time starts at 0 when the glitch ends, matching the scareMs
                    // expected by BLINKS.
                    renderEye(screens.get(i), now - duration);
                    windows.get(i).repaint();
                }
                return;
            }
            if (t >= 1.0) {
                timer.stop();
                windows.forEach(Window::dispose);
                System.exit(0);
                return;
            }
            for (int i = 0; i < screens.size(); i++) {
                render(screens.get(i), t, random);
                windows.get(i).repaint();
            }
        });
        timer.start();
    }

    /** L'œil pixel art ({@link EyePixels}) centré sur fond noir, avec son clignement. */
    static void renderEye(Screen s, long scareMs) {
        int w = s.frame.getWidth(), h = s.frame.getHeight();
        Graphics2D g = s.frame.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        // Eye height is about a quarter of the screen, with at least 4 px per cell. For example, h
        // 1080 gives 27 px.
        int px = Math.max(4, h / 4 / EyePixels.ROWS);
        int ox = (w - px * EyePixels.COLS) / 2;
        int oy = (h - px * EyePixels.ROWS) / 2;
        float lid = EyePixels.lid(scareMs);
        for (int r = 0; r < EyePixels.ROWS; r++) {
            if (!EyePixels.rowVisible(r, lid)) continue;
            String row = EyePixels.EYE[r];
            for (int c = 0; c < EyePixels.COLS; c++) {
                int col = EyePixels.color(row.charAt(c));
                if (col == 0) continue;
                g.setColor(new Color(col, true));
                g.fillRect(ox + c * px, oy + r * px, px, px);
            }
        }
        if (EyePixels.showSlit(lid)) {
            g.setColor(new Color(EyePixels.color('X'), true));
            // The slit spans every column except the two outer ones, centred on the middle row
            // boundary.
            g.fillRect(ox + px, oy + (EyePixels.ROWS / 2) * px - px / 2, (EyePixels.COLS - 2) * px, px);
        }
        g.dispose();
    }

    /**
     * Enveloppe d'intensité : montée rapide, pics tremblants, puis intensité
     * maximale en fin. Des chutes quasi nulles ponctuent le milieu.
     */
    private static double intensity(double t, Random random) {
        double base;
        // Linear rise from 0 to 1 during the first 12% of the duration.
        if (t < 0.12) base = t / 0.12;                                   // montée rapide
        else if (t < 0.85) base = 0.6 + 0.4 * Math.sin(t * 40) * Math.sin(t * 7); // tremblant
        else base = 1.0;                                                 // maximum final
        // The 12% chance is drawn every frame, so about one frame in eight drops out in the
        // middle.
        if (t > 0.15 && t < 0.8 && random.nextDouble() < 0.12) return 0.05; // chute ponctuelle
        // abs folds the negative sine values back up, and the floor of 0.15 keeps some glitch on
        // every frame.
        return Math.max(0.15, Math.abs(base));
    }

    /**
     * Rend une image du glitch au temps {@code t} (0..1) dans {@code s.frame},
     * prête à être affichée.
     */
    static void render(Screen s, double t, Random random) {
        int w = s.shot.getWidth();
        int h = s.shot.getHeight();
        double k = intensity(t, random);
        Graphics2D g = s.frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

        // Flash plein écran noir ou blanc, plus fréquent avec l'intensité.
        if (t > 0.1 && random.nextDouble() < 0.06 * k) {
            g.setColor(random.nextBoolean() ? Color.BLACK : Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.dispose();
            return;
        }

        // 1) Base : capture nette.
        g.drawImage(s.shot, 0, 0, null);

        // 2) Aberration chromatique : décalage rouge/cyan à l'intensité de l'image.
        int split = (int) (k * w * 0.012 + random.nextInt(4));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (0.35 * k)));
        g.drawImage(s.red, split, 0, null);
        g.drawImage(s.cyan, -split, 0, null);
        g.setComposite(AlphaComposite.SrcOver);

        // 3) Bandes horizontales décalées (image coupée en tranches qui se décalent).
        int bands = (int) (4 + 26 * k);
        for (int i = 0; i < bands; i++) {
            int y = random.nextInt(h);
            // At least 2 px tall. At k 1, up to 75 px.
            int bh = 2 + random.nextInt((int) (6 + 70 * k));
            int dx = (int) ((random.nextDouble() * 2 - 1) * w * 0.18 * k);
            BufferedImage src = random.nextDouble() < 0.15 * k ? s.inverted : s.shot;
            // Copies the same rows shifted sideways by dx, so the slice looks torn off rather than
            // moved vertically.
            g.drawImage(src, dx, y, dx + w, y + bh, 0, y, w, y + bh, null);
        }

        // 4) Blocs déchirés : copies/teintes/écrasements, épars sur TOUT l'écran,
        //    nombre croissant avec l'intensité.
        int blocks = (int) (10 * k * k);
        for (int i = 0; i < blocks; i++) {
            // max(1, ...) keeps nextInt valid on very small screens.
            int bw = 20 + random.nextInt(Math.max(1, w / 6));
            int bh = 8 + random.nextInt(Math.max(1, h / 14));
            int x = random.nextInt(w);
            int y = random.nextInt(h);
            switch (random.nextInt(4)) {
                case 0 -> { // teinte aléatoire
                    // Color(int) ignores alpha, so the tint is opaque.
                    g.setColor(new Color(random.nextInt(0xFFFFFF)));
                    g.fillRect(x, y, bw, bh);
                }
                case 1 -> // inversion
                    g.drawImage(s.inverted, x, y, x + bw, y + bh, x, y, x + bw, y + bh, null);
                case 2 -> // écrasement : barre noire plein écran
                    { g.setColor(Color.BLACK); g.fillRect(0, y, w, Math.max(2, bh / 3)); }
                default -> { // étirement d'une petite portion de l'image
                    int sx = random.nextInt(w), sy = random.nextInt(h);
                    // Enlarges a quarter-sized source area 4x, which produces blocky pixels
                    // because of nearest-neighbour interpolation.
                    g.drawImage(s.shot, x, y, x + bw, y + bh, sx, sy, sx + bw / 4, sy + bh / 4, null);
                }
            }
        }

        // 5) Scanlines, plus sombres avec l'intensité.
        g.setColor(new Color(0, 0, 0, (int) (40 + 60 * k)));
        int step = 3;
        // A random start offset within 3 px makes the lines jitter between frames.
        for (int y = random.nextInt(step); y < h; y += step) g.drawLine(0, y, w, y);

        // 6) Texte fantôme aléatoire (apparaît par intermittence pendant la montée).
        if (t > 0.45 && t < 0.85 && random.nextDouble() < 0.18) {
            int size = h / 7;
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, size));
            FontMetrics fm = g.getFontMetrics();
            // Centred horizontally, with a random shake of up to ±10 px in x and ±5 px in y.
            int tx = (w - fm.stringWidth(message)) / 2 + random.nextInt(21) - 10;
            int ty = h / 2 + size / 3 + random.nextInt(11) - 5;
            g.setColor(new Color(0, 255, 255, 120)); // doublure cyan (fantôme)
            g.drawString(message, tx - 6, ty);
            g.setColor(new Color(255, 20, 20, 230));
            g.drawString(message, tx, ty);
        }

        g.dispose();
    }

    /**
     * Preview : barres de couleur à la taille de l'écran principal, graine fixe
     * (rendu reproductible), deux images écrites dans un PNG.
     */
    private static void preview(File out) throws Exception {
        List<Rectangle> bounds = new ArrayList<>();
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            bounds.add(device.getDefaultConfiguration().getBounds());
        }
        // Un seul écran de test : des barres de couleur.
        Rectangle main = bounds.get(0);
        BufferedImage pattern = new BufferedImage(main.width, main.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D pg = pattern.createGraphics();
        Color[] bars = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.DARK_GRAY };
        for (int i = 0; i < bars.length; i++) {
            pg.setColor(bars[i]);
            pg.fillRect(i * main.width / bars.length, 0, main.width / bars.length + 1, main.height);
        }
        pg.dispose();
        List<Screen> screens = List.of(new Screen(main, pattern));

        // Fixed seed: the same sequence of draws gives the same sheet on every run.
        Random random = new Random(7);
        Screen s = screens.get(0);

        // Planche : 2 lignes, rendu à t = 0.30 puis à t = 0.60.
        BufferedImage sheet = new BufferedImage(s.shot.getWidth(), s.shot.getHeight() * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        render(s, 0.30, random);
        g.drawImage(s.frame, 0, 0, null);
        BufferedImage withText;
        // Renders at t 0.60 a random number of times. Each call draws new random values, so the
        // text may or may not appear in the kept frame.
        do {
            render(s, 0.60, random);
            withText = s.frame;
        } while (random.nextDouble() > 0.2);
        g.drawImage(withText, 0, s.shot.getHeight(), null);
        g.dispose();

        ImageIO.write(sheet, "png", out);
        System.out.println("Ecrans detectes : " + bounds.size());
        bounds.forEach(b -> System.out.println(" - " + b));
        System.exit(0);
    }
}
