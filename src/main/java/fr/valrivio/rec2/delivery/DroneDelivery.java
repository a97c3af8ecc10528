package fr.valrivio.rec2.delivery;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the drone once the computer is built: it flies in from afar, hovers in front of the
 * computer, drops the parcel and leaves.
 */
public final class DroneDelivery {
    private static final Logger LOGGER = LoggerFactory.getLogger("rec2");
    /** Ticks between the altar's completion and the drone's take-off (3 s). */
    private static final int DELAY_TICKS = 60;

    /**
     * Only one delivery at a time: a second schedule before take-off replaces the first and
     * restarts the delay.
     */
    private static volatile BlockPos pending;
    private static int wait;

    private DroneDelivery() {}

    static void register() {
        ServerTickEvents.END_SERVER_TICK.register(DroneDelivery::tick);
        // The statics outlive the server, so a pending delivery would otherwise carry into the
        // next world opened in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> pending = null);
    }

    /** Called on the server thread when the altar completes, with the desk's position. */
    public static void schedule(BlockPos altarOrigin) {
        pending = altarOrigin;
        wait = DELAY_TICKS;
    }

    private static void tick(MinecraftServer server) {
        BlockPos origin = pending;
        // wait only counts down while a delivery is pending. Starting at 60, the drone leaves on
        // the 60th tick after schedule.
        if (origin == null || --wait > 0) {
            return;
        }
        // Cleared before creating the drone, so a failed create drops the delivery instead of
        // retrying every tick.
        pending = null;
        // Always the overworld, whatever the altar's dimension.
        ServerLevel level = server.overworld();
        DeliveryDroneEntity drone = DeliveryEntities.DRONE.create(level, EntitySpawnReason.EVENT);
        if (drone == null) {
            return;
        }
        // The desk faces north: the parcel lands two blocks in front of it.
        BlockPos drop = origin.north(2);
        Vec3 hover = new Vec3(drop.getX() + 0.5, drop.getY() + 4.0, drop.getZ() + 0.5);
        // Starts 20 blocks above and 40 blocks north (−z) of the hover point, so it arrives flying
        // south.
        drone.snapTo(hover.x, hover.y + 20.0, hover.z - 40.0, 0.0F, 0.0F);
        drone.deliverTo(hover);
        level.addFreshEntity(drone);
        LOGGER.info("Drone en route vers {}", drop);
    }
}
