// Stand-in for the host's BlockPlaceContext: who places a block and which way they look.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;

public record BlockPlaceContext(Direction horizontalDirection) {
    public Direction getHorizontalDirection() {
        return horizontalDirection;
    }
}
