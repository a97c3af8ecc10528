package fr.valrivio.rec2.client.pc;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.resources.language.I18n;

/**
 * Décompose le nom de l'ordinateur et le nom d'utilisateur du joueur
 * pour en tirer un prénom : "PC-DE-LUCAS" donne "Lucas",
 * "Emma-laptop" donne "Emma".
 *
 * <p>Quand le nom de l'ordinateur est lisible ("Marie'S PC"), on le
 * prend presque tel quel, seule la casse est adoucie. Quand le nom
 * n'a rien d'humain ("DESKTOP-6KHLE3A"), on se rabat sur le compte
 * d'utilisateur. En dernier recours, le nom par défaut traduit.
 */
public final class PcIdentity {

    /**
     * Tried in order and the first usable match wins, so the "PC-DE-name" form beats "name-PC"
     * when both could match.
     */
    private static final Pattern[] PATTERNS = {
            Pattern.compile("^(?:PC|ORDI|ORDINATEUR|LAPTOP|PORTABLE)[-_ ]*D(?:E|U)[-_ ]*"
                    + "(?:L[-_ ']+)?([A-Za-zÀ-ÿ]{2,})", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^([A-Za-zÀ-ÿ]{2,}?)(?:'S)?[-_ ]+"
                    + "(?:PC|LAPTOP|DESKTOP|PORTABLE|ORDI)$", Pattern.CASE_INSENSITIVE),
            Pattern.compile("^(?:PC|LAPTOP|ORDI)[-_ ]+([A-Za-zÀ-ÿ]{3,})$", Pattern.CASE_INSENSITIVE),
    };

    /**
     * Computed once per run and never reset; not synchronized, so two first calls at once may both
     * compute it.
     */
    private static String cached;

    private PcIdentity() {}

    /** Nom brut de l'ordinateur, vide s'il est introuvable. */
    public static String computerName() {
        // COMPUTERNAME is set on Windows; HOSTNAME is the fallback elsewhere, and either may be
        // missing.
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isBlank()) {
            name = System.getenv("HOSTNAME");
        }
        return name == null ? "" : name.trim();
    }

    /** Nom du compte Windows ou de l'utilisateur système. */
    public static String userName() {
        // A blank account name falls back to the translated default, so this never returns an
        // empty string.
        String user = System.getProperty("user.name", "");
        return user.isBlank() ? I18n.get("rec2.pc.default_user") : user.trim();
    }

    /**
     * Prénom du propriétaire, calculé une seule fois puis gardé en cache.
     */
    public static String firstName() {
        // Once set, this never goes back to null, because userName() never returns null.
        if (cached == null) {
            cached = fromComputerName(computerName());
            if (cached == null) {
                cached = pretty(userName());
            }
        }
        return cached;
    }

    /** Prénom déduit du nom de l'ordinateur, ou {@code null} s'il n'est pas lisible. */
    public static String fromComputerName(String computer) {
        // Null or blank input gives null, which makes firstName() fall back to the account name.
        if (computer == null || computer.isBlank()) {
            return null;
        }
        for (Pattern p : PATTERNS) {
            // find() with the ^ and $ anchors in the patterns still requires a match from the
            // start of the trimmed name.
            Matcher m = p.matcher(computer.trim());
            if (m.find()) {
                String name = m.group(1);
                // Drops captures that are machine words rather than names, e.g. a "PC-DE-PC" style
                // name; the next pattern is then tried.
                if (!name.equalsIgnoreCase("PC") && !name.equalsIgnoreCase("DESKTOP")
                        && !name.equalsIgnoreCase("WIN")) {
                    return pretty(name);
                }
            }
        }
        return null;
    }

    /** "LUCAS" devient "Lucas", "lucas" reste "lucas", "Marie" reste "Marie". */
    private static String pretty(String s) {
        // Only an all-caps word of four letters or more, with no space, is recased: "LUCAS" gives
        // "Lucas", but "LEO" and "lucas" stay as they are.
        if (s.equals(s.toUpperCase(Locale.ROOT)) && s.chars().anyMatch(Character::isLetter)
                && s.length() > 3 && !s.contains(" ")) {
            s = s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
        }
        // Capped at 15 characters, e.g. a 20-letter name keeps only its first 15.
        return s.length() > 15 ? s.substring(0, 15) : s;
    }
}
