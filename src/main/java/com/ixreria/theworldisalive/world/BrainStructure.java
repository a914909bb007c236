/*
 * Carves a hollow ellipsoidal chamber eight blocks below a given position, lines its shell with
 * randomly chosen tissue blocks, lays a plate and pillars, and spawns a BrainEntity on the plate.
 * Block choices and pillar heights come from mix on position and level values, so the same inputs
 * always give the same layout.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.entity.BrainEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Hollow ellipsoidal chamber with a floor plate, a ring of pillars and a brain entity. */
public final class BrainStructure {

    private static final int RADIUS_XZ = 6;
    private static final int RADIUS_Y = 5;

    private BrainStructure() {}

    /** @param ore the position the chamber is built below */
    public static boolean place(ServerLevel level, BlockPos ore) {
        BlockPos center = ore.m_6625_(8);
        // Refuses to build, returning false, when the chamber's bottom would come within one block
        // of the lower build limit.
        if (center.m_123342_() - RADIUS_Y <= level.m_141937_() + 1) return false;

        for (int x = -RADIUS_XZ; x <= RADIUS_XZ; x++) {
            for (int y = -RADIUS_Y; y <= RADIUS_Y; y++) {
                for (int z = -RADIUS_XZ; z <= RADIUS_XZ; z++) {
                    // Normalised ellipsoid distance: (4,0,0) gives 0.44 and becomes air, while
                    // (6,0,0) gives 1.0 and becomes shell. The loop bounds cut off shell values up
                    // to 1.18 outside ±6 and ±5.
                    double d = sq(x / (double) RADIUS_XZ)
                            + sq(y / (double) RADIUS_Y)
                            + sq(z / (double) RADIUS_XZ);
                    BlockPos p = center.m_7918_(x, y, z);
                    if (d < 0.72) {
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                    } else if (d <= 1.18) {
                        level.m_7731_(p, tissue(level, p), 18);
                    }
                }
            }
        }

        // The plate sits four below the centre, with a 3×3 inner core ringed by another block, and
        // four blocks above it are cleared.
        BlockPos floor = center.m_6625_(4);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                BlockPos p = floor.m_7918_(x, 0, z);
                BlockState plate = Math.abs(x) <= 1 && Math.abs(z) <= 1
                        ? Blocks.f_50697_.m_49966_()
                        : Blocks.f_50451_.m_49966_();
                level.m_7731_(p, plate, 18);
                for (int y = 1; y <= 4; y++) {
                    level.m_7731_(p.m_6630_(y), Blocks.f_50016_.m_49966_(), 18);
                }
            }
        }

        // Twelve pillars at 30° steps on a radius of about 4.4, each 1 to 3 blocks tall, start one
        // block above the plate level.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2.0 / 12.0;
            int x = (int) Math.round(Math.cos(a) * 4.4);
            int z = (int) Math.round(Math.sin(a) * 4.4);
            int h = 1 + Math.floorMod(mix(center.m_121878_() + i), 3);
            for (int y = -RADIUS_Y + 2; y < -RADIUS_Y + 2 + h; y++) {
                level.m_7731_(center.m_7918_(x, y, z), Blocks.f_50697_.m_49966_(), 18);
            }
        }

        level.m_7967_(BrainEntity.create(level, floor));
        return true;
    }

    private static BlockState tissue(ServerLevel level, BlockPos p) {
        // With roll 0..10, one value in eleven gives the first block, two give the second and
        // eight give the default.
        int roll = Math.floorMod(mix(level.m_7328_() ^ p.m_121878_()), 11);
        if (roll == 0) return Blocks.f_50452_.m_49966_();
        if (roll <= 2) return Blocks.f_50697_.m_49966_();
        return Blocks.f_50451_.m_49966_();
    }

    /**
     * Scrambles the bits of a long by shifting, XOR and multiplying, then folds the result to an
     * int. Equal inputs always give equal outputs.
     */
    private static int mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        return (int) (value ^ (value >>> 32));
    }

    private static double sq(double value) { return value * value; }
}
