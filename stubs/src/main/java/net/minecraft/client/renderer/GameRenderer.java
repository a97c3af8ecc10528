// Stand-in for the host's GameRenderer: the post effects requested for the frame.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class GameRenderer {
    private final List<Identifier> requestedPostEffects = new ArrayList<>();

    public List<Identifier> requestedPostEffects() {
        return requestedPostEffects;
    }
}
