/*
 * Cancels the biome tint lookups at their start whenever the alpha look is active, returning the
 * fixed AlphaLook colors so all biomes share one grass color and one foliage color.
 */
package fr.valrivio.rec2.client.mixin;

import fr.valrivio.rec2.client.look.AlphaLook;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Grass and foliage tints for the alpha look. */
@Mixin(Biome.class)
public class BiomeMixin {
  /**
   * The x and z arguments are ignored, so position-based grass variation disappears while active.
   */
  @Inject(method = "getGrassColor", at = @At("HEAD"), cancellable = true)
  private void rec2$grass(double x, double z, CallbackInfoReturnable<Integer> cir) {
    if (AlphaLook.active()) cir.setReturnValue(AlphaLook.GRASS);
  }

  @Inject(method = "getFoliageColor", at = @At("HEAD"), cancellable = true)
  private void rec2$foliage(CallbackInfoReturnable<Integer> cir) {
    if (AlphaLook.active()) cir.setReturnValue(AlphaLook.FOLIAGE);
  }
}
