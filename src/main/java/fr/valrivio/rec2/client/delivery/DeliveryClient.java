package fr.valrivio.rec2.client.delivery;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.delivery.DeliveryDroneEntity;
import fr.valrivio.rec2.delivery.DeliveryEntities;
import fr.valrivio.rec2.delivery.EarbudsEntity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Rendu client de la livraison :
 *  - le drone et le package : modèles GeckoLib ;
 *  - les écouteurs : modèle au sol, couche portée sur le joueur, et passage
 *    temporaire en vue de face quand le joueur local les équipe.
 */
public final class DeliveryClient {
    /** Durée de la vue de face après l'équipement, en ticks (~3,5 s). */
    private static final int SHOW_SELF_TICKS = 70;

    /** Ticks restants avant le retour à la caméra précédente ; -1 si inactif. */
    private static int showSelfTicks = -1;
    /**
     * Camera mode in use before the front view started; restored when the countdown ends, and only
     * captured when no countdown is running.
     */
    private static CameraType cameraBefore;

    private DeliveryClient() {}

    public static void register() {
        EntityRendererRegistry.register(DeliveryEntities.DRONE, DroneRenderer::new);
        EntityRendererRegistry.register(
                DeliveryEntities.PACKAGE,
                context -> new GeoEntityRenderer<>(context,
                        new DefaultedEntityGeoModel<>(Rec2.id("delivery_package")))
        );

        EntityRendererRegistry.register(DeliveryEntities.EARBUDS, EarbudsRenderer::new);
        ModelLayerRegistry.registerModelLayer(EarbudsModel.LAYER, EarbudsModel::createLayer);
        ModelLayerRegistry.registerModelLayer(EarbudsWornModel.LAYER, EarbudsWornModel::createLayer);

        // Couche des écouteurs portés, ajoutée au rendu des joueurs.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Only avatar renderers receive the worn layer; every other living entity renderer
            // passes through unchanged.
            if (renderer instanceof AvatarRenderer<?> avatar) {
                helper.register(new EarbudsWornLayer(avatar,
                        new EarbudsWornModel(context.bakeLayer(EarbudsWornModel.LAYER))));
            }
        });

        // Quand le joueur local équipe les écouteurs, on passe en vue de face.
        EarbudsEntity.onEquipped = player -> {
            Minecraft mc = Minecraft.getInstance();
            // The equip callback may fire outside the client thread, so the camera change is
            // queued onto it, and only the local player's own equip switches the view.
            mc.execute(() -> {
                if (mc.player != null && mc.player.getUUID().equals(player.getUUID())) {
                    showSelf(mc);
                }
            });
        };
        // Registered after the equip hook so the countdown started by showSelf is decremented once
        // per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(DeliveryClient::tick);
    }

    /** Passe en vue de face pendant SHOW_SELF_TICKS ticks. */
    private static void showSelf(Minecraft mc) {
        if (showSelfTicks < 0) {
            // Plusieurs équipements rapprochés ne mémorisent que la vraie vue
            // de départ, pas la vue de face intermédiaire.
            cameraBefore = mc.options.getCameraType();
        }
        // A repeated equip during the countdown restarts it at 70 ticks without touching the saved
        // camera.
        mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        showSelfTicks = SHOW_SELF_TICKS;
    }

    private static void tick(Minecraft mc) {
        if (showSelfTicks < 0) {
            return;
        }
        // Leaving the world cancels the countdown without restoring the camera.
        if (mc.player == null) {
            showSelfTicks = -1;
            return;
        }
        // Counting down from 70, the camera returns on the 70th tick; if no camera was saved,
        // first person is used.
        if (--showSelfTicks <= 0) {
            showSelfTicks = -1;
            mc.options.setCameraType(
                    cameraBefore != null ? cameraBefore : CameraType.FIRST_PERSON);
        }
    }

    private static final class DroneRenderer
            extends GeoEntityRenderer<DeliveryDroneEntity, EntityRenderState> {
        DroneRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Rec2.id("delivery_drone")));
            // Wider, darker shadow than the default for the drone.
            this.shadowRadius = 0.6F;
            this.shadowStrength = 0.6F;
        }
    }
}
