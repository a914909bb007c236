/*
 * Parses a structure file into a flat voxel grid and writes it into a level in resumable steps.
 * load reads the size, optional anchor, palette and block list, checks each value, fills a short
 * index per cell, and caches the result per resource location. place, erase and their variants
 * each wrap the structure in a PlaceJob and hand it to BlockJobs. The job walks the cell array
 * with a cursor kept between runs, so one large structure can be spread over many calls.
 */
package com.ixreria.theworldisalive.world;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * A building read from an NBT structure template (the vanilla structure format), with loading,
 * caching and placement. Unlike vanilla templates its dimensions are limited only by a generous
 * sanity bound.
 */
public final class VoxelStructure {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Block update flags: notify clients, skip neighbour updates. */
    private static final int FLAGS = 18;

    /**
     * Only load reads or writes this map, and it is synchronized, so lookups and inserts never
     * overlap. Failed loads are not stored, so a broken file is read again on each call.
     */
    private static final Map<ResourceLocation, VoxelStructure> CACHE = new HashMap<>();

    private final int sizeX, sizeY, sizeZ;

    /** Pivot of the structure; defaults to the centre of its base. */
    private final BlockPos anchor;

    /**
     * Has one entry per palette tag plus a final air entry, at most 65536 in all, so every index
     * fits in an unsigned 16-bit value.
     */
    private final BlockState[] palette;
    /**
     * One palette index per cell in x-fastest, then z, then y order; the length is sizeX * sizeY *
     * sizeZ.
     */
    private final short[] cells;

    private VoxelStructure(int sizeX, int sizeY, int sizeZ, BlockPos anchor, BlockState[] palette, short[] cells) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.anchor = anchor;
        this.palette = palette;
        this.cells = cells;
    }

    /** The pivot of the structure, relative to its corner. */
    public BlockPos anchor() {
        return this.anchor;
    }

    public int sizeX() {
        return this.sizeX;
    }

    public int sizeY() {
        return this.sizeY;
    }

    public int sizeZ() {
        return this.sizeZ;
    }

    public BlockState stateAt(int x, int y, int z) {
        // The mask reads the short as unsigned, so index 65535 stored as -1 still selects the last
        // palette entry.
        return this.palette[this.cells[(y * this.sizeZ + z) * this.sizeX + x] & 0xFFFF];
    }

    /** The top occupied y in a column, or -1 when the column is empty. */
    public int highestAt(int x, int z) {
        // Scans the column from the top down and stops at the first cell whose state fails
        // m_60795_.
        for (int y = this.sizeY - 1; y >= 0; y--) {
            if (!stateAt(x, y, z).m_60795_()) {
                return y;
            }
        }
        return -1;
    }

    /** The topmost occupied cell of the structure, or the zero position when it is empty. */
    public BlockPos highestPoint() {
        // Layers are checked from the top down, and within a layer z before x, so ties in height
        // resolve to the lowest z, then the lowest x.
        for (int y = this.sizeY - 1; y >= 0; y--) {
            for (int z = 0; z < this.sizeZ; z++) {
                for (int x = 0; x < this.sizeX; x++) {
                    if (!stateAt(x, y, z).m_60795_()) {
                        return new BlockPos(x, y, z);
                    }
                }
            }
        }
        return BlockPos.f_121853_;
    }

    /**
     * Loads a structure template from the server's resources and caches it, returning null if it
     * cannot be read or is invalid.
     */
    public static synchronized VoxelStructure load(MinecraftServer server, ResourceLocation file) {
        VoxelStructure cached = CACHE.get(file);
        if (cached != null) {
            return cached;
        }
        // try-with-resources closes the stream on every path, including each thrown IOException
        // below.
        try (InputStream resource = server.m_177941_().m_215595_(file)) {
            CompoundTag root = NbtIo.m_128939_(resource);

            ListTag size = root.m_128437_("size", 3);
            if (size.size() != 3) {
                throw new java.io.IOException("Structure size must contain three integers");
            }
            // Each axis is capped at 4096 and the volume at 32,000,000, which keeps the later int
            // cast of volume exact; 4096 by 4096 by 2 gives 33,554,432 and is rejected.
            int sizeX = size.m_128763_(0), sizeY = size.m_128763_(1), sizeZ = size.m_128763_(2);
            long volume = (long) sizeX * sizeY * sizeZ;
            if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0
                    || sizeX > 4096 || sizeY > 4096 || sizeZ > 4096
                    || volume <= 0 || volume > 32_000_000L) {
                throw new java.io.IOException("Invalid or excessive structure dimensions");
            }

            ListTag pivot = root.m_128437_("theworldisalive:anchor", 3);
            if (!pivot.isEmpty() && pivot.size() != 3) {
                throw new java.io.IOException("Invalid structure anchor");
            }
            // Without an anchor tag the pivot is the base centre, rounded down: a 7 by 5 by 9
            // structure gets (3, 0, 4).
            BlockPos anchor = pivot.isEmpty()
                    ? new BlockPos(sizeX / 2, 0, sizeZ / 2)
                    : new BlockPos(pivot.m_128763_(0), pivot.m_128763_(1), pivot.m_128763_(2));

            ListTag entries = root.m_128437_("palette", 10);
            // At most 65535 entries leaves room for the extra air entry within the unsigned 16-bit
            // index range.
            if (entries.isEmpty() || entries.size() > 65535) {
                throw new java.io.IOException("Invalid structure palette");
            }
            BlockState[] palette = new BlockState[entries.size() + 1];
            for (int i = 0; i < entries.size(); i++) {
                palette[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), entries.m_128728_(i));
            }
            // The extra last palette entry is air, used for every cell without a block entry
            palette[entries.size()] = Blocks.f_50016_.m_49966_();

            short[] cells = new short[(int) volume];
            // Every cell starts at the air index, so positions the block list never names stay
            // empty.
            java.util.Arrays.fill(cells, (short) entries.size());
            // Tracks which cells have been written, so a second entry for the same position fails
            // instead of silently replacing the first.
            java.util.BitSet occupied = new java.util.BitSet(cells.length);
            ListTag blocks = root.m_128437_("blocks", 10);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.m_128728_(i);
                ListTag pos = block.m_128437_("pos", 3);
                if (pos.size() != 3 || !block.m_128425_("state", 3)) {
                    throw new java.io.IOException("Invalid structure block entry");
                }
                int x = pos.m_128763_(0), y = pos.m_128763_(1), z = pos.m_128763_(2);
                int state = block.m_128451_("state");
                // The state must index a real palette entry; the appended air slot is not accepted
                // here.
                if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ
                        || state < 0 || state >= entries.size()) {
                    throw new java.io.IOException("Structure block out of bounds");
                }
                // For size 4 by ? by 3, position (1, 2, 1) maps to (2 * 3 + 1) * 4 + 1 = 29.
                int index = (y * sizeZ + z) * sizeX + x;
                if (occupied.get(index)) {
                    throw new java.io.IOException("Duplicate structure block position");
                }
                occupied.set(index);
                cells[index] = (short) state;
            }
            VoxelStructure structure = new VoxelStructure(sizeX, sizeY, sizeZ, anchor, palette, cells);
            // Caching only after every check passes means a partly parsed structure is never
            // stored.
            CACHE.put(file, structure);
            return structure;
        } catch (java.io.IOException | RuntimeException exception) {
            LOGGER.error("Could not read structure {}", file, exception);
            return null;
        }
    }

    /** Queues placement of the structure at the origin. */
    public void place(ServerLevel level, BlockPos origin) {
        // The trailing zero perTick leaves the rate bounded only by the budget BlockJobs passes to
        // run.
        BlockJobs.submit(level, new PlaceJob(this, origin, false, false, 0));
    }

    /** Places the structure at the origin immediately. */
    public void placeNow(ServerLevel level, BlockPos origin) {
        BlockJobs.runNow(level, new PlaceJob(this, origin, false, false, 0));
    }

    /** Queues removal of the structure's blocks at the origin. */
    public void erase(ServerLevel level, BlockPos origin) {
        BlockJobs.submit(level, new PlaceJob(this, origin, true, false, 0));
    }

    /** As {@link #erase}, but queued ahead of jobs already waiting. */
    public void eraseFirst(ServerLevel level, BlockPos origin) {
        BlockJobs.submitFirst(level, new PlaceJob(this, origin, true, false, 0));
    }

    /**
     * Erases top-down at a fixed rate per tick with a dust trail at the highest removed block,
     * queued ahead of jobs already waiting.
     */
    public void dissolveFirst(ServerLevel level, BlockPos origin, int perTick) {
        BlockJobs.submitFirst(level, new PlaceJob(this, origin, true, true, perTick));
    }

    /**
     * Sets each cell that is not empty in the structure, or clears it to air when erasing; cells
     * that are empty in the structure are left as they are in the level.
     */
    private static final class PlaceJob implements BlockJobs.Job {
        /**
         * Caps the cells examined per run, skipped ones included, so a mostly empty grid cannot
         * stall a tick with no writes.
         */
        private static final int SCAN_PER_TICK = 250_000;

        private final VoxelStructure structure;
        private final BlockPos origin;
        private final boolean erasing;
        private final boolean descending;
        private final int perTick;
        /**
         * Position in the flat cell array, kept between runs so the job resumes where it stopped.
         */
        private int cursor;

        private PlaceJob(VoxelStructure structure, BlockPos origin, boolean erasing,
                         boolean descending, int perTick) {
            this.structure = structure;
            this.origin = origin;
            this.erasing = erasing;
            this.descending = descending;
            this.perTick = perTick;
            // Index order is x fastest and y slowest, so ascending builds from the bottom layer up
            // and descending removes from the top down.
            this.cursor = descending ? structure.cells.length - 1 : 0;
        }

        @Override
        public boolean run(ServerLevel level, int budget) {
            int sx = this.structure.sizeX, sz = this.structure.sizeZ;
            int total = this.structure.cells.length;
            int minY = level.m_141937_(), maxY = level.m_151558_();
            BlockState air = Blocks.f_50016_.m_49966_();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // A perTick of zero means only the caller's budget limits writes.
            int limit = this.perTick > 0 ? Math.min(budget, this.perTick) : budget;
            int placed = 0, scanned = 0;
            int dustX = 0, dustY = Integer.MIN_VALUE, dustZ = 0;
            // Stops at the end of the array or at either cap; a run that hits a cap returns false
            // and continues from the cursor on the next call.
            while (this.descending ? this.cursor >= 0 : this.cursor < total) {
                if (placed >= limit || scanned >= SCAN_PER_TICK) {
                    break;
                }
                // Post-increment or post-decrement moves the cursor past this index before any
                // skip, so skipped cells are never examined again.
                int index = this.descending ? this.cursor-- : this.cursor++;
                scanned++;
                BlockState state = this.structure.palette[this.structure.cells[index] & 0xFFFF];
                if (state.m_60795_()) {
                    continue;
                }
                // Inverts the index formula: with sizeX 4 and sizeZ 3, index 29 gives y 29 / 12 =
                // 2, x 29 % 4 = 1 and z (29 / 4) % 3 = 1, each offset by the origin.
                int y = this.origin.m_123342_() + index / (sx * sz);
                // Cells outside the level's height range are dropped without a write and do not
                // count toward the limit.
                if (y < minY || y >= maxY) {
                    continue;
                }
                pos.m_122178_(this.origin.m_123341_() + index % sx, y, this.origin.m_123343_() + (index / sx) % sz);
                level.m_7731_(pos, this.erasing ? air : state, FLAGS);
                placed++;
                // Keeps the highest cell written in this run as the point for the dust effect.
                if (this.descending && y > dustY) {
                    dustX = pos.m_123341_();
                    dustY = y;
                    dustZ = pos.m_123343_();
                }
            }
            // Sends the effect at most once per run, centred on that block, and only if something
            // was removed.
            if (this.descending && dustY != Integer.MIN_VALUE) {
                level.m_8767_(ParticleTypes.f_123783_, dustX + 0.5D, dustY + 0.5D, dustZ + 0.5D,
                        18, 9.0D, 1.5D, 9.0D, 0.02D);
            }
            // Returns true only after the cursor has passed every cell, which marks the job as
            // finished.
            return this.descending ? this.cursor < 0 : this.cursor >= total;
        }
    }

}
