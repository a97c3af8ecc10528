package fr.valrivio.rec2.client.look;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The alpha overworld palette.
 *
 * <p>Sky and fog are re-tinted by scaling a fixed target colour by the ratio of
 * vanilla's current luminance to vanilla's day luminance, so the day/night
 * brightness of the original colour is carried over.
 */
public final class AlphaLook {
    /** Grass colour for the alpha look. */
    public static final int GRASS = 0xFF80F040;
    /** Foliage colour for the alpha look. */
    public static final int FOLIAGE = 0xFF4FB02A;

    /** Day sky colour (#9CBCF2). */
    private static final Vector3fc SKY = rgb(0x9CBCF2);
    /** Day fog colour (#D2DEF2). */
    private static final Vector3fc FOG = rgb(0xD2DEF2);
    /** Vanilla's overworld sky colour at full day (#78A7FF). */
    private static final Vector3fc VANILLA_SKY = rgb(0x78A7FF);
    /**
     * Vanilla's overworld fog colour at full day (#C0D8FF); the divisor for the fog ratio.
     */
    private static final Vector3fc VANILLA_FOG = rgb(0xC0D8FF);

    private AlphaLook() {
    }

    /** True when the alpha overworld palette should replace the vanilla one. */
    public static boolean active() {
        // False with no level loaded, so callers keep the vanilla colours on menus.
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.dimension() == Level.OVERWORLD;
    }

    /** Day sky re-tinted from vanilla's colour according to its brightness. */
    public static Vector3fc sky(Vector3fc original) {
        return retint(original, VANILLA_SKY, SKY);
    }

    /** Day fog re-tinted from vanilla's colour according to its brightness. */
    public static Vector3fc fog(Vector3fc original) {
        return retint(original, VANILLA_FOG, FOG);
    }

    private static Vector3fc retint(Vector3fc original, Vector3fc vanillaDay, Vector3fc target) {
        // Same Rec. 709 weights as the luminance below. Vanilla day sky gives ratio 1, so SKY
        // comes out unchanged; half that luminance gives half of SKY.
        float ratio = luminance(original) / luminance(vanillaDay);
        // Capped at 1.2 so a colour brighter than vanilla's day can lift the target by at most
        // 20%, and each channel is then capped at 1.
        ratio = Math.clamp(ratio, 0.0f, 1.2f);

        return new Vector3f(
                Math.min(1.0f, target.x() * ratio),
                Math.min(1.0f, target.y() * ratio),
                Math.min(1.0f, target.z() * ratio)
        );
    }

    private static float luminance(Vector3fc c) {
        return 0.2126f * c.x() + 0.7152f * c.y() + 0.0722f * c.z();
    }

    /**
     * Unpacks 0xRRGGBB into channels in 0..1; any alpha byte is ignored.
     */
    private static Vector3fc rgb(int color) {
        return new Vector3f(
                ((color >> 16) & 0xFF) / 255.0f,
                ((color >> 8) & 0xFF) / 255.0f,
                (color & 0xFF) / 255.0f
        );
    }
}
