/*
 * Builds and erases block-sculpted faces in a ServerLevel, addressing each cell in a face-local
 * frame where x runs sideways, y runs vertically and depth runs along the facing direction, all
 * turned into world positions by at. For mountain faces, prepare first records a grid of terrain
 * surface depths and hands it, with the origin and facing, to ConvertedHeadModel, returning null
 * when the model reports no surface. The profile-relative helpers place blocks at a positive
 * offset along the facing from each cell's recorded surface, so features follow uneven terrain,
 * while the cave helpers work at fixed depths from the origin. Block choice samples nearby terrain
 * and swaps in noise-picked variants, and noise is a deterministic hash of the origin, cell and
 * salt, so equal inputs give equal blocks. Every block write goes through set, which skips
 * positions rejected by m_46739_, blocks holding a block entity and blocks with a negative
 * m_60800_ value.
 */
package com.nortevio.carasdelentorno.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class FaceGeometry {
    /**
     * Flag value passed to every m_7731_ call made by set.
     */
    private static final int FLAGS = 2 | 16;
    /**
     * Half-extents of the surface profile grid: x covers -22..22 and y covers -24..24, so the grid
     * is 45 by 49, or 2205 cells.
     */
    private static final int PROFILE_RX = 22;
    private static final int PROFILE_RY = 24;
    private static final int PROFILE_WIDTH = PROFILE_RX * 2 + 1;
    private static final int PROFILE_HEIGHT = PROFILE_RY * 2 + 1;
    /**
     * Sentinel for a cell with no usable surface or outside the grid; terrainSurfaceDepth only
     * returns depths from 10 down to -24, so it can never collide with a real depth.
     */
    private static final int NO_SURFACE = Integer.MIN_VALUE;

    private FaceGeometry() {}

    /**
     * The sideways axis is facing.m_122427_(), so x steps along that direction's horizontal
     * components, depth along the facing's, and y is added straight to the world Y. For example,
     * if the facing's x/z steps are (1, 0) and right's are (0, 1), then x = 2, depth = 3 gives an
     * offset of (3, y, 2).
     */
    static BlockPos at(BlockPos origin, Direction facing, int x, int y, int depth) {
        Direction right = facing.m_122427_();
        return origin.m_7918_(
                right.m_122429_() * x + facing.m_122429_() * depth,
                y,
                right.m_122431_() * x + facing.m_122431_() * depth);
    }

    /**
     * Only MOUNTAIN faces capture a profile; any other type passes an empty array, which
     * validProfile rejects, so every surface lookup on it yields NO_SURFACE. A null return means
     * the model found no surface, so callers must check for null before using the result.
     */
    static PreparedFace prepare(ServerLevel level, BlockPos origin, Direction facing, FaceType type, int modelVariant) {
        int[] profile = type == FaceType.MOUNTAIN ? captureMountainProfile(level, origin, facing) : new int[0];
        int baseDepth = ConvertedHeadModel.forVariant(modelVariant)
                .prepareEmbedded(level, origin, facing, profile, type);
        if (baseDepth == NO_SURFACE) {
            return null;
        }
        return new PreparedFace(profile, baseDepth);
    }

    /**
     * Pairs the captured profile (empty for non-mountain types) with the base depth the model
     * chose; as a record with a canonical constructor it holds the array reference itself, so
     * later changes to that array show through.
     */
    record PreparedFace(int[] surfaceProfile, int modelBaseDepth) {}

    static void animate(ServerLevel level, BlockPos origin, Direction facing, FaceType type, int gazeX, int gazeY,
                        int mouthOpen, int previousHeadYaw, int headYaw, int[] profile) {
        // Animation is a no-op for all face types.
    }

    static void upgradeFromSurfaceProfile(ServerLevel level, BlockPos origin, Direction facing, FaceType type,
                                          int[] profile, int previousHeadYaw) {
    }

    /**
     * Walks every profile cell with a recorded surface and, where the block at that recorded depth
     * now reports m_60795_, refills it with material drawn from deeper behind the same cell; cells
     * whose surface block still fails m_60795_ are left as they are.
     */
    private static void repairMountainSurface(ServerLevel level, BlockPos origin, Direction facing, int[] profile) {
        for (int y = -PROFILE_RY; y <= PROFILE_RY; y++) {
            for (int x = -PROFILE_RX; x <= PROFILE_RX; x++) {
                int originalSurface = surface(profile, x, y);
                if (originalSurface == NO_SURFACE) continue;
                BlockPos surfacePos = at(origin, facing, x, y, originalSurface);
                if (!level.m_8055_(surfacePos).m_60795_()) continue;
                BlockState repair = originalMountainMaterial(level, origin, facing, profile, x, y, originalSurface);
                set(level, surfacePos, repair);
            }
        }
    }

    /**
     * Writes the default state of f_50016_ over a fixed set of shapes around the origin. The first
     * pass uses an ellipse test with slack 1.12: cell (8, 0) gives 1.0 and is cleared, while (8,
     * 3) gives 1.0 + 0.18 = 1.18 and is skipped. That pass covers depths 0..4, and every later
     * shape goes through clearCaveOutward, which reaches depth 7.
     */
    private static void clearPreviousCaveFace(ServerLevel level, BlockPos origin, Direction facing) {
        // Clears the silhouette of the previous cave renderer, including its lip, eyes and limbs.
        for (int y = -7; y <= 7; y++) {
            for (int x = -8; x <= 8; x++) {
                double ellipse = square(x / 8.0) + square(y / 7.0);
                if (ellipse > 1.12) continue;
                for (int depth = 0; depth <= 4; depth++) set(level, at(origin, facing, x, y, depth), Blocks.f_50016_.m_49966_());
            }
        }

        // Rows 6..13 get half-widths 1, 2, 3, 3, 3, 3, 2, 1, a rounded column tapering at both
        // ends.
        for (int y = 6; y <= 13; y++) {
            int halfWidth = switch (y) {
                case 6, 13 -> 1;
                case 7, 12 -> 2;
                default -> 3;
            };
            for (int x = -halfWidth; x <= halfWidth; x++) clearCaveOutward(level, origin, facing, x, y);
        }
        for (int y = 2; y <= 5; y++) for (int x = -1; x <= 1; x++) clearCaveOutward(level, origin, facing, x, y);
        for (int y = -5; y <= 1; y++) {
            // Above y = 0 the half-width is 3; below it widens with depth and caps at 5, e.g. y =
            // -1 gives 3, y = -2 gives 4 and y = -4 or -5 gives 5.
            int halfWidth = y >= 0 ? 3 : Math.min(5, 3 + (-y) / 2);
            for (int x = -halfWidth; x <= halfWidth; x++) clearCaveOutward(level, origin, facing, x, y);
        }

        // Chooses +1 or -1 from the parity of a noise value that depends only on the origin, so
        // the same origin always picks the same long side for the limb shapes below.
        int longSide = noise(origin, 0, 0, 991) % 2 == 0 ? 1 : -1;
        for (int y = -2; y >= -11; y--) {
            // The long limb drifts outward as it descends: y = -2..-4 gives |x| = 5, y = -7 gives
            // 5 + 3/3 = 6, and y = -10 or -11 gives 7.
            int x = longSide * (5 + Math.max(0, -y - 4) / 3);
            for (int width = -1; width <= 1; width++) clearCaveOutward(level, origin, facing, x + width, y);
        }
        for (int y = -2; y >= -7; y--) {
            // For y = -2..-7 the term max(0, -y - 5) / 4 is at most 2 / 4, which is 0 in integer
            // division, so this column stays at |x| = 5 and is cleared two cells wide.
            int x = -longSide * (5 + Math.max(0, -y - 5) / 4);
            clearCaveOutward(level, origin, facing, x, y);
            clearCaveOutward(level, origin, facing, x - longSide, y);
        }
        for (int y = 6; y <= 15; y++) for (int x = -4; x <= 4; x++) {
            double shape = square(x / 4.2) + square((y - 10.5) / 4.8);
            if (shape <= 1.0) clearCaveOutward(level, origin, facing, x, y);
        }
        for (int y = 3; y <= 6; y++) {
            int halfWidth = y == 3 ? 2 : 1;
            for (int x = -halfWidth; x <= halfWidth; x++) clearCaveOutward(level, origin, facing, x, y);
        }
        for (int y = -7; y <= 3; y++) for (int x = -6; x <= 6; x++) {
            double shape = square(x / 6.0) + square((y + 2) / 6.0);
            if (shape <= 1.0) clearCaveOutward(level, origin, facing, x, y);
        }
        // Traces disc centres from (±5, 1) down to (±8, -11), with x advancing one step every four
        // rows and radius 2 for the first four steps, then 1.
        for (int step = 0; step <= 12; step++) {
            clearOldCaveLimb(level, origin, facing, longSide * (5 + step / 4), 1 - step, step < 4 ? 2 : 1);
        }
        for (int step = 0; step <= 6; step++) {
            clearOldCaveLimb(level, origin, facing, -longSide * (5 + step / 3), 1 - step, step < 3 ? 2 : 1);
        }
        for (int step = 1; step <= 6; step++) {
            clearOldCaveLimb(level, origin, facing, -longSide * (7 - step / 2), -5 - step, 1);
        }
    }

    /**
     * Clears a disc of cells whose squared distance from the centre is at most radius squared plus
     * 0.2. With radius 1 that takes the centre and its four direct neighbours (distance 1) but not
     * the diagonals (2); with radius 2 it takes (1, 1) at 2 but not (2, 1) at 5.
     */
    private static void clearOldCaveLimb(ServerLevel level, BlockPos origin, Direction facing,
                                         int centerX, int centerY, int radius) {
        for (int y = centerY - radius; y <= centerY + radius; y++) {
            for (int x = centerX - radius; x <= centerX + radius; x++) {
                if (square(x - centerX) + square(y - centerY) <= square(radius) + 0.2) {
                    clearCaveOutward(level, origin, facing, x, y);
                }
            }
        }
    }

    /**
     * Covers depths 0..7 at one face cell, which reaches past the head fronts (at most 4) and the
     * features that protrude beyond them.
     */
    private static void clearCaveOutward(ServerLevel level, BlockPos origin, Direction facing, int x, int y) {
        for (int depth = 0; depth <= 7; depth++) {
            set(level, at(origin, facing, x, y, depth), Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * Fills the grid row by row through profileIndex, storing one terrainSurfaceDepth result per
     * cell, which may be NO_SURFACE.
     */
    private static int[] captureMountainProfile(ServerLevel level, BlockPos origin, Direction facing) {
        int[] profile = new int[PROFILE_WIDTH * PROFILE_HEIGHT];
        for (int y = -PROFILE_RY; y <= PROFILE_RY; y++) {
            for (int x = -PROFILE_RX; x <= PROFILE_RX; x++) {
                profile[profileIndex(x, y)] = terrainSurfaceDepth(level, origin, facing, x, y);
            }
        }
        return profile;
    }

    /**
     * Renders the turning head in a neutral pose: yaw 0, centred gaze, mouth value 3 (two rows
     * open), and no erase of an earlier pose.
     */
    private static void sculptMountain(ServerLevel level, BlockPos origin, Direction facing, int[] profile) {
        renderTurningMountainHead(level, origin, facing, profile, 0, 0, 0, 0, 3, false);
    }

    private static void renderTurningMountainHead(
            ServerLevel level, BlockPos origin, Direction facing, int[] profile,
            int previousYaw, int requestedYaw, int gazeX, int gazeY, int mouthOpen,
            boolean erasePrevious) {
        // The requested and previous yaw both pass through Mth.m_14045_ with bounds -2 and 2. The
        // old pose is erased first, using its own yaw, so that clearing cannot remove blocks of
        // the new pose.
        int yaw = Mth.m_14045_(requestedYaw, -2, 2);
        if (erasePrevious) clearTurningMountainHead(level, origin, facing, profile, Mth.m_14045_(previousYaw, -2, 2));

        // Yaw is a small parallax shear: columns shift sideways by the yaw and their thickness
        // changes with it.
        for (int y = -7; y <= 7; y++) {
            // Each head cell is tested at its unshifted localX but written at worldX = localX +
            // yaw, so the whole silhouette slides sideways with the yaw while its depth comes from
            // turningMountainHeadFront. About one offset in 17, chosen by noise, is swapped for a
            // terrainBase variant of the face stone.
            for (int localX = -8; localX <= 8; localX++) {
                if (!insideTurningMountainHead(origin, localX, y)) continue;
                int worldX = localX + yaw;
                int front = turningMountainHeadFront(origin, localX, y, yaw);
                BlockState base = mountainFaceStone(level, origin, facing, profile, worldX, y);
                for (int offset = 1; offset <= front; offset++) {
                    BlockState state = noise(origin, worldX, y, offset + 4001) % 17 == 0
                            ? terrainBase(base, noise(origin, worldX, y, offset + 4051))
                            : base;
                    putAtProfile(level, origin, facing, profile, worldX, y, offset, state);
                }
            }
        }
        // Features are drawn after the body because they overwrite or carve into the blocks the
        // body loop just placed.
        renderTurningMountainBrowsAndCheeks(level, origin, facing, profile, yaw);
        renderTurningMountainEyes(level, origin, facing, profile, yaw, gazeX, gazeY);
        renderTurningMountainNose(level, origin, facing, profile, yaw);
        renderTurningMountainMouth(level, origin, facing, profile, yaw, mouthOpen);
    }

    /**
     * Clears offsets 1..10 over the head outline at the previous yaw, enough to cover the tallest
     * front (7) plus the extra 2 that brows and the nose ridge add.
     */
    private static void clearTurningMountainHead(ServerLevel level, BlockPos origin, Direction facing,
                                                 int[] profile, int previousYaw) {
        for (int y = -8; y <= 8; y++) {
            for (int localX = -8; localX <= 8; localX++) {
                if (!insideTurningMountainHead(origin, localX, y)) continue;
                int x = localX + previousYaw;
                for (int offset = 1; offset <= 10; offset++) {
                    clearAtProfile(level, origin, facing, profile, x, y, offset);
                }
            }
        }
    }

    /**
     * Rejects cells outside a 17 by 15 box, then applies a noisy ellipse edge between 0.94 and
     * 1.06 (noise % 13 gives 0..12 hundredths), then tapers the jaw to half-widths 6, 5 and 4 at y
     * = -4, -5 and below. For example (7, 0) has shape about 1.0599, so it is inside only when the
     * noise remainder is 12.
     */
    private static boolean insideTurningMountainHead(BlockPos origin, int x, int y) {
        if (Math.abs(x) > 8 || y < -7 || y > 7) return false;
        double shape = turningMountainHeadShape(x, y);
        double edge = 0.94 + noise(origin, x, y, 4327) % 13 / 100.0;
        if (shape > edge) return false;
        int jawWidth = y >= -3 ? 7 : y == -4 ? 6 : y == -5 ? 5 : 4;
        return Math.abs(x) <= jawWidth;
    }

    /**
     * Normalised ellipse value where 1.0 is the rim; the horizontal radius narrows from 7.3 at the
     * brow to 5.2 at the chin.
     */
    private static double turningMountainHeadShape(int x, int y) {
        double radiusX = y >= 2 ? 7.3 : y >= -2 ? 6.8 : y >= -4 ? 6.2 : 5.2;
        return square(x / radiusX) + square((y + 0.1) / 7.5);
    }

    /**
     * Depth of the head surface at a cell, bounded 1..7. The rounded part is 1 + round(4 * sqrt(1
     * - shape)), so the centre gives 5 and the rim gives 1. Perspective adds round(yaw * localX /
     * 7), so with yaw 2 the cell at localX 7 gains 2 and the one at -7 loses 2. The forehead gains
     * 1, the outer jaw loses 1, and about one interior cell in 11 is pushed by ±1 as erosion.
     */
    private static int turningMountainHeadFront(BlockPos origin, int localX, int y, int yaw) {
        double shape = Math.min(1.0, turningMountainHeadShape(localX, y));
        int rounded = 1 + (int) Math.round(4.0 * Math.sqrt(1.0 - shape));
        int perspective = (int) Math.round((double) yaw * localX / 7.0);
        int anatomy = y >= 3 && Math.abs(localX) <= 4 ? 1
                : y <= -5 && Math.abs(localX) >= 3 ? -1 : 0;
        int erosion = shape < 0.86 && noise(origin, localX, y, 4211) % 11 == 0
                ? (noise(origin, localX, y, 4219) % 2 == 0 ? -1 : 1) : 0;
        return Mth.m_14045_(rounded + perspective + anatomy + erosion, 1, 7);
    }

    private static void renderTurningMountainBrowsAndCheeks(ServerLevel level, BlockPos origin,
                                                             Direction facing, int[] profile, int yaw) {
        for (int side : new int[] { -1, 1 }) {
            // The side the head turns toward sits 2 blocks proud of the surface and the far side
            // only 1, giving the turned pose more relief.
            boolean nearSide = yaw != 0 && side == Integer.signum(yaw);
            for (int step = 0; step <= 4; step++) {
                int localX = side * (2 + step);
                int worldX = localX + yaw;
                // Brow cells run outward from |x| 2 to 6, with y = 4 for the first three steps and
                // 5 for the last two; the cheek pass below runs |x| 4 to 7 at y -1, -1, -2, -2.
                int y = 4 + step / 3;
                if (!insideTurningMountainHead(origin, localX, y)) continue;
                int front = turningMountainHeadFront(origin, localX, y, yaw) + (nearSide ? 2 : 1);
                putAtProfile(level, origin, facing, profile, worldX, y, front,
                        mountainFaceStone(level, origin, facing, profile, worldX, y));
            }
            for (int step = 0; step <= 3; step++) {
                int localX = side * (4 + step);
                int worldX = localX + yaw;
                int y = -1 - step / 2;
                if (!insideTurningMountainHead(origin, localX, y)) continue;
                int front = turningMountainHeadFront(origin, localX, y, yaw) + (nearSide ? 2 : 1);
                putAtProfile(level, origin, facing, profile, worldX, y, front,
                        mountainFaceStone(level, origin, facing, profile, worldX, y));
            }
        }
    }

    private static void renderTurningMountainEyes(ServerLevel level, BlockPos origin, Direction facing,
                                                   int[] profile, int yaw, int gazeX, int gazeY) {
        for (int side : new int[] { -1, 1 }) {
            int centerLocal = side * 3;
            int centerWorld = centerLocal + yaw;
            // The far-side socket is narrowed to radius 1 so it looks foreshortened when the head
            // is turned.
            boolean farSide = yaw != 0 && side == -Integer.signum(yaw);
            int radiusX = farSide ? 1 : 2;
            for (int y = 1; y <= 3; y++) {
                for (int dx = -radiusX; dx <= radiusX; dx++) {
                    // Sockets are centred on the shifted world column, but the front is looked up
                    // at localX = worldX - yaw, the head-local cell this world column came from.
                    double shape = square(dx / (radiusX + 0.35)) + square((y - 2) / 1.6);
                    if (shape > 1.0) continue;
                    int worldX = centerWorld + dx;
                    int localX = worldX - yaw;
                    int front = turningMountainHeadFront(origin, localX, y, yaw);
                    // The socket floor is set 2 below the front, never below offset 1, and
                    // everything from one above it to offset 8 is cleared so no body or brow
                    // blocks remain in front of it.
                    int recess = Math.max(1, front - 2);
                    clearAddedMountain(level, origin, facing, profile, worldX, y, recess + 1, 8);
                    putAtProfile(level, origin, facing, profile, worldX, y, recess,
                            darkMountainBlock(level, origin, facing, profile, worldX, y));
                }
            }

            // Gaze values pass through Mth.m_14045_ with bounds -1 and 1, so the pupil stays
            // within one cell of the socket centre (x = ±3 shifted by yaw, y = 2). It places a
            // detail block one above the socket floor and a dark block two above it.
            int eyeX = centerWorld + Mth.m_14045_(gazeX, -1, 1);
            int eyeY = 2 + Mth.m_14045_(gazeY, -1, 1);
            int localEyeX = eyeX - yaw;
            int recess = Math.max(1, turningMountainHeadFront(origin, localEyeX, eyeY, yaw) - 2);
            putAtProfile(level, origin, facing, profile, eyeX, eyeY, recess + 1,
                    mountainDetailBlock(level, origin, facing, profile, eyeX, eyeY));
            putAtProfile(level, origin, facing, profile, eyeX, eyeY, recess + 2,
                    darkMountainBlock(level, origin, facing, profile, eyeX, eyeY));
        }
    }

    private static void renderTurningMountainNose(ServerLevel level, BlockPos origin, Direction facing,
                                                   int[] profile, int yaw) {
        // The nose shifts by twice the yaw while the head shifts by yaw once, so the nose slides
        // further than the face and exaggerates the turn.
        int noseShift = yaw * 2;
        for (int y = -1; y <= 3; y++) {
            int halfWidth = y <= 0 ? 2 : 1;
            for (int dx = -halfWidth; dx <= halfWidth; dx++) {
                int worldX = noseShift + dx;
                int localX = worldX - yaw;
                int front = turningMountainHeadFront(origin, localX, y, yaw) + (dx == 0 ? 2 : 1);
                putAtProfile(level, origin, facing, profile, worldX, y, front,
                        mountainFaceStone(level, origin, facing, profile, worldX, y));
            }
        }
        // The nostril cells at y = -1, dx = ±1 are the same cells the nose loop just set at front
        // + 1; this pass overwrites them with dark blocks.
        for (int side : new int[] { -1, 1 }) {
            int x = noseShift + side;
            int localX = x - yaw;
            int front = turningMountainHeadFront(origin, localX, -1, yaw) + 1;
            putAtProfile(level, origin, facing, profile, x, -1, front,
                    darkMountainBlock(level, origin, facing, profile, x, -1));
        }
    }

    private static void renderTurningMountainMouth(ServerLevel level, BlockPos origin, Direction facing,
                                                    int[] profile, int yaw, int mouthOpen) {
        // Mouth value 4 or more opens three rows, 2 or 3 opens two, anything lower opens one. top
        // is -3 for |x| up to 4 and -2 at |x| = 5, so the corners lift by one row.
        int rows = mouthOpen >= 4 ? 3 : mouthOpen >= 2 ? 2 : 1;
        int mouthShift = yaw * 2;
        for (int localMouthX = -5; localMouthX <= 5; localMouthX++) {
            int worldX = mouthShift + localMouthX;
            int localHeadX = worldX - yaw;
            int top = -3 + Math.max(0, (Math.abs(localMouthX) - 3) / 2);
            for (int row = 0; row < rows; row++) {
                int y = top - row;
                if (!insideTurningMountainHead(origin, localHeadX, y)) continue;
                int front = turningMountainHeadFront(origin, localHeadX, y, yaw);
                int recess = Math.max(1, front - 2);
                // Each open row recesses the surface to front - 2 (at least 1), clears everything
                // above up to offset 8, and lays a dark block at the recess.
                clearAddedMountain(level, origin, facing, profile, worldX, y, recess + 1, 8);
                putAtProfile(level, origin, facing, profile, worldX, y, recess,
                        darkMountainBlock(level, origin, facing, profile, worldX, y));
            }
            // Lips are one block proud of the front directly above the top row and directly below
            // the last open row, so the lower lip moves down as more rows open.
            int upperY = top + 1;
            if (insideTurningMountainHead(origin, localHeadX, upperY)) {
                int upperFront = turningMountainHeadFront(origin, localHeadX, upperY, yaw) + 1;
                putAtProfile(level, origin, facing, profile, worldX, upperY, upperFront,
                        mountainFaceStone(level, origin, facing, profile, worldX, upperY));
            }
            int lowerY = top - rows;
            if (insideTurningMountainHead(origin, localHeadX, lowerY)) {
                int lowerFront = turningMountainHeadFront(origin, localHeadX, lowerY, yaw) + 1;
                putAtProfile(level, origin, facing, profile, worldX, lowerY, lowerFront,
                        mountainFaceStone(level, origin, facing, profile, worldX, lowerY));
            }
        }
        // Teeth only appear when at least two rows are open; they sit one block above the recess
        // in the top row, in front of the dark floor.
        if (rows >= 2) {
            int[] teeth = { -4, -1, 2, 4 };
            for (int localX : teeth) {
                int worldX = mouthShift + localX;
                int localHeadX = worldX - yaw;
                int y = -3 + Math.max(0, (Math.abs(localX) - 3) / 2);
                if (!insideTurningMountainHead(origin, localHeadX, y)) continue;
                int recess = Math.max(1, turningMountainHeadFront(origin, localHeadX, y, yaw) - 2);
                putAtProfile(level, origin, facing, profile, worldX, y, recess + 1,
                        toothMountainBlock(level, origin, facing, profile, worldX, y));
            }
        }
    }

    /**
     * Raises static features by extruding from the profile surface. Eye rims are the ring of cells
     * whose ellipse value lies in 0.60..1.35 around (±4, 2), three thick inside 1.05 and two
     * outside. Brows run at y = 5 for five steps and y = 6 at the last step, the nose stands 4 at
     * the ridge, 3 beside it and 2 at the wide base, and cheeks stand 2.
     */
    private static void buildMountainRelief(ServerLevel level, BlockPos origin, Direction facing, int[] profile) {
        for (int side : new int[] { -1, 1 }) {
            int center = side * 4;
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    double ring = square(dx / 3.0) + square(dy / 2.0);
                    if (ring < 0.60 || ring > 1.35) continue;
                    int x = center + dx;
                    int y = 2 + dy;
                    extrudeAtProfile(level, origin, facing, profile, x, y, ring < 1.05 ? 3 : 2,
                            mountainFaceStone(level, origin, facing, profile, x, y));
                }
            }
            for (int step = 0; step <= 5; step++) {
                int x = side * (2 + step);
                int y = 5 + step / 4;
                extrudeAtProfile(level, origin, facing, profile, x, y, 3,
                        mountainFaceStone(level, origin, facing, profile, x, y));
            }
        }
        for (int y = -1; y <= 4; y++) {
            int halfWidth = y <= 0 ? 2 : 1;
            for (int x = -halfWidth; x <= halfWidth; x++) {
                int projection = x == 0 ? 4 : Math.abs(x) == 1 ? 3 : 2;
                extrudeAtProfile(level, origin, facing, profile, x, y, projection,
                        mountainFaceStone(level, origin, facing, profile, x, y));
            }
        }
        // Overwrites offset 2 of the nose extrusion at (±1, -1) with dark blocks to form nostrils.
        for (int side : new int[] { -1, 1 }) {
            int x = side;
            putAtProfile(level, origin, facing, profile, x, -1, 2,
                    darkMountainBlock(level, origin, facing, profile, x, -1));
        }
        for (int side : new int[] { -1, 1 }) {
            for (int step = 0; step <= 3; step++) {
                int x = side * (4 + step);
                int y = -1 - step / 2;
                extrudeAtProfile(level, origin, facing, profile, x, y, 2,
                        mountainFaceStone(level, origin, facing, profile, x, y));
            }
        }
    }

    private static void paintMountainEyes(ServerLevel level, BlockPos origin, Direction facing, int[] profile) {
        animateMountainEyes(level, origin, facing, profile, 0, 0);
    }

    /**
     * Each eye ellipse around (±4, 2) has offsets 2..3 cleared and a dark block put at offset 1;
     * the pupil, shifted by the gaze bounded to -1..1 through Mth.m_14045_, gets a detail block at
     * offset 2 and a dark block at offset 3.
     */
    private static void animateMountainEyes(ServerLevel level, BlockPos origin, Direction facing,
                                              int[] profile, int gazeX, int gazeY) {
        for (int side : new int[] { -1, 1 }) {
            int center = side * 4;
            for (int y = 1; y <= 3; y++) {
                for (int x = center - 2; x <= center + 2; x++) {
                    double eyeShape = square((x - center) / 2.4) + square((y - 2) / 1.7);
                    if (eyeShape > 1.0) continue;
                    clearAddedMountain(level, origin, facing, profile, x, y, 2, 3);
                    putAtProfile(level, origin, facing, profile, x, y, 1,
                            darkMountainBlock(level, origin, facing, profile, x, y));
                }
            }
            int pupilX = center + Mth.m_14045_(gazeX, -1, 1);
            int pupilY = 2 + Mth.m_14045_(gazeY, -1, 1);
            putAtProfile(level, origin, facing, profile, pupilX, pupilY, 2,
                    mountainDetailBlock(level, origin, facing, profile, pupilX, pupilY));
            putAtProfile(level, origin, facing, profile, pupilX, pupilY, 3,
                    darkMountainBlock(level, origin, facing, profile, pupilX, pupilY));
        }
    }

    private static void clearAddedMountain(ServerLevel level, BlockPos origin, Direction facing,
                                           int[] profile, int x, int y, int from, int to) {
        // The lower bound is raised to 1, so this never clears the recorded surface block or
        // anything behind it.
        for (int offset = Math.max(1, from); offset <= to; offset++) {
            clearAtProfile(level, origin, facing, profile, x, y, offset);
        }
    }

    /**
     * Each material helper hashes the same cell with a different salt, so shadow, tooth, detail
     * and face choices for one cell vary independently.
     */
    private static BlockState darkMountainBlock(ServerLevel level, BlockPos origin, Direction facing,
                                                int[] profile, int x, int y) {
        BlockState local = mountainFaceStone(level, origin, facing, profile, x, y);
        return terrainShadow(local, noise(origin, x, y, 1889));
    }

    private static BlockState toothMountainBlock(ServerLevel level, BlockPos origin, Direction facing,
                                                 int[] profile, int x, int y) {
        BlockState local = mountainFaceStone(level, origin, facing, profile, x, y);
        return terrainDetail(local, noise(origin, x, y, 2017));
    }

    private static BlockState mountainDetailBlock(ServerLevel level, BlockPos origin, Direction facing,
                                                  int[] profile, int x, int y) {
        BlockState local = naturalMountainBlock(level, origin, facing, profile, x, y);
        return terrainDetail(local, noise(origin, x, y, 2179));
    }

    private static BlockState mountainFaceStone(ServerLevel level, BlockPos origin, Direction facing,
                                                int[] profile, int x, int y) {
        BlockState local = naturalMountainBlock(level, origin, facing, profile, x, y);
        return terrainBase(local, noise(origin, x, y, 2311));
    }

    /**
     * Draws a two-block upper lip one row above mountainMouthTop across x = -7..7.
     */
    private static void paintMountainSmile(ServerLevel level, BlockPos origin, Direction facing, int[] profile) {
        for (int x = -7; x <= 7; x++) {
            int top = mountainMouthTop(x);
            extrudeAtProfile(level, origin, facing, profile, x, top + 1, 2,
                    mountainFaceStone(level, origin, facing, profile, x, top + 1));
        }
    }

    private static void animateMountainMouth(ServerLevel level, BlockPos origin, Direction facing,
                                               int[] profile, int mouthOpen) {
        // Mouth value passes through Mth.m_14045_ with bounds 1 and 6, and values 4 and up open
        // two rows instead of one.
        int open = Mth.m_14045_(mouthOpen, 1, 6);
        int rows = open >= 4 ? 2 : 1;
        for (int x = -7; x <= 7; x++) {
            int top = mountainMouthTop(x);
            // Resets the three rows top-2..top to natural stone at offset 1 and clears offsets
            // 2..3 before carving, so a smaller opening overwrites a larger one.
            for (int y = top - 2; y <= top; y++) {
                putAtProfile(level, origin, facing, profile, x, y, 1,
                        naturalMountainBlock(level, origin, facing, profile, x, y));
                clearAddedMountain(level, origin, facing, profile, x, y, 2, 3);
            }
            for (int row = 0; row < rows; row++) {
                int y = top - row;
                putAtProfile(level, origin, facing, profile, x, y, 1,
                        darkMountainBlock(level, origin, facing, profile, x, y));
            }
            // The lower lip sits at top - 2, or top - 3 when open is 4 or more. Row top - 3 is
            // cleared first so a lip left from a wider opening disappears; when the wide lip is
            // drawn again the clear comes before the put and does not erase it.
            int lowerY = top - 2 - (open >= 4 ? 1 : 0);
            clearAddedMountain(level, origin, facing, profile, x, top - 3, 2, 3);
            putAtProfile(level, origin, facing, profile, x, lowerY, 2,
                    mountainFaceStone(level, origin, facing, profile, x, lowerY));
        }
        if (rows >= 2) {
            int[] teeth = { -5, -2, 2, 5 };
            for (int x : teeth) {
                int y = mountainMouthTop(x);
                putAtProfile(level, origin, facing, profile, x, y, 2,
                        toothMountainBlock(level, origin, facing, profile, x, y));
            }
        }
    }

    /**
     * Returns -3 for |x| up to 6 and -2 at |x| = 7, since (7 - 4) / 3 = 1 while (6 - 4) / 3 = 0.
     */
    private static int mountainMouthTop(int x) {
        return -3 + Math.max(0, (Math.abs(x) - 4) / 3);
    }

    private static void putAtProfile(ServerLevel level, BlockPos origin, Direction facing,
                                     int[] profile, int x, int y, int offset, BlockState state) {
        // Offsets below 1 are ignored, so this never writes at or behind the recorded surface, and
        // cells with no surface (outside the grid or with no terrain found) are skipped.
        if (offset < 1) return;
        int surface = surface(profile, x, y);
        if (surface != NO_SURFACE) set(level, at(origin, facing, x, y, surface + offset), state);
    }

    private static void extrudeAtProfile(ServerLevel level, BlockPos origin, Direction facing,
                                         int[] profile, int x, int y, int thickness, BlockState state) {
        for (int offset = 1; offset <= thickness; offset++) {
            putAtProfile(level, origin, facing, profile, x, y, offset, state);
        }
    }

    /**
     * Looks up to 12 blocks behind the recorded surface for a block that passes m_60815_, has an
     * empty fluid state and no block entity. Failing that it uses the surface block if it passes
     * m_60815_, otherwise the default state of f_50069_, which is also returned when the cell has
     * no surface.
     */
    private static BlockState naturalMountainBlock(ServerLevel level, BlockPos origin, Direction facing,
                                                   int[] profile, int x, int y) {
        int surface = surface(profile, x, y);
        if (surface == NO_SURFACE) return Blocks.f_50069_.m_49966_();
        for (int behind = 1; behind <= 12; behind++) {
            BlockState state = level.m_8055_(at(origin, facing, x, y, surface - behind));
            if (state.m_60815_() && state.m_60819_().m_76178_() && !state.m_155947_()) return state;
        }
        BlockState surfaceState = level.m_8055_(at(origin, facing, x, y, surface));
        return surfaceState.m_60815_() ? surfaceState : Blocks.f_50069_.m_49966_();
    }

    private static BlockState originalMountainMaterial(ServerLevel level, BlockPos origin, Direction facing,
            int[] profile, int x, int y, int originalSurface) {
        // Searches up to 16 blocks behind the original surface, also skipping blocks that report
        // m_60795_, and varies the first match through terrainBase. When nothing qualifies it
        // picks between two fallbacks by comparing the absolute height origin Y + y against
        // level.m_5736_().
        for (int behind = 1; behind <= 16; behind++) {
            BlockPos samplePos = at(origin, facing, x, y, originalSurface - behind);
            BlockState sample = level.m_8055_(samplePos);
            if (sample.m_60795_() || !sample.m_60815_() || !sample.m_60819_().m_76178_() || sample.m_155947_()) {
                continue;
            }
            return terrainBase(sample, noise(origin, x, y, 4493));
        }
        return origin.m_123342_() + y < level.m_5736_() ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    private static void clearAtProfile(ServerLevel level, BlockPos origin, Direction facing,
                                       int[] profile, int x, int y, int offset) {
        putAtProfile(level, origin, facing, profile, x, y, offset, Blocks.f_50016_.m_49966_());
    }

    /**
     * Scans 35 depths from 10 down to -24 and returns the first one, so the one furthest along the
     * facing, whose block does not report m_60795_, passes m_60815_, has an empty fluid state,
     * holds no block entity and has m_60800_ of at least 0.
     */
    private static int terrainSurfaceDepth(ServerLevel level, BlockPos origin, Direction facing, int x, int y) {
        for (int depth = 10; depth >= -24; depth--) {
            BlockPos pos = at(origin, facing, x, y, depth);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_() && state.m_60815_() && state.m_60819_().m_76178_() && !state.m_155947_()
                    && state.m_60800_(level, pos) >= 0.0F) return depth;
        }
        return NO_SURFACE;
    }

    private static boolean validProfile(int[] profile) {
        // Both null and any array not exactly 2205 long count as invalid, which is how the empty
        // array from prepare turns every lookup into NO_SURFACE.
        return profile != null && profile.length == PROFILE_WIDTH * PROFILE_HEIGHT;
    }

    private static int surface(int[] profile, int x, int y) {
        if (!validProfile(profile) || Math.abs(x) > PROFILE_RX || Math.abs(y) > PROFILE_RY) return NO_SURFACE;
        return profile[profileIndex(x, y)];
    }

    static int surfaceDepth(int[] profile, int x, int y) {
        return surface(profile, x, y);
    }

    static int findSurfaceDepth(ServerLevel level, BlockPos origin, Direction facing, int x, int y) {
        return terrainSurfaceDepth(level, origin, facing, x, y);
    }

    /**
     * Row-major index: (-22, -24) maps to 0, (22, 24) to 48 * 45 + 44 = 2204, and (0, 0) to 24 *
     * 45 + 22 = 1102, the middle cell.
     */
    private static int profileIndex(int x, int y) {
        return (y + PROFILE_RY) * PROFILE_WIDTH + x + PROFILE_RX;
    }

    /**
     * Unlike the mountain helpers, every depth here counts from the origin plane, not a captured
     * surface. The solid head is laid down first, relief is added on top, and the eyes and mouth
     * come last because they refill and carve cells the earlier passes filled.
     */
    private static void sculptCave(ServerLevel level, BlockPos origin, Direction facing) {
        // Fill the head volume.
        for (int y = -7; y <= 7; y++) for (int x = -8; x <= 8; x++) if (insideCaveHead(x, y)) {
            fillCaveFaceCell(level, origin, facing, x, y);
        }

        // Brow ridge and nose.
        for (int side : new int[] { -1, 1 }) {
            for (int step = 0; step <= 4; step++) {
                int x = side * (2 + step);
                int y = 4 + step / 3;
                if (insideCaveHead(x, y)) set(level, at(origin, facing, x, y, caveHeadFront(x, y) + 1),
                        caveFaceStone(level, origin, facing, x, y));
            }
        }
        for (int y = -1; y <= 3; y++) {
            int halfWidth = y <= 0 ? 2 : 1;
            for (int x = -halfWidth; x <= halfWidth; x++) {
                if (!insideCaveHead(x, y)) continue;
                int front = caveHeadFront(x, y) + (x == 0 ? 2 : 1);
                set(level, at(origin, facing, x, y, front), caveFaceStone(level, origin, facing, x, y));
            }
        }
        // Dark nostrils go one block in front of the head front at (±1, -1), replacing the nose
        // blocks placed there by the loop above.
        for (int side : new int[] { -1, 1 }) {
            set(level, at(origin, facing, side, -1, caveHeadFront(side, -1) + 1),
                    caveShadowBlock(level, origin, facing, side, -1));
        }

        // Cheeks and jaw.
        for (int side : new int[] { -1, 1 }) {
            for (int step = 0; step <= 3; step++) {
                int x = side * (4 + step);
                int y = -1 - step / 2;
                if (insideCaveHead(x, y)) set(level, at(origin, facing, x, y, caveHeadFront(x, y) + 1),
                        caveFaceStone(level, origin, facing, x, y));
            }
        }
        // The chin ridge sits at y = -6 for |x| up to 2 and y = -5 at |x| = 3.
        for (int x = -3; x <= 3; x++) {
            int y = -6 + Math.abs(x) / 3;
            if (!insideCaveHead(x, y)) continue;
            set(level, at(origin, facing, x, y, caveHeadFront(x, y) + 1),
                    caveFaceStone(level, origin, facing, x, y));
        }
        carveCaveEyes(level, origin, facing, 0, 0);
        animateCaveMouth(level, origin, facing, 2);
    }

    /**
     * Besides the ellipse test, rows below y = -4 narrow the jaw to half-widths 6, 5 and 4 at y =
     * -5, -6 and -7.
     */
    private static boolean insideCaveHead(int x, int y) {
        if (Math.abs(x) > 8 || y < -7 || y > 7 || caveHeadShape(x, y) > 1.0) return false;
        return y >= -4 || Math.abs(x) <= 7 - Math.max(0, -y - 4);
    }

    private static double caveHeadShape(int x, int y) {
        return square(x / 8.2) + square((y + 0.2) / 7.5);
    }

    /**
     * Front depth ranges from 1 at the rim to 4 at the centre, where the shape value is near 0 and
     * 1 + round(3 * 1) = 4.
     */
    private static int caveHeadFront(int x, int y) {
        double shape = Math.min(1.0, caveHeadShape(x, y));
        return 1 + (int) Math.round(3.0 * Math.sqrt(1.0 - shape));
    }

    /**
     * Fills depths 0..front at one cell. caveVariation always passes salt 0, which is variant 0 in
     * terrainBase, so the roughly one in 13 noise-picked depths always get the alternate block for
     * materials terrainBase recognises.
     */
    private static void fillCaveFaceCell(ServerLevel level, BlockPos origin, Direction facing, int x, int y) {
        if (!insideCaveHead(x, y)) return;
        int front = caveHeadFront(x, y);
        BlockState local = caveFaceStone(level, origin, facing, x, y);
        for (int depth = 0; depth <= front; depth++) {
            BlockState state = noise(origin, x, y, depth + 1201) % 13 == 0 ? caveVariation(local) : local;
            set(level, at(origin, facing, x, y, depth), state);
        }
    }

    private static BlockState naturalCaveBlock(ServerLevel level, BlockPos origin, Direction facing, int x, int y) {
        // Samples depths -2 to -6 behind the origin plane; if none qualifies, the fallback depends
        // on whether the absolute height origin Y + y is below 0.
        for (int depth = -2; depth >= -6; depth--) {
            BlockState state = level.m_8055_(at(origin, facing, x, y, depth));
            if (state.m_60815_() && state.m_60819_().m_76178_() && !state.m_155947_()) return state;
        }
        return origin.m_123342_() + y < 0 ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    private static BlockState caveFaceStone(ServerLevel level, BlockPos origin, Direction facing, int x, int y) {
        BlockState local = naturalCaveBlock(level, origin, facing, x, y);
        return terrainBase(local, noise(origin, x, y, 3203));
    }

    private static BlockState caveVariation(BlockState local) {
        return terrainBase(local, 0);
    }

    private static BlockState caveShadowBlock(ServerLevel level, BlockPos origin, Direction facing, int x, int y) {
        return terrainShadow(naturalCaveBlock(level, origin, facing, x, y), noise(origin, x, y, 3301));
    }

    private static BlockState caveDetailBlock(ServerLevel level, BlockPos origin, Direction facing, int x, int y) {
        return terrainDetail(naturalCaveBlock(level, origin, facing, x, y), noise(origin, x, y, 3373));
    }

    /**
     * Each socket cell is refilled before carving so a previous gaze leaves nothing behind. Here
     * the recess can reach depth 0, since the bound is max(0, front - 2); the socket floor gets a
     * shadow block and depths above it up to 7 are cleared. The pupil, shifted by the gaze bounded
     * to -1..1, places detail one above the floor and shadow two above.
     */
    private static void carveCaveEyes(ServerLevel level, BlockPos origin, Direction facing, int gazeX, int gazeY) {
        for (int side : new int[] { -1, 1 }) {
            int center = side * 3;
            for (int y = 1; y <= 3; y++) {
                for (int x = center - 2; x <= center + 2; x++) {
                    double shape = square((x - center) / 2.4) + square((y - 2) / 1.7);
                    if (shape > 1.0 || !insideCaveHead(x, y)) continue;
                    fillCaveFaceCell(level, origin, facing, x, y);
                    int front = caveHeadFront(x, y);
                    int recess = Math.max(0, front - 2);
                    for (int depth = recess + 1; depth <= 7; depth++) {
                        set(level, at(origin, facing, x, y, depth), Blocks.f_50016_.m_49966_());
                    }
                    set(level, at(origin, facing, x, y, recess), caveShadowBlock(level, origin, facing, x, y));
                }
            }
            int eyeX = center + Mth.m_14045_(gazeX, -1, 1);
            int eyeY = 2 + Mth.m_14045_(gazeY, -1, 1);
            int recess = Math.max(0, caveHeadFront(eyeX, eyeY) - 2);
            set(level, at(origin, facing, eyeX, eyeY, recess + 1), caveDetailBlock(level, origin, facing, eyeX, eyeY));
            set(level, at(origin, facing, eyeX, eyeY, recess + 2), caveShadowBlock(level, origin, facing, eyeX, eyeY));
        }
    }

    private static void animateCaveMouth(ServerLevel level, BlockPos origin, Direction facing, int mouthOpen) {
        // Mouth value passes through Mth.m_14045_ with bounds 1 and 4; sculptCave passes 2, which
        // opens two rows and adds teeth.
        int open = Mth.m_14045_(mouthOpen, 1, 4);

        // Reset the mouth area, then carve the opening and add the upper and lower lips.
        for (int y = -6; y <= -2; y++) {
            for (int x = -6; x <= 6; x++) {
                if (!insideCaveHead(x, y)) continue;
                fillCaveFaceCell(level, origin, facing, x, y);
                int front = caveHeadFront(x, y);
                for (int depth = front + 1; depth <= 7; depth++) {
                    set(level, at(origin, facing, x, y, depth), Blocks.f_50016_.m_49966_());
                }
            }
        }

        // Value 3 or more opens three rows, 2 opens two, 1 opens one. Each row is recessed to
        // front - 2, with shadow at the recess and air above it up to depth 7.
        int rows = open >= 3 ? 3 : open == 2 ? 2 : 1;
        for (int x = -5; x <= 5; x++) {
            int top = -3 + Math.max(0, (Math.abs(x) - 3) / 2);
            for (int row = 0; row < rows; row++) {
                int y = top - row;
                int front = caveHeadFront(x, y);
                int recess = Math.max(0, front - 2);
                for (int depth = recess + 1; depth <= 7; depth++) {
                    set(level, at(origin, facing, x, y, depth), Blocks.f_50016_.m_49966_());
                }
                set(level, at(origin, facing, x, y, recess), caveShadowBlock(level, origin, facing, x, y));
            }
            // Lips go one block in front of the head directly above the top row and below the last
            // open row, mirroring the turning mountain mouth but at fixed depths.
            int upperY = top + 1;
            set(level, at(origin, facing, x, upperY, caveHeadFront(x, upperY) + 1),
                    caveFaceStone(level, origin, facing, x, upperY));
            int lowerY = top - rows;
            set(level, at(origin, facing, x, lowerY, caveHeadFront(x, lowerY) + 1),
                    caveFaceStone(level, origin, facing, x, lowerY));
        }
        if (rows >= 2) {
            int[] teeth = { -4, -1, 2, 4 };
            for (int x : teeth) {
                int y = -3 + Math.max(0, (Math.abs(x) - 3) / 2);
                int recess = Math.max(0, caveHeadFront(x, y) - 2);
                set(level, at(origin, facing, x, y, recess + 1), caveDetailBlock(level, origin, facing, x, y));
            }
        }
    }

    /** Base block matching the local material, with occasional variation. */
    private static BlockState terrainBase(BlockState local, int salt) {
        // floorMod keeps the variant in 0..12 even for a negative salt, so a swap happens for one
        // value in 13; branches with two alternates also use variant 1. Checks run in order and
        // the first match wins, and a block no branch recognises comes back unchanged.
        int variant = Math.floorMod(salt, 13);
        if (local.m_60713_(Blocks.f_49993_)) {
            return variant == 0 ? Blocks.f_50394_.m_49966_() : local;
        }
        if (local.m_204336_(BlockTags.f_13029_)) {
            return variant == 0 ? Blocks.f_50062_.m_49966_() : local;
        }
        if (local.m_204336_(BlockTags.f_144274_)) {
            return switch (variant) { case 0 -> Blocks.f_50546_.m_49966_(); case 1 -> Blocks.f_152549_.m_49966_(); default -> local; };
        }
        if (isDeepRock(local)) {
            return variant == 0 ? Blocks.f_152551_.m_49966_() : local;
        }
        if (local.m_204336_(BlockTags.f_13061_)) {
            return switch (variant) { case 0 -> Blocks.f_50334_.m_49966_(); case 1 -> Blocks.f_50652_.m_49966_(); default -> local; };
        }
        if (!local.m_60713_(Blocks.f_50127_) && !local.m_60713_(Blocks.f_152499_)) {
            return local;
        }
        return variant == 0 ? Blocks.f_50354_.m_49966_() : local;
    }

    /** Darker block matching the local material. */
    private static BlockState terrainShadow(BlockState local, int salt) {
        // Uses four variants; some branches always replace the block whatever the variant, while
        // others pick between two darker alternates.
        int variant = Math.floorMod(salt, 4);
        if (local.m_60713_(Blocks.f_49993_)) return Blocks.f_50394_.m_49966_();
        if (local.m_204336_(BlockTags.f_13029_)) return Blocks.f_50064_.m_49966_();
        if (local.m_204336_(BlockTags.f_144274_)) return variant == 0 ? Blocks.f_152549_.m_49966_() : Blocks.f_220864_.m_49966_();
        if (isDeepRock(local)) return variant == 0 ? Blocks.f_152551_.m_49966_() : Blocks.f_152550_.m_49966_();
        if (local.m_204336_(BlockTags.f_13061_)) return variant == 0 ? Blocks.f_50334_.m_49966_() : Blocks.f_152496_.m_49966_();
        if (!local.m_60713_(Blocks.f_50127_) && !local.m_60713_(Blocks.f_152499_) && !local.m_60713_(Blocks.f_50354_)) {
            return local;
        }
        return variant == 0 ? Blocks.f_50354_.m_49966_() : Blocks.f_50568_.m_49966_();
    }

    /** Detail block for pupils and teeth matching the local material. */
    private static BlockState terrainDetail(BlockState local, int salt) {
        // Like terrainShadow, picks among four variants, always replacing some materials and
        // returning unrecognised blocks unchanged.
        int variant = Math.floorMod(salt, 4);
        if (local.m_60713_(Blocks.f_49993_)) return Blocks.f_50396_.m_49966_();
        if (local.m_204336_(BlockTags.f_13029_)) return Blocks.f_50471_.m_49966_();
        if (local.m_204336_(BlockTags.f_144274_)) return variant == 0 ? Blocks.f_50546_.m_49966_() : local;
        if (isDeepRock(local)) return variant == 0 ? Blocks.f_152496_.m_49966_() : Blocks.f_152551_.m_49966_();
        if (local.m_204336_(BlockTags.f_13061_)) return variant == 0 ? Blocks.f_50228_.m_49966_() : Blocks.f_50652_.m_49966_();
        if (!local.m_60713_(Blocks.f_50127_) && !local.m_60713_(Blocks.f_152499_) && !local.m_60713_(Blocks.f_50354_)) {
            return local;
        }
        return Blocks.f_50127_.m_49966_();
    }

    /**
     * Groups four block types that share one variant treatment in each of the three material
     * functions.
     */
    private static boolean isDeepRock(BlockState state) {
        return state.m_60713_(Blocks.f_152550_) || state.m_60713_(Blocks.f_152551_) || state.m_60713_(Blocks.f_152496_)
                || state.m_60713_(Blocks.f_152537_);
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Skips positions where m_46739_ is false, blocks holding a block entity and blocks with a
        // negative m_60800_ value, so none of these are ever overwritten.
        if (!level.m_46739_(pos)) return;
        BlockState old = level.m_8055_(pos);
        if (old.m_155947_() || old.m_60800_(level, pos) < 0.0F) return;
        level.m_7731_(pos, state, FLAGS);
    }

    private static int noise(BlockPos origin, int x, int y, int salt) {
        // Mixes the origin's packed long with x, y and salt (the int operands widen to long before
        // multiplying), then applies shift-xor and multiply steps. Masking to 31 bits makes the
        // result non-negative, so every noise % n test in this class yields 0..n-1.
        long value = origin.m_121878_() ^ x * 341873128712L ^ y * 132897987541L ^ salt * 42317861L;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return (int) (value & 0x7fffffffL);
    }

    private static double square(double value) {
        return value * value;
    }
}
