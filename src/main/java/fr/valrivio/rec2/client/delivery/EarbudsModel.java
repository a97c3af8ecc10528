package fr.valrivio.rec2.client.delivery;

import fr.valrivio.rec2.Rec2;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/** Les écouteurs posés au sol : deux oreillettes et leur tige, côte à côte. */
public class EarbudsModel extends EntityModel<EarbudsRenderer.State> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Rec2.id("earbuds"), "main");

    public EarbudsModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Each bud: a 2×2×2 head and a 1×3×1 stem under it, 1.5 px either side of the centre.
        for (String side : new String[] {"left", "right"}) {
            float x = side.equals("left") ? 1.5F : -1.5F;
            mesh.getRoot().addOrReplaceChild(side + "_bud",
                    CubeListBuilder.create().texOffs(0, 0).addBox(-1, -2, -1, 2, 2, 2)
                            .texOffs(8, 0).addBox(-0.5F, 0, -0.5F, 1, 3, 1),
                    PartPose.offset(x, 0, 0));
        }
        return LayerDefinition.create(mesh, 16, 16);
    }
}
