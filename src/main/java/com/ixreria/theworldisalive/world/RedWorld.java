/*
 * Turns surface terrain red around a centre point and then in each chunk as it loads, once
 * corruption has been armed. corrupt() records the volcano position and sets the saved active
 * flag. It then queues chunks in rings through corruptChunk(), which event code also calls on
 * every chunk load. Each chunk is claimed once in RedWorldData and handed to BlockJobs as a
 * ChunkJob. That job converts columns a budget at a time through corruptColumn(), redVersion() and
 * scorchAbove(), then applies RedBiome. The volcano position is a static field, not saved data, so
 * it is null until corrupt() runs again after a restart.
 */
package com.ixreria.theworldisalive.world;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Turns the world red: surface terrain becomes nylium, netherrack,
 * blackstone, stems, wart blocks, red sand and redstone, with fire, magma
 * and, near the volcano, lava scattered over the surface.
 *
 * Chunks are corrupted when first loaded after activation, incrementally
 * (BlockJobs), so terrain that already existed gets corrupted as players
 * reach it.
 */
public final class RedWorld {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Legacy checkpoint path, relative to the world root. */
    private static final String CHECKPOINT = "theworldisalive/mano2_checkpoint.bin";
    private static final int MAGIC = 1415008843;
    private static final int FLAGS = 18;
    private static final int CRUST = 5;     // blocks converted downward from the surface
    /**
     * Most positions examined per column, counted down from the surface, even when fewer than
     * CRUST blocks have been converted by then.
     */
    private static final int COLUMN_REACH = 26;

    private static final BlockState NYLIUM = Blocks.f_50699_.m_49966_();
    private static final BlockState WART = Blocks.f_50451_.m_49966_();
    private static final BlockState NETHERRACK = Blocks.f_50134_.m_49966_();
    private static final BlockState BLACKSTONE = Blocks.f_50730_.m_49966_();
    private static final BlockState STEM = Blocks.f_50695_.m_49966_();
    private static final BlockState RED_SAND = Blocks.f_49993_.m_49966_();
    private static final BlockState REDSTONE = Blocks.f_50330_.m_49966_();
    private static final BlockState MAGMA = Blocks.f_50450_.m_49966_();
    private static final BlockState LAVA = Blocks.f_49991_.m_49966_();
    private static final BlockState FIRE = Blocks.f_50083_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /**
     * Shared by boil() and scorchAbove() through volcanoDistanceSqr(); while null, neither of them
     * ever produces lava.
     */
    private static BlockPos volcano;

    private RedWorld() {
    }

    /** Arms the corruption system and queues the chunks around center. */
    public static void corrupt(ServerLevel level, BlockPos center, int radiusBlocks, BlockPos volcanoPos) {
        volcano = volcanoPos;
        RedWorldData.get(level).setActive(true);
        // Converts the block radius to chunks and adds one to cover the partial chunk at the edge;
        // for example, 100 blocks gives 6 + 1 = 7 rings.
        int radius = (radiusBlocks >> 4) + 1;
        ChunkPos origin = new ChunkPos(center);
        // Inside-out rings so the immediate surroundings go first.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the cells whose Chebyshev distance from the origin equals r, so
                    // each ring r > 0 queues its 8r border chunks and r = 0 queues just the
                    // origin.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    corruptChunk(level, new ChunkPos(origin.f_45578_ + dx, origin.f_45579_ + dz));
                }
            }
        }
    }

    /** Called for every chunk that finishes loading. No-op until corrupt() armed this. */
    public static void corruptChunk(ServerLevel level, ChunkPos pos) {
        RedWorldData data = RedWorldData.get(level);
        // The checks short-circuit, so claim() marks a chunk only while the scene runs and
        // corruption is active. Once claimed, the chunk is never queued again, even if its job
        // stops early.
        if (!RitualScene.running(level)
                || !data.isActive() || !data.claim(pos)) return;
        RitualScene.scoped(level, () -> BlockJobs.submit(level, new ChunkJob(pos)));
    }

    private static final class ChunkJob implements BlockJobs.Job {
        private final ChunkPos chunk;
        /**
         * Column index from 0 to 255, kept between run() calls so a job resumes where its budget
         * ran out.
         */
        private int cursor;

        private ChunkJob(ChunkPos chunk) {
            this.chunk = chunk;
        }

        @Override
        public boolean run(ServerLevel level, int budget) {
            if (!RitualScene.running(level)) return true;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int work = 0;
            // The low four bits of cursor give the x offset and the high bits give the z offset;
            // for example, cursor 37 is column (5, 2) in the chunk. corruptColumn returns at least
            // 1, so each pass always advances.
            while (cursor < 256 && work < budget) {
                work += corruptColumn(level, pos,
                        chunk.m_45604_() + (cursor & 15),
                        chunk.m_45605_() + (cursor >> 4));
                cursor++;
            }
            // Returning false asks BlockJobs to call run() again later. RedBiome.apply runs only
            // once, after all 256 columns are done.
            if (cursor < 256) return false;
            RedBiome.apply(level, chunk);
            return true;
        }
    }

    /** Walks down from the surface converting the top CRUST solid blocks. */
    private static int corruptColumn(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z) {
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        int minY = level.m_141937_();
        int converted = 0;
        int worked = 0;
        boolean flooded = false;   // water seen above: no scorching on this column
        // Air and protected positions do not count toward CRUST, so gaps let the walk reach
        // deeper. Water does not count either, and marks the column as flooded.
        for (int dy = 0; dy < COLUMN_REACH && converted < CRUST; dy++) {
            int y = surface - dy;
            if (y < minY) break;
            pos.m_122178_(x, y, z);
            if (FinaleSequence.protects(level, pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            if (state.m_60713_(Blocks.f_49990_)) {
                BlockState boiled = boil(level, pos);
                if (boiled != null) {
                    RitualScene.write(level, pos, boiled);
                }
                flooded = true;
                worked++;
                continue;
            }
            // The first solid, unprotected block found from the top counts as the surface, even if
            // water was found above it.
            boolean surfaceBlock = converted == 0;
            BlockState red = redVersion(state, surfaceBlock, pos);
            // Counted even when redVersion returns null, so a deep block that stays as it is still
            // uses up one of the CRUST slots.
            converted++;
            worked++;
            if (red != null && red != state) {
                RitualScene.write(level, pos, red);
            }
            // Scorch the air above dry surface blocks outside the hand mountain and its pools.
            if (surfaceBlock && !flooded
                    && !HandMountain.covers(level, x, z)
                    && !HandMountain.isPool(level, x, z)
                    && (red == null || !red.m_60795_())) {
                BlockState ember = scorchAbove(pos, Math.sqrt(volcanoDistanceSqr(pos)));
                if (ember != null) {
                    BlockPos above = pos.m_7494_();
                    BlockState current = level.m_8055_(above);
                    if (current.m_60795_()) {
                        RitualScene.write(level, above, ember);
                    }
                }
            }
        }
        // Never returns 0, so an empty or fully protected column still costs one unit of the job's
        // budget.
        return Math.max(1, worked);
    }

    /** Water near the volcano becomes lava; pools are left alone. */
    private static BlockState boil(ServerLevel level, BlockPos pos) {
        if (HandMountain.isPool(level, pos.m_123341_(), pos.m_123343_())) return null;
        // Compares squared distances to avoid a square root, so water within 120 blocks (less than
        // 14400) boils.
        return volcanoDistanceSqr(pos) < 120.0 * 120.0 ? LAVA : null;
    }

    private static double volcanoDistanceSqr(BlockPos pos) {
        if (volcano == null) return Double.MAX_VALUE;
        double dx = pos.m_123341_() - volcano.m_123341_();
        double dz = pos.m_123343_() - volcano.m_123343_();
        return dx * dx + dz * dz;
    }

    /** Position-keyed pseudo-noise in [0, 1]: stable across runs and revisits. */
    private static float noise(BlockPos pos) {
        // Multiplies each coordinate by a large constant and folds in the high bits. The same
        // position always gives the same roll, so a revisit makes the same choice.
        int hash = pos.m_123341_() * 374761393 + pos.m_123342_() * 668265263 + pos.m_123343_() * 1274126177;
        hash = (hash ^ (hash >>> 13)) * 1274126177;
        // Keeping 16 bits and dividing by 65535 puts the result in [0, 1].
        return ((hash ^ (hash >>> 16)) & 0xFFFF) / 65535.0f;
    }

    private static BlockState redVersion(BlockState state, boolean surfaceBlock, BlockPos pos) {
        if (state.m_60795_()) {
            return null;
        }
        // The branches are tested in order and the first match wins. For example, a block with
        // this tag and roll 0.7 falls between 0.62 and 0.82 and becomes WART.
        if (state.m_204336_(BlockTags.f_13035_)) {
            float roll = noise(pos);
            return roll < 0.62f ? AIR : roll < 0.82f ? WART : MAGMA;
        }
        if (state.m_204336_(BlockTags.f_13106_)) {
            return noise(pos) < 0.20f ? AIR : STEM;
        }
        if (state.m_204336_(BlockTags.f_13029_)) return RED_SAND;
        if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50195_)
                || state.m_60713_(Blocks.f_50599_)) return NYLIUM;
        if (state.m_204336_(BlockTags.f_144274_)) {
            return surfaceBlock ? NYLIUM : NETHERRACK;
        }
        if (state.m_204336_(BlockTags.f_13041_) || state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_)) return REDSTONE;
        if (state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_144266_)) return surfaceBlock ? NETHERRACK : BLACKSTONE;
        // Null means no write; on the surface, any block not matched above becomes netherrack.
        return surfaceBlock ? NETHERRACK : null; // other deeper blocks stay as they are
    }

    /** Embers drifting down onto the scorched surface. */
    private static BlockState scorchAbove(BlockPos pos, double distanceToVolcano) {
        // Rolls on the position above, so the ember choice is independent of the roll used for the
        // block below.
        float roll = noise(pos.m_7494_());
        // Within 90 blocks every roll below 0.28 is lava, which also takes in the fire and magma
        // ranges, so only lava appears there. Farther out, rolls 0.00–0.05 give fire and 0.05–0.08
        // give magma.
        if (distanceToVolcano < 90 && roll < 0.28f) return LAVA;
        if (roll < 0.05f) return FIRE;
        if (roll < 0.08f) return MAGMA;
        return null;
    }

    public static boolean hasLegacyCheckpoint(ServerLevel level) {
        // Only checks that the file exists under the world directory; its contents are not read
        // here.
        return Files.exists(level.m_7654_().m_129843_(LevelResource.f_78182_).resolve(CHECKPOINT));
    }

    /** Undoes the corruption through RitualScene. */
    public static int revert(ServerLevel level) {
        return RitualScene.revert(level);
    }
}
