/*
 * Hooks two GameRenderer steps on Playback.isActive(). After each update it appends the rec2
 * surveillance id to the renderer's requested post effects list. Before the held item is drawn, it
 * cancels that draw. Both checks run on every call, so the hand is drawn again as soon as playback
 * ends.
 */
package fr.valrivio.rec2.client.mixin;

import fr.valrivio.rec2.client.video.Playback;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * During surveillance playback, requests the surveillance post effect and cancels first-person
 * hand rendering.
 */
@Mixin(GameRenderer.class)
public abstract class SurveillanceGameRendererMixin {
  /**
   * Resource id rec2:surveillance, built once and reused for each frame's request.
   */
  private static final Identifier IL_TE_VOIT$SURVEILLANCE =
      Identifier.fromNamespaceAndPath("rec2", "surveillance");

  @Shadow @Final private List<Identifier> requestedPostEffects;

  @Inject(method = "update(Lnet/minecraft/client/DeltaTracker;)V", at = @At("TAIL"))
  private void rec2$surveillanceEffect(DeltaTracker tracker, CallbackInfo ci) {
    // The id is added on every update while playback runs, not once when playback starts.
    if (Playback.isActive()) this.requestedPostEffects.add(IL_TE_VOIT$SURVEILLANCE);
  }

  @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
  private void rec2$noHandOnCamera(CallbackInfo ci) {
    if (Playback.isActive()) ci.cancel();
  }
}
