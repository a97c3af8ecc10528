package fr.valrivio.rec2.haunt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.entity.WatcherEntity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class WatcherSightingTest {
    @Test
    void theWatcherAppearsInSightWithTheSignAndGoesOnceStaredAt() {
        Minecraft mc = TestGame.newWorld("sighting");
        assertFalse(WatcherSighting.spawnFor(null, "Lucas", () -> { }));
        // Facing +Z (yaw 0).
        AtomicBoolean placed = new AtomicBoolean();
        assertTrue(WatcherSighting.spawnFor(mc.serverPlayer(), "Lucas", () -> placed.set(true)));
        ServerLevel level = mc.getSingleplayerServer().overworld();
        List<WatcherEntity> watchers = level.getEntitiesOfClass(WatcherEntity.class, new AABB(-60, 0, -60, 60, 100, 60));
        assertEquals(1, watchers.size());
        WatcherEntity watcher = watchers.getFirst();
        assertTrue(watcher.getZ() > 30 && Math.abs(watcher.getX()) < 2);
        assertTrue(watcher.isNoAi() && watcher.isSilent());
        assertTrue(placed.get());
        BlockPos sign = null;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                BlockPos p = watcher.blockPosition().offset(dx, 0, dz);
                if (level.getBlockState(p).is(Blocks.OAK_SIGN)) sign = p;
            }
        }
        assertEquals("Lucas", ((SignBlockEntity) level.getBlockEntity(sign)).getFrontText().getLine(1).getString());

        // The player looks straight at its eyes: it is gone after a moment.
        mc.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, watcher.getEyePosition());
        TestGame.ticks(40);
        assertTrue(watcher.isRemoved());
        mc.leaveWorld();
    }
}
