// Stand-in for the host's DynamicTexture: a texture whose pixels the mod writes; nothing is uploaded here.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Does nothing in this stub; the game's upload sends the pixels to the GPU.
     */
    public void upload() {
    }
}
