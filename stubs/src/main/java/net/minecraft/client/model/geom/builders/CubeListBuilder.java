// Stand-in for the host's CubeListBuilder: the boxes of a part, with their texture offsets.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    /** One box: origin, size, texture offset and growth. */
    public record Cube(float x, float y, float z, float w, float h, float d, int u, int v, float grow) {
    }

    private final List<Cube> cubes = new ArrayList<>();
    private int u;
    private int v;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new Cube(x, y, z, w, h, d, u, v, grow.grow()));
        return this;
    }

    public List<Cube> cubes() {
        return cubes;
    }
}
