package com.ixreria.theworldisalive.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;

/** Picks level ground for large scene structures. */
public final class TerrainSites {
    // Candidate centres: rings between the two distances, twelve bearings on each.
    private static final int RINGS = 4, BEARINGS = 12;
    // The footprint is sampled on a 7 × 7 grid clipped to its circle.
    private static final int GRID = 7;
    // Each sample standing in water or lava counts as this many blocks of height spread.
    private static final int WET_PENALTY = 4;

    private TerrainSites() {
    }

    /**
     * The surface site between {@code minDistance} and {@code maxDistance} blocks from
     * {@code near} whose circle of {@code radius} is flattest. Rings are tried nearest first, and
     * the first site whose height spread is within {@code tolerance} blocks is taken; otherwise
     * the flattest site found. Never null: with every candidate outside the world border, the
     * surface at {@code near} itself is returned. The y is the standing height of the surface.
     */
    public static BlockPos findFlat(ServerLevel level, BlockPos near, int minDistance, int maxDistance, int radius, int tolerance) {
        // A random starting bearing, so repeated searches from one spot do not pick one site.
        float start = level.m_213780_().m_188501_() * (float) (Math.PI * 2.0);
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int ring = 0; ring < RINGS; ring++) {
            // Rings run evenly from min to max. For example 20 and 80 give 20, 40, 60 and 80. The
            // max(1, …) guards against a single ring.
            double distance = minDistance + (maxDistance - minDistance) * ring / (double) Math.max(1, RINGS - 1);
            for (int bearing = 0; bearing < BEARINGS; bearing++) {
                // Twelve bearings, 30° apart.
                double angle = start + bearing * Math.PI * 2.0 / BEARINGS;
                int x = Mth.m_14107_(near.m_123341_() + Math.cos(angle) * distance);
                int z = Mth.m_14107_(near.m_123343_() + Math.sin(angle) * distance);
                BlockPos centre = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                // A candidate outside the border is skipped and never becomes the best.
                if (!level.m_6857_().m_61937_(centre)) continue;
                int score = unevenness(level, centre, radius);
                // A strict comparison keeps the earlier of two equal scores.
                if (score < bestScore) {
                    best = centre;
                    bestScore = score;
                }
                // best is updated first, so it stays consistent. A negative tolerance never
                // returns early.
                if (score <= tolerance) return centre;
            }
        }
        if (best != null) return best;
        // The fallback at near is not checked against the border.
        return new BlockPos(near.m_123341_(), level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near.m_123341_(), near.m_123343_()), near.m_123343_());
    }

    /** Height spread over the footprint, plus a penalty for every sample in water or lava. */
    private static int unevenness(ServerLevel level, BlockPos centre, int radius) {
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE, wet = 0;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                // u and v run from -1 to 1 in thirds. 29 of the 49 grid points lie within the
                // circle.
                double u = (i / (double) (GRID - 1)) * 2.0 - 1.0, v = (j / (double) (GRID - 1)) * 2.0 - 1.0;
                // Corners outside the circle are skipped.
                if (u * u + v * v > 1.0) continue;
                // For example radius 10 and u = 1/3 give an offset of 3.
                int x = centre.m_123341_() + (int) Math.round(u * radius), z = centre.m_123343_() + (int) Math.round(v * radius);
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                low = Math.min(low, y);
                high = Math.max(high, y);
                // The heightmap counts fluids as blocking, so a lake reads as flat; its top block
                // is checked for fluid instead.
                if (!level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) wet++;
            }
        }
        // For example heights from 64 to 67 with two wet samples score 3 + 8 = 11.
        return high - low + wet * WET_PENALTY;
    }
}
