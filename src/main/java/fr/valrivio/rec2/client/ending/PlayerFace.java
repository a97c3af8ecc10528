/*
 * Draws a head over the Watcher model that shows the player's face. generatedTexture loads the
 * head image file given by PlayerHead into a dynamic texture and reloads it only when the path or
 * its modification time changes, and Layer draws that image with the 64x32 generated model. When
 * no such image is available, Layer instead uses the local player's own skin with the 64x64 skin
 * model. Both models come from layer, which builds the same head and hair cubes, and each frame
 * they are placed at the parent model's head.
 */
package fr.valrivio.rec2.client.ending;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.client.entity.WatcherModel;
import fr.valrivio.rec2.client.entity.WatcherRenderState;
import fr.valrivio.rec2.client.head.PlayerHead;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerFace {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");

    /**
     * Two model layers: GENERATED for the custom head image and SKIN for the player's skin texture
     * layout.
     */
    public static final ModelLayerLocation GENERATED = new ModelLayerLocation(Rec2.id("player_face"), "generated");
    public static final ModelLayerLocation SKIN = new ModelLayerLocation(Rec2.id("player_face"), "skin");
    private static final Identifier TEXTURE = Rec2.id("player_face");

    /**
     * Path and modification time of the image now registered under TEXTURE, used to skip rereading
     * a file that has not changed.
     */
    private static Path loaded;
    private static long loadedTime;

    private PlayerFace() {}

    public static LayerDefinition generatedLayer() {
        return layer(64, 32, true);
    }

    public static LayerDefinition skinLayer() {
        return layer(64, 64, false);
    }

    /**
     * Builds an 8x8x8 head from texture offset (0,0) and a hair shell inflated by 0.5 from (32,0);
     * with longHair, an 8x8x2 box spanning y 0 to 8 and z 2 to 4 is added from (0,16), inflated by
     * 0.4. w and h give the texture size the UVs refer to.
     */
    private static LayerDefinition layer(int w, int h, boolean longHair) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("head",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8),
                PartPose.ZERO);
        mesh.getRoot().addOrReplaceChild("hair",
                CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.5f)),
                PartPose.ZERO);
        if (longHair) {
            mesh.getRoot().addOrReplaceChild("long_hair",
                    CubeListBuilder.create().texOffs(0, 16).addBox(-4, 0, 2, 8, 8, 2, new CubeDeformation(0.4f)),
                    PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, w, h);
    }

    /**
     * Returns null when there is no head file or it cannot be read; on failure loaded is cleared,
     * so the next call reads the file again. Each reload registers a new DynamicTexture under the
     * one fixed identifier, so callers always receive TEXTURE.
     */
    static Identifier generatedTexture() {
        Path file = PlayerHead.headTexture();
        if (file == null) return null;
        try {
            long time = Files.getLastModifiedTime(file).toMillis();
            if (!file.equals(loaded) || time != loadedTime) {
                NativeImage image;
                try (InputStream in = Files.newInputStream(file)) {
                    image = NativeImage.read(in);
                }
                Minecraft.getInstance().getTextureManager()
                        .register(TEXTURE, new DynamicTexture(() -> "rec2_player_face", image));
                loaded = file;
                loadedTime = time;
            }
            return TEXTURE;
        } catch (Exception e) {
            LOGGER.warn("Could not load the player's head {}", file, e);
            loaded = null;
            return null;
        }
    }

    private static final class FaceModel extends Model<Unit> {
        FaceModel(ModelPart root) {
            super(root, RenderTypes::entityCutout);
        }
    }

    public static final class Layer extends RenderLayer<WatcherRenderState, WatcherModel> {
        private final FaceModel generated;
        private final FaceModel skin;

        /**
         * Wraps each given root part in a model that renders with an entity cutout render type.
         */
        public Layer(RenderLayerParent<WatcherRenderState, WatcherModel> parent, ModelPart generated, ModelPart skin) {
            super(parent);
            this.generated = new FaceModel(generated);
            this.skin = new FaceModel(skin);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, WatcherRenderState state,
                float yRot, float xRot) {
            // Nothing is drawn unless the render state asks for the player's face.
            if (!state.playerFace) return;
            Identifier texture = generatedTexture();
            FaceModel model = generated;
            // Without a generated image the player's skin texture is used with the 64x64 model;
            // with no local player there is nothing to show, so the layer is skipped.
            if (texture == null) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player == null) return;
                texture = mc.player.getSkin().body().texturePath();
                model = skin;
            }
            poseStack.pushPose();
            // Applies the parent model's head transform so the face follows the head's position
            // and rotation; the push and pop keep this transform from affecting later layers.
            getParentModel().head().translateAndRotate(poseStack);
            collector.submitModel(model, Unit.INSTANCE, poseStack, model.renderType(texture),
                    light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }
}
