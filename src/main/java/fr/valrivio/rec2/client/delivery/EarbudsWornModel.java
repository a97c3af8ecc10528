package fr.valrivio.rec2.client.delivery;

import fr.valrivio.rec2.Rec2;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** Les écouteurs portés : une oreillette de chaque côté de la tête, à hauteur des oreilles. */
public class EarbudsWornModel extends EntityModel<AvatarRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Rec2.id("earbuds_worn"), "main");

    public EarbudsWornModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The head box spans x -4..4 and y -8..0: the buds sit just outside it, 4 px up.
        mesh.getRoot().addOrReplaceChild("left_bud",
                CubeListBuilder.create().texOffs(0, 0).addBox(0, -1, -1, 1, 2, 2), PartPose.offset(4, -4, 0));
        mesh.getRoot().addOrReplaceChild("right_bud",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1, -1, -1, 1, 2, 2), PartPose.offset(-4, -4, 0));
        return LayerDefinition.create(mesh, 16, 16);
    }
}
