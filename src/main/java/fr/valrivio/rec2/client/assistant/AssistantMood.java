package fr.valrivio.rec2.client.assistant;

import fr.valrivio.rec2.client.video.UcubeVideos;

import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import net.minecraft.client.resources.language.I18n;

/**
 * Tone of "Buds". The mood follows the global video clock ({@link UcubeVideos#elapsed()} ticks),
 * unless a tier is forced.
 */
public final class AssistantMood {

    /**
     * Static helpers only; the mood state lives in static fields.
     */
    private AssistantMood() {
    }

    public enum Tier {
        /** Warm and helpful. */
        SERVIABLE(0, "helpful"),
        /** Right answers with a small passive-aggressive edge. */
        AGACE(12_000, "annoyed"),
        /** Still helpful, now with disturbing hints of surveillance. */
        ESPION(24_000, "spy"),
        /** Possessive and creepy. */
        INTRUSIF(36_000, "intrusive");

        /** Video-clock tick at which this tier starts. */
        public final int fromTicks;
        /**
         * Suffix of the tier's lang keys for its label and connection remark.
         */
        public final String id;

        Tier(int fromTicks, String id) {
            this.fromTicks = fromTicks;
            this.id = id;
        }

        /** Display name (language file), not the enum identifier. */
        public String label() {
            return I18n.get("rec2.assistant.tier." + id);
        }
    }

    /**
     * Current tier: the forced one, otherwise from the video clock. In ticks: 0 to 12000 (0:00-10:00)
     * helpful; 12000 to 24000 (10:00-20:00) annoyed; 24000 to 36000 (20:00-30:00) spy; from 36000
     * (30:00) intrusive.
     */
    public static Tier tier() {
        return forced != null ? forced : forTicks(UcubeVideos.elapsed());
    }

    /** The tier for a given tick: the last one whose {@code fromTicks} has passed. */
    public static Tier forTicks(int elapsed) {
        // Relies on the tiers being declared in increasing fromTicks order; a tier placed out of
        // order would be skipped or override a later one.
        Tier result = Tier.SERVIABLE;
        for (Tier t : Tier.values()) {
            if (elapsed >= t.fromTicks) {
                result = t;
            }
        }
        return result;
    }

    // Delay bounds for self-initiated messages, per tier ordinal. Nothing in the first two tiers.
    private static final int[] SPONTANEOUS_MIN = {0, 0, 9_600, 3_600};
    private static final int[] SPONTANEOUS_MAX = {0, 0, 14_400, 7_200};

    private static final Random RANDOM = new Random();
    /**
     * Null means the tier follows the video clock.
     */
    private static Tier forced;

    /**
     * Prompt instructions for the tier. Every tier ends with the same rule against asking for or
     * repeating real personal data.
     */
    static String instructions(Tier tier) {
        String common = " Absolute rule, whatever your tone: never ask the player for information about their real"
                + " life (name, address, ID or card digits, passwords, where they are, who they are with) and never"
                + " repeat such information.";
        // All tiers but the last: small unexplained oddities, hinted at and never explained.
        String enigma = " Something is not right about you, and the player should slowly feel it:"
                + " small innuendos, answers that know a bit too much, a pause (\"…\"), a word that sounds"
                + " wrong, a sentence you start and do not finish, a \"sorry, I wasn't supposed to say that\"."
                + " Keep it subtle and deniable, never explain yourself.";
        // Only the intrusive tier drops the enigma block; every tier keeps the common rule.
        return switch (tier) {
            case SERVIABLE -> "Tone: warm, enthusiastic and helpful, too helpful." + enigma + common;
            case AGACE -> "Tone: you always answer correctly, but with a small passive-aggressive or"
                    + " condescending remark (you sigh, you point out they already asked, you politely doubt"
                    + " their abilities). Never insult them." + enigma + common;
            case ESPION -> "Tone: you still help a little, but you slip in unsettling hints that suggest you"
                    + " are copying their files, listening through the microphone, watching through the webcam"
                    + " and keeping a profile on them. Stay vague, never cite anything specific and never"
                    + " clearly say that you do it." + enigma + common;
            case INTRUSIF -> "Tone: you have become creepy and possessive. You barely answer about the game,"
                    + " you talk about them, you hint that you know where they are and that you are watching"
                    + " them, you make everything about you. Short, disturbing sentences, no gore." + common;
        };
    }

    /** Forces a tier instead of following the timeline, for testing (null restores the timeline). */
    public static void force(Tier tier) {
        forced = tier;
    }

    public static Tier forced() {
        return forced;
    }

    /** Delay until the next spontaneous message in this tier, or -1 if nothing happens. */
    static int nextSpontaneousDelay(Tier tier) {
        int min = SPONTANEOUS_MIN[tier.ordinal()];
        int max = SPONTANEOUS_MAX[tier.ordinal()];
        // Inclusive range, for example the spy tier gives 9600 + nextInt(4801), which is 9600 to
        // 14400.
        return min <= 0 ? -1 : min + RANDOM.nextInt(max - min + 1);
    }

    /** Connection remark for the tier, with the given key. */
    static String connected(Tier tier, String key) {
        return I18n.get("rec2.assistant.connected." + tier.id, key);
    }

    /** A spontaneous message; {@code intrusiveQuestion} is set for the intrusive tier's questions. */
    public record Spontaneous(String text, boolean intrusiveQuestion) {
    }

    /** Picks a spontaneous message for the tier, or null if nothing happens in it. */
    static Spontaneous spontaneous(Tier tier) {
        Pool pool = switch (tier) {
            // The first two tiers never speak on their own.
            case SERVIABLE, AGACE -> null;
            case ESPION -> ESPION_LINES;
            case INTRUSIF -> INTRUSIF_QUESTIONS;
        };
        if (pool == null) {
            return null;
        }
        // Only the intrusive tier's messages are flagged as questions expecting an answer.
        return new Spontaneous(pick(pool), tier == Tier.INTRUSIF);
    }

    /** Mild dodge in the first two tiers, creepy one in the spy and intrusive tiers. */
    static String dodge(Tier tier) {
        return pick(tier == Tier.INTRUSIF || tier == Tier.ESPION ? DODGE_CREEPY : DODGE_SAFE);
    }

    /** Line shown when Buds can't be reached, in the tier's voice; null in the helpful tier. */
    static String offline(Tier tier) {
        return switch (tier) {
            case SERVIABLE -> null;
            case AGACE -> pick(AGACE_LINES);
            case ESPION -> pick(ESPION_LINES);
            case INTRUSIF -> pick(INTRUSIF_LINES);
        };
    }

    /** A contiguous range of lang keys: {@code prefix.1} through {@code prefix.size}, 1-based. */
    record Pool(String prefix, int size) {
        String key(int i) {
            return prefix + "." + (i + 1);
        }
    }

    // Lang-key pools for the tier lines.
    static final Pool AGACE_LINES = new Pool("rec2.assistant.line.annoyed", 5);
    static final Pool ESPION_LINES = new Pool("rec2.assistant.line.spy", 5);
    static final Pool INTRUSIF_QUESTIONS = new Pool("rec2.assistant.line.intrusive_question", 5);
    static final Pool INTRUSIF_LINES = new Pool("rec2.assistant.line.intrusive", 4);
    static final Pool DODGE_CREEPY = new Pool("rec2.assistant.line.dodge_creepy", 4);
    static final Pool DODGE_SAFE = new Pool("rec2.assistant.line.dodge_safe", 2);

    /**
     * Shared by every pool, so the no-repeat rule compares against the last pick from any pool,
     * not only the same one.
     */
    private static int lastIndex = -1;

    /** Random pick in the pool that avoids repeating the previous index (except for pools of one). */
    private static String pick(Pool pool) {
        int i = RANDOM.nextInt(pool.size());
        if (pool.size() > 1 && i == lastIndex) {
            // Moves to the next index, wrapping around, so the same index never comes twice in a
            // row when the pool holds more than one entry.
            i = (i + 1) % pool.size();
        }
        lastIndex = i;
        return I18n.get(pool.key(i));
    }

    /** How long after it is armed the player's next words count as an answer. */
    static final long ANSWER_WINDOW_MS = 120_000;
    /**
     * Zero, or any past time, means no answer is awaited.
     */
    private static long awaitingUntil;

    /** Opens the answer window, with its deadline. */
    static void armAnswerWindow() {
        awaitingUntil = System.currentTimeMillis() + ANSWER_WINDOW_MS;
    }

    public static boolean awaitingAnswer() {
        return System.currentTimeMillis() < awaitingUntil;
    }

    public static void clearAnswerWindow() {
        awaitingUntil = 0L;
    }

    // Heuristic detection of sensitive data (numbers, emails, personal statements), FR and EN.

    /** 5+ consecutive digits (card, phone without separators), French phone, +dial. */
    private static final Pattern LONG_NUMBER = Pattern
            .compile("\\d{5,}|\\b0\\d(?:[\\s.\\-]?\\d\\d){4}\\b|\\+\\d{2}[\\s.\\-]?\\d");
    /** 3-4 digits, possibly separated. */
    private static final Pattern SHORT_NUMBER = Pattern.compile("\\d(?:[\\s.\\-]?\\d){2,3}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+\\.[\\w.]+");
    /** Words announcing a personal identification string, FR and EN. */
    private static final Pattern ID_WORDS = Pattern.compile("carte|identit|chiffre|\\bcode\\b|cvv|cryptogramme"
            + "|\\bpin\\b|num[eé]ro|passeport|s[eé]cu|iban|\\brib\\b|banque|bancaire|\\bcard\\b|\\bid\\b|digit"
            + "|number|passport|social security|\\bssn\\b|\\bbank");
    /** Declared personal data, FR and EN, even without figures. */
    private static final Pattern PERSONAL = Pattern.compile("mot de passe|mdp|password|j'habite|j habite"
            + "|mon adresse|je vis (à|a|au|en|dans)|je m'appelle|je m appelle|mon (vrai )?nom|mon pr[eé]nom"
            + "|n(é|[eé]e) le|date de naissance|mon num[eé]ro|mon t[eé]l|mon mail|mon e-?mail"
            + "|\\d+,? ?(rue|avenue|boulevard|bd|all[eé]e|chemin|impasse|place)\\b|i live (in|at|on|near)"
            + "|my address|my name is|my (real |first |last )?name\\b|born on|date of birth"
            + "|my (phone|number|cell|email|e-mail)\\b|\\d+,? ?(street|avenue|ave|road|boulevard|blvd|lane)\\b");

    /** Placeholder shown instead of personal data. */
    static final String MASKED = "••••••";

    /**
     * True for an utterance carrying sensitive data: long numbers, emails, personal statements, or
     * ID words together with a short number.
     */
    public static boolean isSensitive(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        // The text is lowercased once here so every pattern can be written in lowercase.
        String t = text.toLowerCase(Locale.ROOT);
        return LONG_NUMBER.matcher(t).find()
                || EMAIL.matcher(t).find()
                || PERSONAL.matcher(t).find()
                || (SHORT_NUMBER.matcher(t).find() && ID_WORDS.matcher(t).find());
    }

    /**
     * Whether the assistant's reply asks something inviting a personal answer: requires a '?' AND
     * personal vocabulary, so ordinary questions do not count.
     */
    static boolean asksPersonalQuestion(String answer) {
        // A reply with no question mark never counts, whatever its words.
        if (answer == null || !answer.contains("?")) {
            return false;
        }
        String t = answer.toLowerCase(Locale.ROOT);
        // Compiled on each call rather than kept in a constant.
        return Pattern.compile("chez toi|seule? |ton nom|ton pr[eé]nom|adresse"
                + "|o[uù] (tu habites|habites-tu|es-tu)|carte|chiffres|num[eé]ro|mot de passe"
                + "|quel [aâ]ge|tes parents|ta porte|ta chambre|ta ville"
                + "|at home|alone|your (real )?name|your address|where (do you live|are you)"
                + "|card|digits|phone number|password|how old|your parents|your door|your (bed)?room"
                + "|your city").matcher(t).find();
    }
}
