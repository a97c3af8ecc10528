// Stand-in for the host's GameRenderer: the camera, the frame buffer and the post effects requested for the frame.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.resources.Identifier;

public class GameRenderer {
    private final List<Identifier> requestedPostEffects = new ArrayList<>();
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);

    public List<Identifier> requestedPostEffects() {
        return requestedPostEffects;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
