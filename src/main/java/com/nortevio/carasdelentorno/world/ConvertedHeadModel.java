/*
 * Loads a head model from a bundled NBT structure and embeds it in a server level at an origin and
 * horizontal facing. For caves the head is buried at a fixed depth; for other face types it is
 * pushed behind the sampled terrain surface. prepareEmbedded yields a base depth, and
 * placeFormationBatch then writes the blocks in slices, returning the next start index.
 * rotateFormation clears the cells left by the old yaw and writes the rotated cells, and
 * affectedPositions predicts every cell these steps can touch. All positions go through target or
 * FaceGeometry.at in model-local x, y and depth, and the two loaded models are cached in static
 * fields.
 */
package com.nortevio.carasdelentorno.world;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * After construction, every field of an instance stays fixed, and nothing in the class hands its
 * maps out to callers.
 */
final class ConvertedHeadModel {

    /** Degrees per yaw step; yaw steps are clamped to +/- MAX_YAW_STEP. */
    static final double YAW_STEP_DEGREES = 5.0;
    /**
     * 36 steps of 5 degrees allow up to 180 degrees either way, so -36 and 36 give the same
     * quarter-turn state rotation.
     */
    static final int MAX_YAW_STEP = 36;

    /**
     * Passed as the flags argument to every block write in this class, so all writes share one
     * update behaviour.
     */
    private static final int FLAGS = 18;
    /**
     * For caves the model's z = 0 layer lands at this depth, because baseDepth is 4 - (anchorZ +
     * 1) and target adds anchorZ - z + 1.
     */
    private static final int CAVE_FRONT_DEPTH = 4;
    /**
     * Filled lazily by forVariant, one model per variant parity; these fields stay null until a
     * load succeeds.
     */
    private static ConvertedHeadModel scaryHead;
    private static ConvertedHeadModel scaryHead2;

    /**
     * A model-space cell read from the NBT file; load keeps every coordinate inside 0..254.
     */
    private record ModelBlock(int x, int y, int z, BlockState state) {}

    /**
     * Fractional model coordinates: x and y are a bounding-box center plus a fixed offset, and z
     * is the socket's smallest z.
     */
    private record EyeSocket(double x, double y, double z) {}

    private final int width;
    private final int height;
    private final int anchorX;
    private final int anchorY;
    private final int anchorZ;
    private final List<ModelBlock> blocks;
    /**
     * Keyed by key(x, y, z); serves both as an occupancy test and as the model state lookup for
     * any cell.
     */
    private final Map<Integer, BlockState> statesByPosition;

    /** Smallest model z for every model x/y column. */
    private final Map<Integer, Integer> frontByColumn;
    /**
     * Zero to two entries, left half first, computed once from the blocks.
     */
    private final List<EyeSocket> eyeSockets;

    private ConvertedHeadModel(int width, int height, int anchorX, int anchorY, int anchorZ,
                               List<ModelBlock> blocks) {
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;

        // Placement order: descending z, then ascending y, then ascending x.
        List<ModelBlock> ordered = new ArrayList<>(blocks);
        ordered.sort(Comparator
                .comparingInt((ModelBlock b) -> -b.z)
                .thenComparingInt(b -> b.y)
                .thenComparingInt(b -> b.x));
        // placeFormationBatch indexes into this list, so the order decides which cells each batch
        // writes. Since target maps z to depth baseDepth + anchorZ - z + 1, descending z means
        // ascending depth.
        this.blocks = List.copyOf(ordered);
        this.statesByPosition = new HashMap<>();
        this.frontByColumn = new HashMap<>();
        // Uses the unsorted input, because neither map depends on order. merge with Math::min
        // keeps the smallest z, so z values 5 and 3 in one column store 3.
        for (ModelBlock block : blocks) {
            statesByPosition.put(key(block.x, block.y, block.z), block.state);
            frontByColumn.merge(columnKey(block.x, block.y), block.z, Math::min);
        }
        this.eyeSockets = findEyeSockets(blocks);
    }

    /**
     * Even variants, including zero and negative even values, get scaryhead.nbt; odd ones get
     * scaryhead2.nbt, and -3 & 1 is 1, so -3 counts as odd. Loading is not synchronized. A failed
     * load throws IllegalStateException and leaves the field null, so a later call tries again.
     */
    static ConvertedHeadModel forVariant(int variant) {
        if ((variant & 1) == 0) {
            if (scaryHead == null) scaryHead = load("scaryhead.nbt");
            return scaryHead;
        }
        if (scaryHead2 == null) scaryHead2 = load("scaryhead2.nbt");
        return scaryHead2;
    }

    /** Returns the base depth for the head, or MIN_VALUE if it cannot be placed. */
    int prepareEmbedded(ServerLevel level, BlockPos origin, Direction facing,
                        int[] surfaceProfile, FaceType type) {
        int baseDepth;
        // Caves ignore the terrain profile entirely, so the depth depends only on anchorZ.
        if (type == FaceType.CAVE) {
            baseDepth = CAVE_FRONT_DEPTH - (anchorZ + 1);
        } else {
            int surface = Integer.MIN_VALUE;
            // Takes the largest sampled depth across all model columns, shifted so the anchor
            // column is local 0/0. Columns that return MIN_VALUE are ignored.
            for (int modelY = 0; modelY < height; modelY++) {
                for (int modelX = 0; modelX < width; modelX++) {
                    int sampled = FaceGeometry.surfaceDepth(
                            surfaceProfile, modelX - anchorX, modelY - anchorY);
                    if (sampled != Integer.MIN_VALUE) {
                        surface = Math.max(surface, sampled);
                    }
                }
            }
            if (surface == Integer.MIN_VALUE) {
                // Falls back to a live probe at the anchor column only when no profile column had
                // a sample; if that also fails, placement is refused.
                surface = FaceGeometry.findSurfaceDepth(level, origin, facing, 0, 0);
                if (surface == Integer.MIN_VALUE) return Integer.MIN_VALUE;
            }
            // Puts the model's z = 0 layer ten cells past the surface. With surface 3 and anchorZ
            // 10, baseDepth is 2, and z = 0 maps to 2 + 10 - 0 + 1 = 13.
            baseDepth = surface + 10 - (anchorZ + 1);
        }

        // Every target cell must be loaded, without a block entity and breakable.
        for (ModelBlock modelBlock : blocks) {
            // This loop only reads the world, and the first failing cell aborts, so a refusal
            // changes nothing. Only yaw-0 cells are checked here, not rotated cells or the cave
            // chamber.
            BlockPos target = target(origin, facing, baseDepth,
                    modelBlock.x, modelBlock.y, modelBlock.z);
            if (!level.m_46739_(target) || !level.m_46805_(target)) {
                return Integer.MIN_VALUE;
            }
            BlockState old = level.m_8055_(target);
            if (old.m_155947_() || old.m_60800_(level, target) < 0.0f) {
                return Integer.MIN_VALUE;
            }
        }
        return baseDepth;
    }

    /**
     * Upper bound for placeFormationBatch's start index; placement is complete once that method
     * returns this value.
     */
    int blockCount() { return blocks.size(); }

    /** Cells touched by any yaw, plus the chamber and exterior shell for caves. */
    Set<BlockPos> affectedPositions(ServerLevel level, BlockPos origin, Direction facing, int baseDepth,
                                    FaceType type) {
        Set<BlockPos> affected = new HashSet<>();
        // Unions all 73 yaw steps from -36 to 36, so the set covers every cell that
        // rotateFormation can write after clamping.
        for (int yaw = -MAX_YAW_STEP; yaw <= MAX_YAW_STEP; yaw++) {
            affected.addAll(rotatedPlacements(origin, facing, baseDepth, yaw).keySet());
        }
        if (type == FaceType.CAVE) {
            // Same box and shape test as clearNaturalCaveChamber, with raw depths that are not
            // offset by baseDepth.
            int chamberBack = CAVE_FRONT_DEPTH - anchorZ + 1;
            int chamberFront = 26;
            int radiusX = width / 2 + 10;
            int radiusY = height / 2 + 8;
            for (int depth = chamberBack; depth <= chamberFront; depth++) {
                for (int y = -radiusY; y <= radiusY; y++) {
                    for (int x = -radiusX; x <= radiusX; x++) {
                        double headChamber = ellipse3D(x, y, depth, 0, 0, -3, 14, 25, 20);
                        double viewingChamber = ellipse3D(x, y, depth, 2, -2, 13, 18, 23, 16);
                        double sidePocket = ellipse3D(x, y, depth, -7, 5, 7, 11, 15, 13);
                        double organicNoise = Math.sin(x * 0.37 + y * 0.19 + depth * 0.31) * 0.11
                                + Math.cos(x * 0.17 - y * 0.29 + depth * 0.23) * 0.09
                                + Math.sin(x * 0.61 - y * 0.13 - depth * 0.41) * 0.055;
                        if (Math.min(headChamber, Math.min(viewingChamber, sidePocket)) <= 1.0 + organicNoise) {
                            affected.add(FaceGeometry.at(origin, facing, x, y, depth));
                        }
                    }
                }
            }
            // Axis-aligned offsets at distance one and two; the shell is the empty cells reachable
            // by these steps from any model block.
            int[][] neighbors = {
                {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
                {2, 0, 0}, {-2, 0, 0}, {0, 2, 0}, {0, -2, 0}, {0, 0, 2}, {0, 0, -2}
            };
            for (ModelBlock block : blocks) {
                for (int[] neighbor : neighbors) {
                    int x = block.x + neighbor[0], y = block.y + neighbor[1], z = block.z + neighbor[2];
                    // Mirrors clearTightExteriorShell: only unoccupied model cells at z <=
                    // anchorZ, that is, at depth baseDepth + 1 or more.
                    if (z <= anchorZ && !statesByPosition.containsKey(key(x, y, z))) {
                        affected.add(target(origin, facing, baseDepth, x, y, z));
                    }
                }
            }
        }
        // Drops cells that fail the level's two loading checks, the same ones prepareEmbedded
        // applies.
        affected.removeIf(position -> !level.m_46739_(position) || !level.m_46805_(position));
        return affected;
    }

    /** Removes an approximate rotated/unrotated envelope in a single cheap pass. */
    void removeFormationApproximate(ServerLevel level, BlockPos origin, Direction facing, int baseDepth,
                                    FaceType type, int[] surfaceProfile, int currentYaw) {
        // Covers both the current yaw and yaw 0, so a head left at either orientation is removed
        // in one pass without a per-yaw check.
        Set<BlockPos> positions = new HashSet<>(
                rotatedPlacements(origin, facing, baseDepth, currentYaw).keySet());
        positions.addAll(rotatedPlacements(origin, facing, baseDepth, 0).keySet());
        Direction right = facing.m_122427_();
        for (BlockPos position : positions) {
            // The face core cell is never overwritten here.
            if (level.m_7702_(position) instanceof FaceCoreBlockEntity) continue;
            int deltaX = position.m_123341_() - origin.m_123341_();
            int deltaZ = position.m_123343_() - origin.m_123343_();
            // Projects the world offset onto the right and facing steps to recover local x and
            // depth. If right stepped (1, 0) and facing (0, -1), an offset of (3, -5) would give x
            // 3 and depth 5.
            int localX = deltaX * right.m_122429_() + deltaZ * right.m_122431_();
            int localDepth = deltaX * facing.m_122429_() + deltaZ * facing.m_122431_();
            BlockState repair = rotationRepairState(level, origin, facing, surfaceProfile, type,
                    localX, position.m_123342_() - origin.m_123342_(), localDepth);
            level.m_7731_(position, repair, FLAGS);
        }
    }

    int placeFormationBatch(ServerLevel level, BlockPos origin, Direction facing, int baseDepth,
                            int start, int amount, FaceType type, int[] surfaceProfile) {
        // Carving runs only on the first batch and before any model block is written, so clearing
        // the chamber and shell cannot erase head blocks placed by this or later batches.
        if (start == 0 && type == FaceType.CAVE) {
            clearNaturalCaveChamber(level, origin, facing);
            clearTightExteriorShell(level, origin, facing, baseDepth);
        }
        Rotation rotation = rotationFromNorth(facing);
        // end is capped at blockCount(). A negative start is raised to 0 for the loop, but it
        // skips the cave carving because start is not exactly 0.
        int end = Math.min(blocks.size(), start + amount);
        for (int index = Math.max(0, start); index < end; index++) {
            ModelBlock modelBlock = blocks.get(index);
            BlockPos target = target(origin, facing, baseDepth, modelBlock.x, modelBlock.y, modelBlock.z);
            BlockState old = level.m_8055_(target);
            // Cells that fail prepareEmbedded's checks are skipped silently instead of aborting
            // the batch.
            if (!old.m_155947_() && old.m_60800_(level, target) >= 0.0f) {
                // Mountains copy nearby terrain for ordinary blocks; the other types use the model
                // state turned by the facing rotation. No yaw rotation is applied here.
                BlockState placed = type == FaceType.MOUNTAIN
                        ? mountainSurfaceState(level, origin, facing, surfaceProfile,
                        modelBlock, modelBlock.x - anchorX)
                        : modelBlock.state.m_60717_(rotation);
                level.m_7731_(target, placed, FLAGS);
            }
        }
        // Callers pass this back as the next start; once it equals blockCount(), every block has
        // been attempted.
        return end;
    }

    private BlockState mountainSurfaceState(ServerLevel level, BlockPos origin, Direction facing,
                                            int[] surfaceProfile, ModelBlock block, int sampleX) {
        // Feature blocks keep their own model state instead of the sampled terrain.
        if (preserveMountainFeature(block)) {
            return block.state.m_60717_(rotationFromNorth(facing));
        }
        // The terrain column is the one the block lands in: the yaw-0 x from placeFormationBatch,
        // or the rotated cell x from rotateFormation.
        int localX = sampleX;
        int localY = block.y - anchorY;
        int surface = FaceGeometry.surfaceDepth(surfaceProfile, localX, localY);
        if (surface == Integer.MIN_VALUE) {
            return block.state.m_60717_(rotationFromNorth(facing));
        }
        // Scans the surface cell and up to 12 cells toward smaller depth, returning the first
        // state that passes all four checks unrotated. If none passes, the model state is used.
        for (int behind = 0; behind <= 12; behind++) {
            BlockPos samplePos = FaceGeometry.at(origin, facing, localX, localY, surface - behind);
            BlockState sample = level.m_8055_(samplePos);
            if (!sample.m_60795_() && sample.m_60815_() && sample.m_60819_().m_76178_()
                    && !sample.m_155947_()) {
                return sample;
            }
        }
        return block.state.m_60717_(rotationFromNorth(facing));
    }

    /**
     * Clears cells vacated by the old yaw, then places the blocks for the new yaw.
     * Returns false without changes if any target cell is blocked.
     */
    boolean rotateFormation(ServerLevel level, BlockPos origin, Direction facing, int baseDepth,
                            FaceType type, int[] surfaceProfile, int previousYaw, int requestedYaw) {
        // Both yaws are clamped first, so requests of 40 and 36 count as the same orientation.
        int oldYaw = Math.max(-MAX_YAW_STEP, Math.min(MAX_YAW_STEP, previousYaw));
        int newYaw = Math.max(-MAX_YAW_STEP, Math.min(MAX_YAW_STEP, requestedYaw));
        // Reports success with no world change when the clamped yaws match.
        if (oldYaw == newYaw) return true;

        Map<BlockPos, RotatedPlacement> newPlacements = rotatedPlacements(origin, facing, baseDepth, newYaw);
        // Abort on unloaded, unbreakable or foreign block-entity cells; the face core is skipped.
        for (BlockPos position : new ArrayList<>(newPlacements.keySet())) {
            if (!level.m_46739_(position) || !level.m_46805_(position)) return false;
            BlockState current = level.m_8055_(position);
            if (current.m_155947_()) {
                // The face core cell is dropped from the new placements, so it is neither
                // overwritten nor treated as blocking.
                if (level.m_7702_(position) instanceof FaceCoreBlockEntity) {
                    newPlacements.remove(position);
                } else {
                    // At this point no block has been written, which is what makes the false
                    // result side-effect free.
                    return false;
                }
            } else if (current.m_60800_(level, position) < 0.0f) {
                return false;
            }
        }

        // A live view of the keys after the removals above; cells kept for the new yaw are not
        // cleared below.
        Set<BlockPos> newPositions = newPlacements.keySet();
        Set<Long> cleared = new HashSet<>();
        Set<BlockPos> oldPositions = new HashSet<>(rotatedPlacements(origin, facing, baseDepth, oldYaw).keySet());
        // Also include each model block's directly rotated cell at the old yaw.
        for (ModelBlock block : blocks) {
            RotatedCell legacyCell = rotatedCell(block, oldYaw);
            oldPositions.add(FaceGeometry.at(origin, facing, legacyCell.x, block.y - anchorY,
                    baseDepth + legacyCell.depth));
        }
        // Clearing happens before placing, so a cell shared by the old and new layouts is never
        // cleared after being written.
        for (BlockPos oldPosition : oldPositions) {
            if (newPositions.contains(oldPosition)) continue;
            // cleared dedups by the packed position, and the face core is left in place.
            if (!cleared.add(oldPosition.m_121878_())
                    || level.m_7702_(oldPosition) instanceof FaceCoreBlockEntity) continue;
            int deltaX = oldPosition.m_123341_() - origin.m_123341_();
            int deltaZ = oldPosition.m_123343_() - origin.m_123343_();
            Direction right = facing.m_122427_();
            int localX = deltaX * right.m_122429_() + deltaZ * right.m_122431_();
            int localDepth = deltaX * facing.m_122429_() + deltaZ * facing.m_122431_();
            BlockState repair = rotationRepairState(level, origin, facing, surfaceProfile, type,
                    localX, oldPosition.m_123342_() - origin.m_123342_(), localDepth);
            level.m_7731_(oldPosition, repair, FLAGS);
        }

        // New states get two turns: first the facing rotation (or copied terrain for mountains),
        // then the yaw rounded to quarter turns by rotationForYaw.
        Rotation facingRotation = rotationFromNorth(facing);
        Rotation yawRotation = rotationForYaw(newYaw);
        for (Map.Entry<BlockPos, RotatedPlacement> entry : newPlacements.entrySet()) {
            RotatedPlacement placement = entry.getValue();
            BlockState state = type == FaceType.MOUNTAIN
                    ? mountainSurfaceState(level, origin, facing, surfaceProfile,
                    placement.block, placement.cell.x)
                    : placement.block.state.m_60717_(facingRotation);
            state = state.m_60717_(yawRotation);
            level.m_7731_(entry.getKey(), state, FLAGS);
        }
        return true;
    }

    private Map<BlockPos, RotatedPlacement> rotatedPlacements(BlockPos origin, Direction facing,
                                                              int baseDepth, int yaw) {
        Map<BlockPos, RotatedPlacement> result = new LinkedHashMap<>();
        // At yaw 0 every block maps one to one onto target()'s cell, in the constructor's order.
        if (yaw == 0) {
            for (ModelBlock block : blocks) {
                RotatedCell cell = rotatedCell(block, 0);
                result.put(FaceGeometry.at(origin, facing, cell.x, block.y - anchorY, baseDepth + cell.depth),
                        new RotatedPlacement(block, cell));
            }
            return result;
        }

        // Fill each target cell by inversely rotating it back into the model.
        double angle = Math.toRadians(yaw * YAW_STEP_DEGREES);
        double cosine = Math.cos(angle), sine = Math.sin(angle);
        // The radius is every block's distance from the pivot at local x 0, depth 11, plus a
        // margin of 2, and is at least 2. The square of that radius is scanned for each model y.
        int radius = 2;
        for (ModelBlock block : blocks) {
            int localX = block.x - anchorX;
            int centeredDepth = anchorZ - block.z + 1 - 11;
            radius = Math.max(radius, (int) Math.ceil(Math.hypot(localX, centeredDepth)) + 2);
        }
        for (int modelY = 0; modelY < height; modelY++) {
            for (int targetDepthOffset = -radius; targetDepthOffset <= radius; targetDepthOffset++) {
                for (int targetX = -radius; targetX <= radius; targetX++) {
                    // Inverse of rotatedCell's forward rotation, so every target cell in the
                    // square is filled and rounding leaves no holes. At yaw 18 (90 degrees),
                    // target x 3, offset 0 reads the source at x offset 0, depth offset 3;
                    // forward-rotating that source lands back at x 3, depth 11.
                    int sourceX = (int) Math.round(targetX * cosine - targetDepthOffset * sine);
                    int sourceDepthOffset = (int) Math.round(targetX * sine + targetDepthOffset * cosine);
                    int modelX = anchorX + sourceX;
                    // Inverts localDepth = anchorZ - z + 1, where localDepth is 11 +
                    // sourceDepthOffset.
                    int modelZ = anchorZ + 1 - (11 + sourceDepthOffset);
                    BlockState sourceState = statesByPosition.get(key(modelX, modelY, modelZ));
                    if (sourceState != null) {
                        ModelBlock source = new ModelBlock(modelX, modelY, modelZ, sourceState);
                        RotatedCell cell = new RotatedCell(targetX, 11 + targetDepthOffset);
                        result.put(FaceGeometry.at(origin, facing, targetX, modelY - anchorY, baseDepth + cell.depth),
                                new RotatedPlacement(source, cell));
                    }
                }
            }
        }
        // Add forward-rotated model blocks where no sampled cell landed.
        for (ModelBlock block : blocks) {
            // putIfAbsent keeps any inverse-sampled entry already at that cell, so a block is
            // added only where the scan left the cell empty.
            RotatedCell cell = rotatedCell(block, yaw);
            result.putIfAbsent(FaceGeometry.at(origin, facing, cell.x, block.y - anchorY, baseDepth + cell.depth),
                    new RotatedPlacement(block, cell));
        }
        return result;
    }

    private BlockState rotationRepairState(ServerLevel level, BlockPos origin, Direction facing,
                                           int[] profile, FaceType type, int x, int y, int depth) {
        // Caves always restore the f_50016_ default state, whatever the cell.
        if (type == FaceType.CAVE) return Blocks.f_50016_.m_49966_();
        int surface = FaceGeometry.surfaceDepth(profile, x, y);
        // Cells past the sampled surface, at a larger depth, or in columns without a sample get
        // the f_50016_ default state.
        if (surface == Integer.MIN_VALUE || depth > surface) return Blocks.f_50016_.m_49966_();
        // Copies the first passing terrain state found from the surface back toward the origin, up
        // to 12 cells away.
        for (int behind = 0; behind <= 12; behind++) {
            BlockState sample = level.m_8055_(FaceGeometry.at(origin, facing, x, y, surface - behind));
            if (!sample.m_60795_() && sample.m_60815_() && sample.m_60819_().m_76178_()
                    && !sample.m_155947_()) {
                return sample;
            }
        }
        // If no nearby terrain passes the checks, the f_50069_ default state is used.
        return Blocks.f_50069_.m_49966_();
    }

    private record RotatedCell(int x, int depth) {}
    private record RotatedPlacement(ModelBlock block, RotatedCell cell) {}

    /**
     * Rotates about the pivot at local x 0, depth 11 and rounds the result. At yaw 18 (90
     * degrees), local x 2 at depth 11 gives x round(0) = 0 and depth 11 + round(-2) = 9.
     */
    private RotatedCell rotatedCell(ModelBlock block, int yaw) {
        int localX = block.x - anchorX, localDepth = anchorZ - block.z + 1;
        if (yaw == 0) return new RotatedCell(localX, localDepth);
        double angle = Math.toRadians(yaw * YAW_STEP_DEGREES);
        double centeredDepth = localDepth - 11.0;
        int rotatedX = (int) Math.round(localX * Math.cos(angle) + centeredDepth * Math.sin(angle));
        int rotatedDepth = 11 + (int) Math.round(-localX * Math.sin(angle) + centeredDepth * Math.cos(angle));
        return new RotatedCell(rotatedX, rotatedDepth);
    }

    /**
     * True for any of a fixed set of 17 block types. On mountains these keep their own rotated
     * model state instead of copied terrain.
     */
    private static boolean preserveMountainFeature(ModelBlock block) {
        BlockState state = block.state;
        return state.m_60713_(Blocks.f_50505_) || state.m_60713_(Blocks.f_50109_)
                || state.m_60713_(Blocks.f_50541_) || state.m_60713_(Blocks.f_50730_)
                || state.m_60713_(Blocks.f_50736_) || state.m_60713_(Blocks.f_50134_)
                || state.m_60713_(Blocks.f_50136_) || state.m_60713_(Blocks.f_50197_)
                || state.m_60713_(Blocks.f_50712_) || state.m_60713_(Blocks.f_50452_)
                || state.m_60713_(Blocks.f_50108_) || state.m_60713_(Blocks.f_50287_)
                || state.m_60713_(Blocks.f_50498_) || state.m_60713_(Blocks.f_50580_)
                || state.m_60713_(Blocks.f_50582_) || state.m_60713_(Blocks.f_50697_)
                || state.m_60713_(Blocks.f_220835_);
    }

    /** Clears an irregular chamber made of three noisy overlapping ellipsoids. */
    private void clearNaturalCaveChamber(ServerLevel level, BlockPos origin, Direction facing) {
        // Same value as chamberBack in affectedPositions.
        int chamberBack = CAVE_FRONT_DEPTH - anchorZ + 1;
        // With the cave baseDepth the anchor layer sits at depth 4 - anchorZ, so chamberBack is
        // one step past it. The chamber runs to depth 26, past the z = 0 face at depth 4.
        int chamberFront = 26;
        // The scan box bounds the ellipsoids, so any part reaching beyond width/2 + 10 or height/2
        // + 8 is cut off.
        int radiusX = width / 2 + 10;
        int radiusY = height / 2 + 8;
        for (int depth = chamberBack; depth <= chamberFront; depth++) {
            for (int y = -radiusY; y <= radiusY; y++) {
                for (int x = -radiusX; x <= radiusX; x++) {
                    // Each value is a normalized squared distance, so a cell is inside an
                    // ellipsoid when its value is at most 1.
                    double headChamber = ellipse3D(x, y, depth, 0, 0, -3, 14, 25, 20);
                    double viewingChamber = ellipse3D(x, y, depth, 2, -2, 13, 18, 23, 16);
                    double sidePocket = ellipse3D(x, y, depth, -7, 5, 7, 11, 15, 13);
                    // The three terms together stay within plus or minus 0.255, so the threshold
                    // moves between 0.745 and 1.255 and roughens the chamber walls.
                    double organicNoise = Math.sin(x * 0.37 + y * 0.19 + depth * 0.31) * 0.11
                            + Math.cos(x * 0.17 - y * 0.29 + depth * 0.23) * 0.09
                            + Math.sin(x * 0.61 - y * 0.13 - depth * 0.41) * 0.055;
                    double chamberShape = Math.min(headChamber, Math.min(viewingChamber, sidePocket));
                    if (chamberShape <= 1.0 + organicNoise) {
                        clearReplaceable(level, FaceGeometry.at(origin, facing, x, y, depth));
                    }
                }
            }
        }
    }

    /**
     * Returns 1 on the ellipsoid's surface and less than 1 inside. For the head chamber, the point
     * (7, 0, -3) gives (7/14)^2 = 0.25, so it is inside.
     */
    private static double ellipse3D(double x, double y, double z, double centerX, double centerY,
                                    double centerZ, double radiusX, double radiusY, double radiusZ) {
        double nx = (x - centerX) / radiusX;
        double ny = (y - centerY) / radiusY;
        double nz = (z - centerZ) / radiusZ;
        return nx * nx + ny * ny + nz * nz;
    }

    private void clearReplaceable(ServerLevel level, BlockPos position) {
        // Unloaded cells, cells already in the m_60795_ state, block-entity cells and cells with a
        // negative m_60800_ are all left untouched.
        if (!level.m_46739_(position) || !level.m_46805_(position)) return;
        BlockState old = level.m_8055_(position);
        if (!old.m_60795_() && !old.m_155947_() && old.m_60800_(level, position) >= 0.0f) {
            level.m_7731_(position, Blocks.f_50016_.m_49966_(), FLAGS);
        }
    }

    private void clearTightExteriorShell(ServerLevel level, BlockPos origin, Direction facing,
                                         int baseDepth) {
        int[][] neighbors = {
                {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
                {2, 0, 0}, {-2, 0, 0}, {0, 2, 0}, {0, -2, 0}, {0, 0, 2}, {0, 0, -2}
        };
        // visited holds packed positions, so a cell shared by several blocks' neighbourhoods is
        // cleared only once.
        Set<Long> visited = new HashSet<>();
        for (ModelBlock block : blocks) {
            for (int[] neighbor : neighbors) {
                int x = block.x + neighbor[0], y = block.y + neighbor[1], z = block.z + neighbor[2];
                if (z <= anchorZ && !statesByPosition.containsKey(key(x, y, z))) {
                    BlockPos position = target(origin, facing, baseDepth, x, y, z);
                    if (visited.add(position.m_121878_())) clearReplaceable(level, position);
                }
            }
        }
    }

    /** Restores the carving in the animated regions only. */
    void clearAnimatedBlocks(ServerLevel level, BlockPos origin, Direction facing, int baseDepth) {
        restoreAnimatedDetails(level, origin, facing, baseDepth);
    }

    /** World-space centers of the eye sockets at the given head yaw. */
    Vec3[] artificialEyeCenters(BlockPos origin, Direction facing, int baseDepth, int headYaw) {
        // The array has one entry per detected socket, zero to two, in left-then-right order.
        Vec3[] centers = new Vec3[eyeSockets.size()];
        for (int index = 0; index < eyeSockets.size(); index++) {
            EyeSocket eye = eyeSockets.get(index);
            Direction right = facing.m_122427_();
            double localX = eye.x - anchorX;
            double localDepth = anchorZ - eye.z + 1.0;
            // The yaw is clamped the same way as in rotateFormation, so the centers follow the
            // clamped head.
            double angle = Math.toRadians(Math.max(-MAX_YAW_STEP, Math.min(MAX_YAW_STEP, headYaw))
                    * YAW_STEP_DEGREES);
            // Same rotation about the pivot at depth 11 as rotatedCell, but unrounded so the
            // centers stay fractional.
            double centeredDepth = localDepth - 11.0;
            double rotatedX = localX * Math.cos(angle) + centeredDepth * Math.sin(angle);
            double rotatedDepth = 11.0 - localX * Math.sin(angle) + centeredDepth * Math.cos(angle);
            // Offsets from Vec3.m_82512_ of the origin along the right and facing steps
            // horizontally, and by eye.y - anchorY vertically.
            Vec3 center = Vec3.m_82512_(origin).m_82520_(
                    right.m_122429_() * rotatedX + facing.m_122429_() * (baseDepth + rotatedDepth),
                    eye.y - anchorY,
                    right.m_122431_() * rotatedX + facing.m_122431_() * (baseDepth + rotatedDepth));
            centers[index] = center;
        }
        return centers;
    }

    private void restoreAnimatedDetails(ServerLevel level, BlockPos origin, Direction facing,
                                        int baseDepth) {
        // Repaint the two layers in front of two fixed column regions, then around each eye.
        for (int y = 27; y <= 31; y++) {
            // These bounds are model x/y, not local offsets. Columns with no model block are
            // skipped inside restoreColumnOverlays.
            for (int x = 7; x <= 16; x++) restoreColumnOverlays(level, origin, facing, baseDepth, x, y);
        }
        for (int y = 15; y <= 19; y++) {
            for (int x = 9; x <= 17; x++) restoreColumnOverlays(level, origin, facing, baseDepth, x, y);
        }

        for (EyeSocket eye : eyeSockets) {
            // Rounds the fractional socket center, offsets included, to a model cell.
            int eyeX = (int) Math.round(eye.x), eyeY = (int) Math.round(eye.y), eyeZ = (int) Math.round(eye.z);
            // At normal 0 a 3x3 patch is restored exactly at the socket's z. At normal 1 a 3x3
            // patch one z lower and shifted one x is repainted. At normal 2 a single cell two z
            // lower and two x over is repainted.
            for (int normal = 0; normal <= 2; normal++) {
                int radius = normal == 2 ? 0 : 1;
                for (int vertical = -radius; vertical <= radius; vertical++) {
                    for (int horizontal = -radius; horizontal <= radius; horizontal++) {
                        int x = eyeX + horizontal + normal, y = eyeY + vertical;
                        int z = eyeZ - normal;
                        if (normal == 0) {
                            restoreExact(level, origin, facing, baseDepth, x, y, z);
                        } else {
                            restoreOverlay(level, origin, facing, baseDepth, x, y, z);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes only where the model has a block, and applies no load or block-entity checks.
     */
    private void restoreExact(ServerLevel level, BlockPos origin, Direction facing, int baseDepth,
                              int x, int y, int z) {
        BlockState original = statesByPosition.get(key(x, y, z));
        if (original != null) {
            level.m_7731_(target(origin, facing, baseDepth, x, y, z),
                    original.m_60717_(rotationFromNorth(facing)), FLAGS);
        }
    }

    private void restoreColumnOverlays(ServerLevel level, BlockPos origin, Direction facing,
                                       int baseDepth, int x, int y) {
        // Returns quietly for columns the model never occupies.
        Integer front = frontByColumn.get(columnKey(x, y));
        if (front == null) return;
        // front - 1 and front - 2 have a smaller z than any block in the column, so they map to
        // one and two cells beyond its front face.
        restoreOverlay(level, origin, facing, baseDepth, x, y, front - 1);
        restoreOverlay(level, origin, facing, baseDepth, x, y, front - 2);
    }

    private void restoreOverlay(ServerLevel level, BlockPos origin, Direction facing, int baseDepth,
                                int x, int y, int z) {
        // The current state is read before any write, so the two-type test below sees the world as
        // it was.
        BlockPos target = target(origin, facing, baseDepth, x, y, z);
        BlockState current = level.m_8055_(target);
        BlockState original = statesByPosition.get(key(x, y, z));
        if (original != null) {
            level.m_7731_(target, original.m_60717_(rotationFromNorth(facing)), FLAGS);
        } else if (current.m_60713_(Blocks.f_50505_) || current.m_60713_(Blocks.f_50498_)) {
            // Cells outside the model only lose these two block types.
            level.m_7731_(target, Blocks.f_50016_.m_49966_(), FLAGS);
        }
    }

    /**
     * Maps model cells to FaceGeometry's local x, y, depth. With anchor (12, 20, 10) and baseDepth
     * 2, block (15, 25, 3) maps to (3, 5, 10).
     */
    private BlockPos target(BlockPos origin, Direction facing, int baseDepth, int x, int y, int z) {
        return FaceGeometry.at(origin, facing, x - anchorX, y - anchorY,
                baseDepth + anchorZ - z + 1);
    }

    /**
     * Packs 8 bits per axis into 24 bits, so (1, 2, 3) gives 1 | 512 | 196608 = 197121. Keys are
     * distinct only while every coordinate stays in 0..255.
     */
    private static int key(int x, int y, int z) {
        return (x & 0xff) | ((y & 0xff) << 8) | ((z & 0xff) << 16);
    }

    /**
     * x takes the low 16 bits and y is shifted above them, so (7, 27) gives 7 + 27 * 65536 =
     * 1769479.
     */
    private static int columnKey(int x, int y) { return (x & 0xffff) | (y << 16); }

    /**
     * Each half is the bounding box of f_50505_ blocks in model rows 26..31, split at x 13. A half
     * with no such blocks produces no socket.
     */
    private static List<EyeSocket> findEyeSockets(List<ModelBlock> blocks) {
        List<EyeSocket> result = new ArrayList<>(2);
        for (boolean rightEye : new boolean[] { false, true }) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (ModelBlock block : blocks) {
                // >= binds tighter than !=, so a block is skipped when its half (x >= 13) differs
                // from the half being scanned.
                if (block.y < 26 || block.y > 31 || !block.state.m_60713_(Blocks.f_50505_)
                        || block.x >= 13 != rightEye) continue;
                minX = Math.min(minX, block.x); minY = Math.min(minY, block.y);
                minZ = Math.min(minZ, block.z); maxX = Math.max(maxX, block.x);
                maxY = Math.max(maxY, block.y); maxZ = Math.max(maxZ, block.z);
            }
            if (minX == Integer.MAX_VALUE) continue;
            // Fixed per-eye offsets from the bounding-box center.
            double centerX = (minX + maxX) * 0.5;
            double centerY = (minY + maxY) * 0.5;
            if (rightEye) {
                centerX += 0.95;
                centerY += 0.45;
            } else {
                centerX += 1.05;
            }
            // Left box x 5..9, y 27..29 gives the center (7 + 1.05, 28) = (8.05, 28); z is the
            // box's smallest z.
            result.add(new EyeSocket(centerX, centerY, minZ));
        }
        return List.copyOf(result);
    }

    private static ConvertedHeadModel load(String fileName) {
        // Read from the classpath of this class, with an absolute resource path.
        String path = "/data/theworldisalive/structures/heads/" + fileName;
        try (InputStream raw = ConvertedHeadModel.class.getResourceAsStream(path)) {
            if (raw == null) throw new IOException("Missing model resource " + path);
            CompoundTag root = NbtIo.m_128939_(raw);
            // Type id 3 requests lists of int tags and type id 10 requests lists of compound tags,
            // following the NBT tag numbering.
            ListTag size = root.m_128437_("size", 3);
            ListTag pivot = root.m_128437_("theworldisalive:anchor", 3);
            if (size.size() != 3 || pivot.size() != 3) throw new IOException("Invalid head size or anchor");
            int width = size.m_128763_(0), height = size.m_128763_(1), depth = size.m_128763_(2);
            int anchorX = pivot.m_128763_(0), anchorY = pivot.m_128763_(1), anchorZ = pivot.m_128763_(2);
            ListTag entries = root.m_128437_("palette", 10);
            ListTag serializedBlocks = root.m_128437_("blocks", 10);
            // Sizes of at most 255 keep every coordinate within 0..254, which fits key's 8 bits
            // per axis, and the anchor must lie inside the box.
            if (width <= 0 || height <= 0 || depth <= 0 || width > 255 || height > 255 || depth > 255
                    || anchorX < 0 || anchorY < 0 || anchorZ < 0
                    || anchorX >= width || anchorY >= height || anchorZ >= depth
                    || entries.isEmpty() || entries.size() > 65535
                    || serializedBlocks.isEmpty() || serializedBlocks.size() > 250_000) {
                throw new IOException("Invalid structure dimensions/counts in " + path);
            }

            BlockState[] palette = new BlockState[entries.size()];
            for (int i = 0; i < palette.length; i++) {
                CompoundTag entry = entries.m_128728_(i);
                // Rejects palette names missing from the block registry instead of accepting an
                // unknown block.
                if (!BuiltInRegistries.f_256975_.m_7804_(
                        new ResourceLocation(entry.m_128461_("Name")))) {
                    throw new IOException("Unknown block in head palette");
                }
                palette[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), entry);
            }

            List<ModelBlock> blocks = new ArrayList<>(serializedBlocks.size());
            Set<Integer> occupied = new HashSet<>();
            for (int i = 0; i < serializedBlocks.size(); i++) {
                CompoundTag block = serializedBlocks.m_128728_(i);
                ListTag pos = block.m_128437_("pos", 3);
                if (pos.size() != 3 || !block.m_128425_("state", 3)) {
                    throw new IOException("Invalid head block entry");
                }
                int x = pos.m_128763_(0), y = pos.m_128763_(1), z = pos.m_128763_(2);
                int paletteIndex = block.m_128451_("state");
                // The occupied set makes a second entry at the same cell fail the whole load.
                if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= depth
                        || paletteIndex < 0 || paletteIndex >= palette.length
                        || !occupied.add(key(x, y, z))) {
                    throw new IOException("Out-of-range or duplicate head block");
                }
                blocks.add(new ModelBlock(x, y, z, palette[paletteIndex]));
            }
            return new ConvertedHeadModel(width, height, anchorX, anchorY, anchorZ, List.copyOf(blocks));
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Could not load " + fileName, exception);
        }
    }

    private static Rotation rotationFromNorth(Direction facing) {
        // UP, DOWN and NORTH all fall to the default and leave model states unrotated.
        return switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** Rounds the yaw to the nearest quarter turn. */
    private static Rotation rotationForYaw(int yawStep) {
        // Rounds to the nearest quarter turn with Math.round, which rounds halves upward. Yaw 9
        // (45 degrees) gives 1, CLOCKWISE_90, but yaw -9 gives 0, NONE; yaw 27 gives 2, and yaw
        // -36 gives -2, which floorMod maps to 2.
        int quarterTurns = (int) Math.round(yawStep * YAW_STEP_DEGREES / 90.0);
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }
}
