package fr.valrivio.rec2.client.mixin;

import fr.valrivio.rec2.client.video.Playback;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drives the camera from the playback view during surveillance playback and feeds its FOV. The
 * frame's partial tick is passed on to the playback to pick the view.
 */
@Mixin(Camera.class)
public abstract class SurveillanceCameraMixin {
  @Shadow @Final private static Vector3fc FORWARDS;
  @Shadow @Final private static Vector3fc UP;
  @Shadow @Final private static Vector3fc LEFT;
  @Shadow @Final private Quaternionf rotation;
  @Shadow @Final private Vector3f forwards;
  @Shadow @Final private Vector3f up;
  @Shadow @Final private Vector3f left;
  @Shadow private boolean detached;
  @Shadow protected abstract void setPosition(Vec3 position);
  @Shadow protected abstract void setRotation(float yaw, float pitch);

  // Runs after the entity-following alignment so the playback view replaces it.
  @Inject(method = "alignWithEntity", at = @At("TAIL"))
  private void rec2$surveillance(float partialTicks, CallbackInfo ci) {
    Playback.View view = Playback.view(partialTicks);
    if (view == null) return;

    // Sets yaw and pitch first so the roll below is applied on top of that orientation.
    setRotation(view.yaw(), view.pitch());
    // Roll in degrees, converted to radians.
    rotation.rotateZ(view.roll() * Mth.DEG_TO_RAD);
    // The direction vectors must be rebuilt after the roll, since setRotation computed them
    // without it.
    FORWARDS.rotate(rotation, forwards);
    UP.rotate(rotation, up);
    LEFT.rotate(rotation, left);
    // Position is set last, overriding where alignWithEntity placed the camera.
    setPosition(view.position());
    // The surveillance view is never third person.
    detached = false;
  }

  @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
  private void rec2$surveillanceFov(float partialTicks, CallbackInfoReturnable<Float> cir) {
    // Recomputed per call with the same partial tick so the FOV matches the view used for the
    // camera.
    Playback.View view = Playback.view(partialTicks);
    // A null view leaves the vanilla FOV untouched.
    if (view != null) cir.setReturnValue(view.fov());
  }
}
