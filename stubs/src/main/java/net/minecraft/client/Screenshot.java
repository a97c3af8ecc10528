// Stand-in for the host's Screenshot: nothing is rendered here, so the capture is a blank frame of the
// buffer's size.
package net.minecraft.client;

import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(target.width(), target.height(), false);
        for (int y = 0; y < target.height(); y++) for (int x = 0; x < target.width(); x++) image.setPixel(x, y, 0xFF000000);
        callback.accept(image);
    }
}
