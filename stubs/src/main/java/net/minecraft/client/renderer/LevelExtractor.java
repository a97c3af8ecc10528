// Stand-in for the host's level renderer front: marks sections to rebuild (nothing is drawn here).
package net.minecraft.client.renderer;

public class LevelExtractor {
    public void setSectionRangeDirty(int x0, int y0, int z0, int x1, int y1, int z1) {
    }
}
