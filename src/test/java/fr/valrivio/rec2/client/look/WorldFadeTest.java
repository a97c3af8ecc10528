package fr.valrivio.rec2.client.look;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.client.mixin.BiomeMixin;
import fr.valrivio.rec2.client.mixin.EnvironmentAttributeProbeMixin;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class WorldFadeTest {
    @Test
    void theFadeFollowsTheVideoClockUnlessForced() {
        // The curve takes the video clock to a fade level: 0 at 0, 0.05 at 9000, 0.2 at 18000,
        // 0.72 at 33000, and 1 by 100000.
        assertEquals(0f, WorldFade.curve(0));
        assertEquals(0.05f, WorldFade.curve(9_000), 1e-6f);
        assertEquals(0.2f, WorldFade.curve(18_000), 1e-6f);
        assertEquals(0.72f, WorldFade.curve(33_000), 1e-6f);
        assertEquals(1f, WorldFade.curve(100_000));

        Minecraft mc = TestGame.newWorld("fade");
        String out = TestGame.output(() -> TestGame.act("chat /rec fade 0.5"));
        assertTrue(out.contains("[chat] World fade forced to 50%"), out);
        // The forced value reads back at once; the world only picks it up on the next tick.
        assertEquals(0.5f, WorldFade.level());
        // The next tick applies it.
        TestGame.ticks(1);
        // Water and redstone keep their colour; grass loses some.
        assertEquals(0xFF3F76E4, WorldFade.plantTint(Blocks.WATER.defaultBlockState(), 0xFF3F76E4));
        assertTrue(WorldFade.plantTint(Blocks.GRASS_BLOCK.defaultBlockState(), 0xFF80F040) != 0xFF80F040);
        out = TestGame.output(() -> TestGame.act("chat /rec fade auto"));
        assertTrue(out.contains("[chat] World fade follows the story: 0%"), out);
        mc.leaveWorld();
    }

    @Test
    void theAlphaColoursApplyInTheOverworldOnly() throws Exception {
        // This is the vanilla sky as floats. AlphaLook.sky turns its red and green into 0x9C and
        // 0xBC and keeps the input's brightness.
        Vector3fc vanillaSky = new Vector3f(0x78 / 255f, 0xA7 / 255f, 1f);
        Vector3fc sky = AlphaLook.sky(vanillaSky);
        assertEquals(0x9C / 255f, sky.x(), 1e-3f);
        assertEquals(0xBC / 255f, sky.y(), 1e-3f);
        // Half as bright: half the alpha sky.
        assertEquals(0x9C / 255f / 2, AlphaLook.sky(new Vector3f(vanillaSky).mul(0.5f)).x(), 1e-3f);

        // Alpha colours are off with no world and on once the overworld is loaded.
        assertFalse(AlphaLook.active());
        Minecraft mc = TestGame.newWorld("alpha");
        assertTrue(AlphaLook.active());
        // The mixin handlers, called as the game would call them.
        CallbackInfoReturnable<Integer> grass = new CallbackInfoReturnable<>("getGrassColor", true, 0xFF79C05A);
        // The handler is private and found by name and parameter types, so renaming it or changing
        // its signature makes this throw NoSuchMethodException.
        Method handler = BiomeMixin.class.getDeclaredMethod("rec2$grass", double.class, double.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        handler.invoke(new BiomeMixin(), 0.0, 0.0, grass);
        assertEquals(AlphaLook.GRASS, grass.getReturnValue());

        CallbackInfoReturnable<Object> color = new CallbackInfoReturnable<>("getValue", true, vanillaSky);
        Method probe = EnvironmentAttributeProbeMixin.class.getDeclaredMethod("rec2$alphaColors",
                net.minecraft.world.attribute.EnvironmentAttribute.class, float.class, CallbackInfoReturnable.class);
        probe.setAccessible(true);
        // A fade of 0 lets the sky come back as the full alpha colour, so the exact 0x9C check
        // holds.
        WorldFade.force(0f);
        probe.invoke(new EnvironmentAttributeProbeMixin(), EnvironmentAttributes.SKY_COLOR, 1f, color);
        assertEquals(0x9C / 255f, ((Vector3fc) color.getReturnValue()).x(), 1e-3f);
        // The forced fade is set back to NaN before leaving, as the rest of the test started from.
        WorldFade.force(Float.NaN);
        mc.leaveWorld();
    }
}
