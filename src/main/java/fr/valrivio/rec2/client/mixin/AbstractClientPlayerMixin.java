/*
 * Runs after the vanilla skin lookup on any client player, so the finished PlayerSkin is available
 * to copy cape and elytra from before the replacement is returned; when DevSkin.texture() is null
 * the vanilla skin is kept.
 */
package fr.valrivio.rec2.client.mixin;

import fr.valrivio.rec2.client.dev.DevSkin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the local player's skin texture and model with the development skin when one is set,
 * keeping the original cape and elytra.
 */
@Mixin(AbstractClientPlayer.class)
public class AbstractClientPlayerMixin {
  /**
   * Injecting at RETURN rather than HEAD lets the vanilla PlayerSkin be built first, so cir
   * already holds it when the cape and elytra are read.
   */
  @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
  private void rec2$devSkin(CallbackInfoReturnable<PlayerSkin> cir) {
    ClientAsset.Texture texture = DevSkin.texture();
    if (texture == null) return;

    Minecraft mc = Minecraft.getInstance();
    AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
    // Matching by UUID keeps every other player, and any player drawn while mc.player is null, on
    // their own skin.
    if (mc.player == null || !self.getUUID().equals(mc.player.getUUID())) return;

    PlayerSkin original = cir.getReturnValue();
    cir.setReturnValue(new PlayerSkin(texture, original.cape(), original.elytra(), DevSkin.model(), true));
  }
}
