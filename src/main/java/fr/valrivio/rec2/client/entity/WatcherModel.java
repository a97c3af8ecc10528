package fr.valrivio.rec2.client.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Le Watcher : un corps long et maigre, et une tête qui change d'objet (cube, caméra, polaroid).
 * Pendant un glitch, la tête tremble et se décale par à-coups.
 */
public class WatcherModel extends EntityModel<WatcherRenderState> {
    /** The head parts, in the order of WatcherRenderState's head codes. */
    private static final String[] HEADS = {"cube", "camera", "polaroid"};

    private final ModelPart head;
    private final ModelPart[] heads = new ModelPart[HEADS.length];

    public WatcherModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        for (int i = 0; i < HEADS.length; i++) {
            heads[i] = head.getChild(HEADS[i]);
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Tall and thin: the head sits 2 blocks up (2.4 blocks once the renderer scales it).
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 16).addBox(-3, 0, -1.5f, 6, 14, 3),
                PartPose.offset(0, -8, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(18, 16).addBox(-1, 0, -1, 2, 20, 2),
                PartPose.offset(4, -8, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(26, 16).addBox(-1, 0, -1, 2, 20, 2),
                PartPose.offset(-4, -8, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(34, 16).addBox(-1, 0, -1, 2, 18, 2),
                PartPose.offset(1.5f, 6, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(42, 16).addBox(-1, 0, -1, 2, 18, 2),
                PartPose.offset(-1.5f, 6, 0));
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0, -8, 0));
        head.addOrReplaceChild("cube", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        head.addOrReplaceChild("camera", CubeListBuilder.create().texOffs(32, 0).addBox(-4, -6, -3, 8, 5, 6)
                .texOffs(32, 11).addBox(-1.5f, -5, -6, 3, 3, 3), PartPose.ZERO);
        head.addOrReplaceChild("polaroid", CubeListBuilder.create().texOffs(0, 40).addBox(-4, -9, -1, 8, 9, 2), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** The head part, on which the player's face is drawn. */
    public ModelPart head() {
        return head;
    }

    @Override
    public void setupAnim(WatcherRenderState state) {
        super.setupAnim(state);
        head.yRot = state.yRot * ((float) Math.PI / 180F);
        head.xRot = state.xRot * ((float) Math.PI / 180F);
        for (int i = 0; i < heads.length; i++) {
            // The player's face replaces every head object.
            heads[i].visible = !state.playerFace && i == state.head;
        }
        if (state.glitch > 0f) {
            // Each glitch frame jumps to a new offset, up to 1.5 pixels at full glitch, with a
            // slight stretch.
            float jx = (hash(state.seed, state.glitchFrame * 2) - 0.5f) * 3f * state.glitch;
            float jz = (hash(state.seed, state.glitchFrame * 2 + 1) - 0.5f) * 3f * state.glitch;
            head.x += jx;
            head.z += jz;
            head.zRot = (hash(state.glitchFrame, state.seed) - 0.5f) * 0.4f * state.glitch;
            float stretch = 1f + (hash(state.glitchFrame, state.seed + 1) - 0.5f) * 0.3f * state.glitch;
            head.xScale = stretch;
            head.yScale = 2f - stretch;
        }
    }

    /**
     * A deterministic noise value in [0, 1) for a seed and a key: the same pair always gives the
     * same value, and 1 is never reached.
     */
    public static float hash(int seed, int key) {
        int h = seed * 0x9E3779B1 + key * 0x85EBCA6B;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        // The top 24 bits over 2^24: from 0 to 0.99999994.
        return (h >>> 8) / 16_777_216f;
    }
}
