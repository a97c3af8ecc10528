// Stand-in for the host's ServerPlayer: the player on the server.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Teleports, to another dimension if need be. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.Relative> relative,
            float yRot, float xRot, boolean resetCamera) {
        // Relative axes and resetCamera are ignored, so coordinates are always absolute here.
        teleport(new net.minecraft.world.level.portal.TeleportTransition(level, new net.minecraft.world.phys.Vec3(x, y, z),
                net.minecraft.world.phys.Vec3.ZERO, yRot, xRot, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        return true;
    }

    /** Drops the stack at the player's feet. */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }
}
