package fr.valrivio.rec2.client.assistant;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * The game's own language, not the operating system's: a French
 * player can be playing in English.
 */
public final class GameLanguage {

    private GameLanguage() {}

    /** Minecraft's code, for example "fr_fr". */
    public static String code() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Falls back to English when no game or no language is set.
            if (mc == null || mc.options == null || mc.options.languageCode == null
                    || mc.options.languageCode.isBlank()) {
                return "en_us";
            }
            return mc.options.languageCode.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "en_us";
        }
    }

    /** Two letters, for the engines that want an ISO code. */
    public static String iso() {
        String code = code();
        int i = code.indexOf('_');
        String lang = i < 0 ? code : code.substring(0, i);
        // Codes whose first part is not two letters fall back to "en".
        return lang.length() == 2 ? lang : "en";
    }

    /** The language's English name. */
    public static String name() {
        String code = code();
        // These regional variants are told apart before going down to the two-letter code.
        return switch (code) {
            case "zh_cn" -> "Simplified Chinese";
            case "zh_tw", "zh_hk" -> "Traditional Chinese";
            case "pt_br" -> "Portuguese (Brazil)";
            case "pt_pt" -> "Portuguese";
            default -> switch (iso()) {
                case "fr" -> "French";
                case "de" -> "German";
                case "es" -> "Spanish";
                case "it" -> "Italian";
                case "nl" -> "Dutch";
                case "pl" -> "Polish";
                case "ru" -> "Russian";
                case "ja" -> "Japanese";
                case "ko" -> "Korean";
                case "zh" -> "Chinese";
                case "tr" -> "Turkish";
                case "uk" -> "Ukrainian";
                case "cs" -> "Czech";
                case "sv" -> "Swedish";
                default -> "English";
            };
        };
    }

    /**
     * BCP-47 style culture, for services that want a region as well
     * as a language.
     */
    public static String culture() {
        String code = code(); // "en_us", "fr_fr", "pt_br"
        int i = code.indexOf('_');
        // A code with no region, or an empty one after the underscore, gives the bare language,
        // except that English becomes "en-US".
        if (i < 0 || i == code.length() - 1) return iso().equals("en") ? "en-US" : iso();
        // For example "pt_br" becomes "pt-BR".
        return code.substring(0, i) + "-" + code.substring(i + 1).toUpperCase(Locale.ROOT);
    }
}
