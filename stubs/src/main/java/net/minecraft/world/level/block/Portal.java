// Stand-in for the host's Portal: a block that sends the entities inside it elsewhere.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

public interface Portal {
    TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);

    /** Ticks an entity must stay inside before it travels. */
    default int getPortalTransitionTime(ServerLevel level, Entity entity) {
        return 0;
    }
}
