package fr.valrivio.rec2.bunker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import fr.valrivio.rec2.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class BunkerMapTest {
    @Test
    void routeGoesRoundWaterOnTheSampledGrid() {
        ServerLevel level = TestGame.newWorld("bunker_map").getSingleplayerServer().overworld();
        // A lake across the straight line, open to the north (z < -30).
        level.biomes = (x, z) -> x > -20 && x < 20 && z > -30 ? "ocean" : z > 60 ? "forest" : "plains";
        // The route runs from x -60 to 60 along z 0, straight through the ocean box, so it has to
        // detour.
        BunkerMap.Data d = BunkerMap.sample(level, new BlockPos(-60, 64, 0), new BlockPos(60, 64, 0), 24, 24);

        for (int index : d.route()) assertNotEquals(BunkerMap.WATER, d.terrain()[index]);
        // terrainAt reads the biome directly. (100, 100) lies outside the ocean box, with z above
        // 60.
        assertEquals(BunkerMap.FOREST, BunkerMap.terrainAt(level, 100, 100));
        assertEquals(BunkerMap.PLAINS, d.terrain()[d.route()[0]]);
    }
}
