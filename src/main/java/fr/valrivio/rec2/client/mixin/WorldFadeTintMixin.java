/*
 * Intercepts both tint lookups on the block color registry, the list form and the single-source
 * form, and returns whatever WorldFade.wrap gives for the vanilla result, so callers get faded
 * tints through either path.
 */
package fr.valrivio.rec2.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import fr.valrivio.rec2.client.look.WorldFade;

import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps every block tint source handed out by the color registry with the world fade.
 */
@Mixin(BlockColors.class)
public class WorldFadeTintMixin {
  /**
   * Both lookups need a hook, since a caller using only one of them would otherwise see unfaded
   * tints.
   */
  @ModifyReturnValue(method = "getTintSources", at = @At("RETURN"))
  private List<BlockTintSource> rec2$fadeAll(List<BlockTintSource> original) {
    return WorldFade.wrap(original);
  }

  @ModifyReturnValue(method = "getTintSource", at = @At("RETURN"))
  private BlockTintSource rec2$fadeOne(BlockTintSource original) {
    return WorldFade.wrap(original);
  }
}
