/*
 * Post-processes every environment attribute value the probe returns. The ending fog takes
 * priority: while Ending.fog() is above zero, fog end, fog start and fog color are overridden and
 * the method returns early, so the alpha recolor never touches fog color then. Any other attribute
 * falls through to the alpha palette. There, sky and fog colors pass through AlphaLook and then
 * WorldFade, and the sunrise color through WorldFade only.
 */
package fr.valrivio.rec2.client.mixin;

import fr.valrivio.rec2.client.ending.Ending;
import fr.valrivio.rec2.client.look.AlphaLook;
import fr.valrivio.rec2.client.look.WorldFade;

import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the ending's fog, which closes in and darkens toward black, and otherwise recolors the
 * sky, fog and sunrise colors toward the alpha palette through the world fade.
 */
@Mixin(EnvironmentAttributeProbe.class)
public class EnvironmentAttributeProbeMixin {
  @Inject(method = "getValue", at = @At("RETURN"), cancellable = true)
  private void rec2$alphaColors(EnvironmentAttribute<?> attr, float partialTick, CallbackInfoReturnable<Object> cir) {
    float fade = Ending.fog();
    if (fade > 0.0F) {
      if (attr == EnvironmentAttributes.FOG_END_DISTANCE && cir.getReturnValue() instanceof Float end) {
        // Linear blend from the vanilla end distance toward 6.5; at fade 0.5 with an end of 192
        // this gives 192 + 0.5 * (6.5 - 192) = 99.25.
        cir.setReturnValue(Mth.lerp(fade, end, 6.5F));
        return;
      } else if (attr == EnvironmentAttributes.FOG_START_DISTANCE && cir.getReturnValue() instanceof Float start) {
        // Start is pulled toward 1.5, so at full fade the fog spans only 1.5 to 6.5 and the view
        // closes in.
        cir.setReturnValue(Mth.lerp(fade, start, 1.5F));
        return;
      } else if (attr == EnvironmentAttributes.FOG_COLOR && cir.getReturnValue() instanceof Vector3fc c) {
        // Scaling each channel by 1 - fade darkens the color toward black: at fade 0.25 it keeps
        // 75 percent, and at fade 1 it is pure black.
        float keep = 1.0F - fade;
        cir.setReturnValue(new Vector3f(c.x() * keep, c.y() * keep, c.z() * keep));
        return;
      }
    }

    if (!AlphaLook.active()) return;
    if (attr == EnvironmentAttributes.SKY_COLOR && cir.getReturnValue() instanceof Vector3fc v) {
      cir.setReturnValue(WorldFade.sky(AlphaLook.sky(v)));
    } else if (attr == EnvironmentAttributes.FOG_COLOR && cir.getReturnValue() instanceof Vector3fc v) {
      cir.setReturnValue(WorldFade.fog(AlphaLook.fog(v)));
    } else if (attr == EnvironmentAttributes.SUNRISE_SUNSET_COLOR && cir.getReturnValue() instanceof Vector4fc v) {
      cir.setReturnValue(WorldFade.sunrise(v));
    }
  }
}
