// Stand-in for the host's AbstractTexture.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Empty here; the game's texture frees its GPU texture on close.
     */
    @Override
    public void close() {
    }
}
