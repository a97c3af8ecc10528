package fr.valrivio.rec2.bunker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;

import org.junit.jupiter.api.Test;

class BunkerPortalTest {
    /**
     * Moves to the block's centre and ticks so the portal has time to act.
     */
    private static void stepInto(BlockPos p) {
        TestGame.act("goto " + (p.getX() + 0.5) + " " + p.getY() + " " + (p.getZ() + 0.5));
        TestGame.ticks(3);
    }

    @Test
    void theGateTakesThePlayerToTheWarRoomAndBack() {
        Minecraft mc = TestGame.newWorld("bunker");
        MinecraftServer server = mc.getSingleplayerServer();
        ServerLevel overworld = server.overworld();
        // A fixed seed makes the placement repeatable.
        BlockPos door = BunkerPortal.ensure(overworld, BlockPos.ZERO, RandomSource.create(7));
        assertNotNull(door);
        // Measured at the door's own height, so only x and z count; one block short of MIN_DIST is
        // still accepted.
        assertTrue(Math.sqrt(door.distSqr(new BlockPos(0, door.getY(), 0))) >= BunkerPortal.MIN_DIST - 1);
        assertTrue(overworld.getBlockState(door).is(Blocks.IRON_DOOR));
        BlockPos gate = BunkerPortal.basementPortal();
        assertTrue(overworld.getBlockState(gate).is(BunkerBlocks.PORTAL));

        stepInto(gate);
        assertEquals(BunkerDimension.KEY, mc.level.dimension());
        assertEquals(BunkerDimension.ARRIVAL, mc.player.position());
        ServerLevel bunker = server.getLevel(BunkerDimension.KEY);
        assertTrue(bunker.getBlockState(new BlockPos(-2, 65, -6)).is(BunkerBlocks.FRAME_CORNER));
        // The war room lies past the corridor, with its table.
        assertTrue(bunker.getBlockState(new BlockPos(0, 66, 10)).isAir());
        assertTrue(bunker.getBlockState(new BlockPos(0, 64, 30)).is(BunkerDimension.block("gray_concrete").getBlock()));
        assertEquals(1, bunker.getEntitiesOfClass(fr.valrivio.rec2.warroom.HoloMapEntity.class,
                new net.minecraft.world.phys.AABB(-20, 60, 10, 20, 80, 50)).size());

        TestGame.ticks(20);
        stepInto(new BlockPos(0, 66, -6));
        assertEquals(Level.OVERWORLD, mc.level.dimension());
        // Coming back lands on the basement spawn, not on the gate.
        assertEquals(BunkerPortal.basementSpawn(), mc.player.blockPosition());
        mc.leaveWorld();
    }

    @Test
    void stateFileKeepsTheEntranceAndAnOldGateIsRebuilt() throws Exception {
        Minecraft mc = TestGame.newWorld("bunker_state");
        ServerLevel overworld = mc.getSingleplayerServer().overworld();
        BlockPos door = BunkerPortal.ensure(overworld, BlockPos.ZERO, RandomSource.create(3));
        mc.leaveWorld();
        Path file = TestGame.save("bunker_state").resolve("rec2_bunker.properties");
        String saved = Files.readString(file);
        // sous_sol=1 records the basement; portail holds its gate version, here 3.
        assertTrue(saved.contains("sous_sol=1") && saved.contains("portail=3"));

        // A basement saved before gate versions: its gate is rebuilt on the next ensure.
        Files.writeString(file, saved.replace("portail=3", ""));
        mc.openWorld(TestGame.save("bunker_state"));
        // The entrance is read back from the file before any ensure runs.
        assertEquals(door, BunkerPortal.entrance());
        overworld = mc.getSingleplayerServer().overworld();
        // Flag 2 sends the change to clients without neighbour updates; the gate is gone before
        // ensure runs.
        overworld.setBlock(BunkerPortal.basementPortal(), Blocks.AIR.defaultBlockState(), 2);
        // Same seed, but the saved door is returned rather than a new one. The missing version
        // makes ensure rebuild the gate and store portail=3 again.
        assertEquals(door, BunkerPortal.ensure(overworld, BlockPos.ZERO, RandomSource.create(3)));
        assertTrue(overworld.getBlockState(BunkerPortal.basementPortal()).is(BunkerBlocks.PORTAL));
        assertTrue(Files.readString(file).contains("portail=3"));
        mc.leaveWorld();
    }

    @Test
    void destinationLeadsInButNowhereBackWithoutAnEntrance() {
        Minecraft mc = TestGame.newWorld("bunker_none");
        MinecraftServer server = mc.getSingleplayerServer();
        // No entrance yet: nowhere to come back to.
        assertNull(BunkerDimension.destination(server.getLevel(BunkerDimension.KEY), mc.serverPlayer()));
        // Going in needs no entrance.
        TeleportTransition in = BunkerDimension.destination(server.overworld(), mc.serverPlayer());
        assertEquals(BunkerDimension.KEY, in.newLevel().dimension());
        mc.leaveWorld();
    }
}
