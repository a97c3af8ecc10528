package fr.valrivio.rec2.altar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.delivery.DeliveryEntities;
import fr.valrivio.rec2.delivery.EarbudsEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ComputerAltarTest {
    private static List<ItemEntity> items(ServerLevel level) {
        // Loose items within 20 blocks of the world origin on x and z, from y 0 to 100.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(-20, 0, -20, 20, 100, 20));
    }

    @Test
    void droppedItemsBuildTheComputerAndTheDroneBringsTheEarbuds() throws Exception {
        Minecraft mc = TestGame.newWorld("altar");
        // After 45 ticks the altar has been placed, so position() is set.
        TestGame.ticks(45);
        BlockPos origin = ComputerAltar.position();
        assertNotNull(origin);
        // Stands on the centre of the altar block so the drops land on it.
        TestGame.act("goto " + (origin.getX() + 0.5) + " " + origin.getY() + " " + (origin.getZ() + 0.5));
        // One ingot more than needed; every other stack dropped here is used up in full.
        TestGame.act("drop minecraft:iron_ingot 5");
        TestGame.act("drop minecraft:redstone 4");
        TestGame.act("drop minecraft:glass 2");
        TestGame.act("drop minecraft:diamond 1");
        TestGame.ticks(10);

        ServerLevel level = mc.getSingleplayerServer().overworld();
        assertTrue(ComputerAltar.isDone());
        assertTrue(level.getBlockState(origin).is(Rec2.DESK));
        assertTrue(level.getBlockState(origin.above()).is(Rec2.COMPUTER));
        assertTrue(Files.readString(TestGame.save("altar").resolve("rec2_ordinateur.properties")).contains("etape=DONE"));
        // Four ingots were needed: the fifth stays on the ground.
        assertEquals(1, items(level).size());
        assertEquals(1, items(level).getFirst().getItem().getCount());

        // 400 ticks give the drone time to arrive; the earbuds must lie within 8 blocks of the
        // altar.
        TestGame.ticks(400);
        List<EarbudsEntity> earbuds = level.getEntitiesOfClass(EarbudsEntity.class, new AABB(origin.getX() - 8, origin.getY() - 8, origin.getZ() - 8, origin.getX() + 9, origin.getY() + 9, origin.getZ() + 9));
        assertEquals(1, earbuds.size());
        BlockPos at = earbuds.getFirst().blockPosition();
        TestGame.act("use " + at.getX() + " " + at.getY() + " " + at.getZ());
        // Using the earbuds marks them as worn on the player.
        assertEquals(Boolean.TRUE, mc.player.getAttached(DeliveryEntities.EARBUDS_WORN));
        mc.leaveWorld();
    }

    @Test
    void countsSurviveARestartAndCompleteFromWhereTheyWere() throws Exception {
        Minecraft mc = TestGame.newWorld("altar_restart");
        TestGame.ticks(45);
        BlockPos origin = ComputerAltar.position();
        TestGame.act("goto " + (origin.getX() + 0.5) + " " + origin.getY() + " " + (origin.getZ() + 0.5));
        TestGame.act("drop minecraft:iron_ingot 4");
        TestGame.act("drop minecraft:redstone 4");
        TestGame.ticks(10);
        mc.leaveWorld();
        Path file = TestGame.save("altar_restart").resolve("rec2_ordinateur.properties");
        assertTrue(Files.readString(file).contains("etape=ACTIVE"));
        // Properties files escape the colon in keys, so minecraft:iron_ingot is stored as
        // minecraft\:iron_ingot.
        assertTrue(Files.readString(file).contains("minecraft\\:iron_ingot=4"));

        mc.openWorld(TestGame.save("altar_restart"));
        // The position comes back from the file, and later drops add to the saved counts.
        assertEquals(origin, ComputerAltar.position());
        TestGame.act("drop minecraft:glass 2");
        TestGame.act("drop minecraft:diamond 1");
        TestGame.ticks(10);
        assertTrue(ComputerAltar.isDone());
        // A finished altar no longer has a position.
        assertNull(ComputerAltar.position());
        mc.leaveWorld();
    }

    @Test
    void aSavedAltarWithAnUnreadablePositionIsPlacedAgain() throws Exception {
        Minecraft mc = TestGame.newWorld("altar_unreadable");
        TestGame.ticks(45);
        mc.leaveWorld();
        Path file = TestGame.save("altar_unreadable").resolve("rec2_ordinateur.properties");
        // The z value becomes a word. Reopening must place the altar afresh instead of failing.
        Files.writeString(file, Files.readString(file).replaceAll("z=.*", "z=north"));
        mc.openWorld(TestGame.save("altar_unreadable"));
        TestGame.ticks(45);
        assertNotNull(ComputerAltar.position());
        mc.leaveWorld();
    }
}
