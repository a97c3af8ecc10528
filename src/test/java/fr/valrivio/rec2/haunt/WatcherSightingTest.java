package fr.valrivio.rec2.haunt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.client.pc.PcIdentity;
import fr.valrivio.rec2.entity.WatcherEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class WatcherSightingTest {
    @Test
    void theWatcherAppearsInSightWithTheSignAndGoesOnceStaredAt() {
        Minecraft mc = TestGame.newWorld("sighting");
        // Facing +Z (yaw 0).
        String shown = TestGame.output(() -> {
            TestGame.act("chat /rec watcher");
            TestGame.ticks(2);
        });
        // A sign with the player's first name stands by it.
        assertTrue(shown.contains("[block] sign at ") && shown.contains(" | " + PcIdentity.firstName() + " | "), shown);
        ServerLevel level = mc.getSingleplayerServer().overworld();
        List<WatcherEntity> watchers = level.getEntitiesOfClass(WatcherEntity.class, new AABB(-60, 0, -60, 60, 100, 60));
        assertEquals(1, watchers.size());
        WatcherEntity watcher = watchers.getFirst();
        // It stands more than 30 blocks ahead on +Z, within 2 blocks of the line of sight.
        assertTrue(watcher.getZ() > 30 && Math.abs(watcher.getX()) < 2);

        // The player looks straight at its eyes: it is gone after a moment.
        mc.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, watcher.getEyePosition());
        // Two seconds of staring is enough for it to leave.
        TestGame.ticks(40);
        assertTrue(watcher.isRemoved());
        mc.leaveWorld();
    }
}
