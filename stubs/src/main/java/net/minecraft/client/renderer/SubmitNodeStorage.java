// Stand-in for the host's SubmitNodeStorage: keeps what a frame submitted (models with their textures,
// geometry with its vertex count, text), so that the stand-in game and its tests can read it back.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /** One thing submitted: a model, geometry or text. */
    public record Node(String kind, RenderType renderType, Object model, int vertices, String text) {
    }

    private final List<Node> nodes = new ArrayList<>();

    public List<Node> nodes() {
        return nodes;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int light, int overlay, int outlineColor) {
        nodes.add(new Node("model", renderType, model, 0, null));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        int[] count = new int[1];
        VertexConsumer consumer = (x, y, z) -> {
            count[0]++;
            return null;
        };
        VertexConsumer chained = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                consumer.addVertex(x, y, z);
                return this;
            }
        };
        // Runs the renderer at once just to count vertices; the game keeps it and runs it when the
        // frame is drawn.
        renderer.render(poseStack.last(), chained);
        nodes.add(new Node("geometry", renderType, null, count[0], null));
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        nodes.add(new Node("text", null, null, 0, text.text()));
    }
}
