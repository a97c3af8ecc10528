/*
 * Builds a terrain map of the surface between a player and a target. sample sizes a grid of square
 * cells that covers both points plus a margin, and classifies each cell by the biome name at its
 * centre. It then asks route for an eight-direction A* path, weighted by cost, between the cells
 * holding the two points. The path, as row-major cell indices, and its length in blocks are
 * returned in Data.
 */
package fr.valrivio.rec2.bunker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

/**
 * Carte de surface entre le joueur et une cible : grille de cases classées par biome, et
 * chemin A* entre les deux pondéré par le terrain.
 */
public final class BunkerMap {

    public static final byte PLAINS = 0, FOREST = 1, WATER = 2, RIVER = 3, SAND = 4, SNOW = 5, ROCK = 6,
            SWAMP = 7, BADLANDS = 8;

    private BunkerMap() {}

    /**
     * Résultat d'un scan : grille de `cols`×`rows` cases de `cell` blocs depuis l'origine
     * (`minX`,`minZ`), classifiées, avec le chemin (indices de cases) et sa longueur en blocs.
     */
    public record Data(int minX, int minZ, int cell, int cols, int rows,
            byte[] terrain, int[] route, int routeBlocks,
            int playerX, int playerZ, int targetX, int targetZ) {
        /**
         * Gives the fractional grid coordinate of a block: with minX = -100 and cell = 8, block x
         * = -60 gives column 5.0.
         */
        public double col(double blockX) { return (blockX - minX) / cell; }
        public double row(double blockZ) { return (blockZ - minZ) / cell; }
    }

    /** Vrai si le biome au bloc (sondé à y=64) est une plaine. */
    public static boolean isPlains(ServerLevel level, int blockX, int blockZ) {
        // The noise biome takes quarter coordinates (block >> 2), so quart y 16 is block y 64. A
        // biome without a key yields an empty name, which counts as not plains.
        final String name = level.getUncachedNoiseBiome(blockX >> 2, 16, blockZ >> 2)
                .unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        return name.equals("plains") || name.equals("sunflower_plains");
    }

    /** Classe de terrain du biome au bloc (sondé à y=64), d'après le nom du biome. */
    public static byte terrainAt(ServerLevel level, int blockX, int blockZ) {
        final Holder<Biome> biome = level.getUncachedNoiseBiome(blockX >> 2, 16, blockZ >> 2);
        final String n = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("plains");
        // Tests run in order and the first match wins: frozen_river is RIVER, snowy_beach is SAND,
        // snowy_taiga is SNOW and windswept_forest is ROCK rather than FOREST. A biome without a
        // key falls through to PLAINS.
        if (n.contains("river")) return RIVER;
        if (n.contains("ocean")) return WATER;
        if (n.contains("beach") || n.contains("desert")) return SAND;
        if (n.contains("badlands")) return BADLANDS;
        if (n.contains("swamp")) return SWAMP;
        if (n.contains("snowy") || n.contains("frozen") || n.contains("ice")) return SNOW;
        if (n.contains("peak") || n.contains("slope") || n.contains("stony")
                || n.contains("windswept") || n.contains("cave") || n.contains("deep_dark")) return ROCK;
        if (n.contains("forest") || n.contains("taiga") || n.contains("jungle")
                || n.contains("grove") || n.contains("woodland")) return FOREST;
        return PLAINS; // tous les autres biomes
    }

    /** Grille classifiée centrée sur les deux points (avec marge), chemin inclus. */
    public static Data sample(ServerLevel level, BlockPos player, BlockPos target, int cols, int rows) {
        final int x0 = Math.min(player.getX(), target.getX());
        final int x1 = Math.max(player.getX(), target.getX());
        final int z0 = Math.min(player.getZ(), target.getZ());
        final int z1 = Math.max(player.getZ(), target.getZ());
        // Each span is the gap between the points widened by 36% plus 48 blocks. For example, gaps
        // of 100 in x and 50 in z give 184 and 116; with 64 columns and 48 rows, 184/64 = 2.875
        // and 116/48 ≈ 2.42, so cell = 3.
        final int spanX = (int) ((x1 - x0) * 1.36) + 48;
        final int spanZ = (int) ((z1 - z0) * 1.36) + 48;
        // Cases carrées, assez grandes pour que la grille couvre les deux étendues.
        final int cell = Math.max(1, (int) Math.ceil(Math.max((double) spanX / cols, (double) spanZ / rows)));
        final int minX = (x0 + x1) / 2 - cols * cell / 2;
        final int minZ = (z0 + z1) / 2 - rows * cell / 2;

        final byte[] terrain = new byte[cols * rows];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                terrain[row * cols + col] = terrainAt(level,
                        minX + col * cell + cell / 2, minZ + row * cell + cell / 2);
            }
        }
        // index clamps the column and row, so a point whose offset falls outside the grid maps to
        // the nearest edge cell.
        final int startIndex = index(cols, rows,
                (player.getX() - minX) / cell, (player.getZ() - minZ) / cell);
        final int goalIndex = index(cols, rows,
                (target.getX() - minX) / cell, (target.getZ() - minZ) / cell);
        final int[] route = route(terrain, cols, rows, startIndex, goalIndex);
        double cells = 0;
        // A step is diagonal when both column and row change, and it counts √2 cells. One straight
        // and one diagonal step with cell 3 give (1 + 1.414) × 3 ≈ 7 blocks, while a single-cell
        // route gives 0.
        for (int i = 1; i < route.length; i++) {
            final boolean diag = route[i] % cols != route[i - 1] % cols
                    && route[i] / cols != route[i - 1] / cols;
            cells += diag ? Math.sqrt(2) : 1;
        }

        return new Data(minX, minZ, cell, cols, rows, terrain, route,
                (int) Math.round(cells * cell), player.getX(), player.getZ(), target.getX(), target.getZ());
    }

    private static int index(int colCount, int rowCount, int col, int row) {
        col = Math.clamp(col, 0, colCount - 1);
        row = Math.clamp(row, 0, rowCount - 1);
        return row * colCount + col;
    }

    /** Coût d'entrée d'une case : 1 pour le plat, plus pour la forêt, le marais, la roche et l'eau. */
    private static double cost(byte terrain) {
        return switch (terrain) {
            case SWAMP -> 1.6;
            case FOREST -> 1.2;
            case WATER -> 12;
            case RIVER -> 5;
            case ROCK -> 2.5;
            default -> 1;
        };
    }

    /** A* en huit directions sur la grille, du départ à l'arrivée (indices de cases). */
    static int[] route(byte[] terrain, int colCount, int rowCount, int start, int goal) {
        final int cells = colCount * rowCount;
        // gScore holds the best known cost from start, with MAX_VALUE meaning unreached; came
        // holds each cell's predecessor, with -1 meaning none.
        final double[] gScore = new double[cells];
        Arrays.fill(gScore, Double.MAX_VALUE);
        final int[] came = new int[cells];
        Arrays.fill(came, -1);
        final boolean[] closed = new boolean[cells];
        final int goalCol = goal % colCount;
        final int goalRow = goal / colCount;
        // Open entries are {priority, cell index}. A cell may be queued several times, and stale
        // copies are skipped once it is closed.
        final PriorityQueue<double[]> open = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        gScore[start] = 0;
        open.add(new double[] { 0, start });

        while (!open.isEmpty()) {
            final int current = (int) open.poll()[1];
            if (closed[current]) continue;
            // The search stops as soon as the goal is polled, so its gScore and came chain are
            // final.
            if (current == goal) break;
            closed[current] = true;
            final int col = current % colCount;
            final int row = current / colCount;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) continue;
                    final int nc = col + dx;
                    final int nr = row + dz;
                    if (nc < 0 || nr < 0 || nc >= colCount || nr >= rowCount) continue;
                    final int next = nr * colCount + nc;
                    // Entry cost is the step length times the target cell's cost, so a diagonal
                    // step into RIVER costs 1.414 × 5 ≈ 7.07.
                    final double step = (dx != 0 && dz != 0 ? Math.sqrt(2) : 1) * cost(terrain[next]);
                    if (gScore[current] + step < gScore[next]) {
                        gScore[next] = gScore[current] + step;
                        came[next] = current;
                        // Uses straight-line distance in cells; every step costs at least its
                        // length, so this estimate never exceeds the true remaining cost.
                        final double heuristic = Math.sqrt((nc - goalCol) * (nc - goalCol)
                                + (nr - goalRow) * (nr - goalRow));
                        open.add(new double[] { gScore[next] + heuristic, next });
                    }
                }
            }
        }

        final List<Integer> path = new ArrayList<>();
        // Every cell is passable and linked to its neighbours, so the goal is reached. Its chain
        // ends at start, whose came stays -1 because a gScore of 0 cannot be improved.
        for (int cursor = goal; cursor != -1; cursor = came[cursor]) {
            path.add(cursor);
            if (cursor == start) break;
        }
        final int[] result = new int[path.size()];
        for (int i = 0; i < result.length; i++) result[i] = path.get(result.length - 1 - i);
        return result;
    }

}
