package fr.valrivio.rec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class Rec2Test {
    @Test
    void newWorldIsMarkedAndOldIdsStillResolve() throws Exception {
        Minecraft mc = TestGame.newWorld("fresh");
        // A new world gets the rec2_histoire marker file in its save and is a story world while it
        // is open.
        assertTrue(Files.exists(TestGame.save("fresh").resolve("rec2_histoire")));
        assertTrue(StoryWorld.active());
        // Ids under the old iltevoit namespace must resolve to the same block, entity type and
        // item as the rec2 ones.
        assertEquals(Rec2.DESK, BuiltInRegistries.BLOCK.getValue(Identifier.parse("iltevoit:desk")));
        assertEquals(Rec2.WATCHER, BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("iltevoit:watcher")));
        assertEquals(BuiltInRegistries.ITEM.getValue(Identifier.parse("rec2:desk")), BuiltInRegistries.ITEM.getValue(Identifier.parse("iltevoit:desk")));
        mc.leaveWorld();
        assertFalse(StoryWorld.active());
    }

    @Test
    void oldWorldFilesAreRenamedAndAnOldWorldStaysOutOfTheStory() throws Exception {
        Minecraft mc = TestGame.newWorld("old");
        TestGame.ticks(120);
        mc.leaveWorld();
        Path dir = TestGame.save("old");
        // Without the marker and with an iltevoit_ file, this save looks old: opening it must
        // rename that file to the rec2_ prefix.
        Files.delete(dir.resolve("rec2_histoire"));
        Files.writeString(dir.resolve("iltevoit_x.dat"), "x");
        mc.openWorld(dir);
        assertTrue(Files.exists(dir.resolve("rec2_x.dat")));
        assertFalse(Files.exists(dir.resolve("iltevoit_x.dat")));
        // Past its first 100 ticks and never marked: not a story world.
        assertFalse(StoryWorld.active());
        mc.leaveWorld();
    }
}
