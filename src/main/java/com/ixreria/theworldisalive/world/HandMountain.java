package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.entity.RedHandEntity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The stone hand rising from a dug pool.
 *
 * <p>The hand is built from a voxel structure, sunk into the ground, with a pool carved around
 * the point below its highest block. It comes alive once a player jumps into the water or walks
 * far enough away from its tip; its blocks then dissolve from the top down.</p>
 */
public final class HandMountain {
    /**
     * The structure is read from the server's resources on each call. Nothing here caches it, so
     * raise and awaken each load their own copy.
     */
    private static final ResourceLocation FILE =
            new ResourceLocation("theworldisalive", "structures/hand_mountain.nbt");

    /**
     * Depth in blocks that the structure's base sits below the surface at the site. The lowest
     * SINK + 8 layers are also the ones handAtGround checks.
     */
    private static final int SINK = 18;
    /** Horizontal distance from the tip that counts as having walked away. */
    private static final double LEFT_DISTANCE = 70.0;
    /** Ticks between checks. */
    private static final int CHECK_INTERVAL = 10;

    /** Most blocks dissolved per tick. */
    private static final int DISSOLVE_PER_TICK = 9_000;

    /** Largest radius of the pool. */
    private static final int POOL_RADIUS = 30;
    /** Depth of the basin at its centre. */
    private static final int POOL_DEPTH = 10;
    /** Width of the dry rim inside the pool's edge. */
    private static final double POOL_WALL = 4.5;
    /**
     * A player more than this many blocks below the tip counts as having fallen from it.
     * FELL_REACH is the horizontal radius around the tip where water then triggers the awakening.
     */
    private static final int FELL_BELOW = 80;
    private static final double FELL_REACH = 120.0;
    /** Extra reach around the pool radius that still counts as the pool. */
    private static final double POOL_SLACK = 4.0;

    private static final int FLAGS = 18;

    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState BED = Blocks.f_50699_.m_49966_();

    /**
     * Keyed by level instance, not by equality. Entries must be dropped in unload or forget, or
     * the map keeps the level reachable.
     */
    private static final Map<ServerLevel, State> STATES = new IdentityHashMap<>();

    private HandMountain() {
    }

    /**
     * Build the hand sunk into the ground at {@code site}, dig its pool and return the position
     * just above its tip, or {@code null} when the structure cannot be loaded.
     */
    public static BlockPos raise(ServerLevel level, BlockPos site) {
        // On a failed load we return before any state is touched, so nothing is written or saved.
        VoxelStructure hand = VoxelStructure.load(level.m_7654_(), FILE);
        if (hand == null) {
            return null;
        }

        State state = state(level);
        int ground = level.m_6924_(Heightmap.Types.WORLD_SURFACE, site.m_123341_(), site.m_123343_());
        // The base lies SINK blocks below the surface height at the site. The anchor offset then
        // turns it into the structure's minimum corner.
        state.base = new BlockPos(site.m_123341_(), ground - SINK, site.m_123343_());
        state.origin = state.base.m_121996_(hand.anchor());
        state.footprintX = hand.sizeX();
        state.footprintZ = hand.sizeZ();

        // The pool is centred below the structure's highest point.
        BlockPos centre = hand.highestPoint();
        int centreX = state.origin.m_123341_() + centre.m_123341_();
        int centreZ = state.origin.m_123343_() + centre.m_123343_();

        // Load the chunk before reading its surface height.
        level.m_6325_(centreX >> 4, centreZ >> 4);
        state.pool = new BlockPos(centreX, level.m_6924_(Heightmap.Types.WORLD_SURFACE, centreX, centreZ), centreZ);

        // Checked before anything is written.
        if (state.origin.m_123342_() < level.m_141937_()
                || state.origin.m_123342_() + hand.sizeY() + 2 >= level.m_151558_()) {
            throw new IllegalStateException("The stone hand does not fit within the available height at this location");
        }

        // Write every solid block of the structure.
        for (int y = 0; y < hand.sizeY(); y++) {
            for (int z = 0; z < hand.sizeZ(); z++) {
                for (int x = 0; x < hand.sizeX(); x++) {
                    BlockState atom = hand.stateAt(x, y, z);
                    if (!atom.m_60795_()) {
                        // Air cells are skipped, so the terrain around the hand's shape is kept.
                        RitualScene.write(level, state.origin.m_7918_(x, y, z), atom);
                    }
                }
            }
        }

        // The tip is the cell one above the highest block. The platform below it replaces the top
        // of the hand itself.
        state.tip = state.origin.m_7918_(centre.m_123341_(), centre.m_123342_() + 1, centre.m_123343_());
        // A five by five platform at the tip with two blocks of clear air above it.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                RitualScene.write(level, state.tip.m_7918_(dx, -1, dz), Blocks.f_50730_.m_49966_());
                RitualScene.write(level, state.tip.m_7918_(dx, 0, dz), AIR);
                RitualScene.write(level, state.tip.m_7918_(dx, 1, dz), AIR);
            }
        }
        // The pool is dug after the hand is written. The columns where the hand meets the ground
        // are skipped, so digging does not cut through the structure.
        digPool(level, state, hand);
        // Standing is set only after every block is in place. It is then persisted, so a reload
        // still waits for the trigger.
        state.standing = true;
        save(level, state);

        return state.tip;
    }

    /** Whether {@code (x, z)} lies over the hand's footprint, with a margin of four blocks. */
    public static boolean covers(ServerLevel level, int x, int z) {
        State state = state(level);
        if (state.origin == null) {
            return false;
        }
        // Both ends are inclusive and measured from the origin. With origin x = 0 and footprintX =
        // 10, x from -4 to 14 counts.
        return x >= state.origin.m_123341_() - 4 && x <= state.origin.m_123341_() + state.footprintX + 4
                && z >= state.origin.m_123343_() - 4 && z <= state.origin.m_123343_() + state.footprintZ + 4;
    }

    /** Whether {@code (x, z)} lies within the pool's reach. */
    public static boolean isPool(ServerLevel level, int x, int z) {
        State state = state(level);
        if (state.pool == null) {
            return false;
        }
        int dx = x - state.pool.m_123341_();
        int dz = z - state.pool.m_123343_();
        double reach = POOL_RADIUS + POOL_SLACK;
        // Integer squares are compared with the squared reach. (30 + 4)² = 1156, so dx = 30, dz =
        // 18 (1224) falls outside.
        return dx * dx + dz * dz <= reach * reach;
    }

    // ---- the pool ---------------------------------------------------------

    private static void digPool(ServerLevel level, State state, VoxelStructure hand) {
        // The water surface is one below the surface height at the centre. The bed is POOL_DEPTH +
        // 1 below that: surface 70 gives water 69, bed 58.
        int water = state.pool.m_123342_() - 1;
        int bed = water - POOL_DEPTH - 1;

        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        for (int dx = -POOL_RADIUS; dx <= POOL_RADIUS; dx++) {
            for (int dz = -POOL_RADIUS; dz <= POOL_RADIUS; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // shore lies in [0, 1], so the edge radius ranges from 21.6 to 30 blocks.
                double edge = POOL_RADIUS * (0.72 + 0.28 * shore(dx, dz));
                if (d > edge) {
                    continue;
                }

                int x = state.pool.m_123341_() + dx;
                int z = state.pool.m_123343_() + dz;

                // Leave the columns where the hand reaches the ground.
                if (handAtGround(state, hand, x, z)) {
                    continue;
                }

                // The water deepens toward the centre; the rim inside the edge stays dry bed.
                double inner = edge - POOL_WALL;
                // Depth falls linearly from POOL_DEPTH at the centre to 0 at the inner rim. With
                // inner = 20, d = 10 gives depth 5. Past the inner rim the column stays dry bed.
                int depth = d > inner
                        ? 0
                        : (int) Math.round(POOL_DEPTH * (1.0 - d / inner));

                // Every column is rewritten from 6 above the water down to the bed. Hills over the
                // pool are cut away and the whole column is replaced, not only the water.
                for (int y = water + 6; y >= bed; y--) {
                    c.m_122178_(x, y, z);
                    RitualScene.write(level, c, poolBlock(y, water, depth));
                }
            }
        }
    }

    private static BlockState poolBlock(int y, int surface, int depth) {
        if (y > surface) {
            return AIR;
        }
        // Water fills the top depth layers, from surface - depth + 1 up to surface. Everything
        // lower, and every column with depth 0, becomes bed.
        return depth > 0 && y > surface - depth ? WATER : BED;
    }

    private static boolean handAtGround(State state, VoxelStructure hand, int x, int z) {
        int lx = x - state.origin.m_123341_();
        int lz = z - state.origin.m_123343_();
        if (lx < 0 || lz < 0 || lx >= hand.sizeX() || lz >= hand.sizeZ()) {
            return false;
        }
        // Only the lower layers of the structure, around the ground level, are checked.
        int bottom = Math.min(hand.sizeY(), SINK + 8);
        for (int y = 0; y < bottom; y++) {
            if (!hand.stateAt(lx, y, lz).m_60795_()) {
                return true;
            }
        }
        return false;
    }

    /** A stable ragged shore, so the edge of the water is not a ring. */
    private static double shore(int dx, int dz) {
        // The products overflow and wrap on purpose. The hash depends only on (dx, dz), so the
        // same shore comes out on every run.
        int h = dx * 374761393 + dz * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        double cell = ((h ^ (h >>> 16)) & 0xFFFF) / (double) 0xFFFF;
        double wave = (Math.sin(dx * 0.16) + Math.cos(dz * 0.13)) * 0.25 + 0.5;
        // Both terms lie in [0, 1], so the weighted sum also stays in [0, 1].
        return cell * 0.35 + wave * 0.65;
    }

    // ---- the twilight ------------------------------------------------------

    public static void tick(ServerLevel level) {
        // Runs only while the scene is active, and only on game ticks divisible by CHECK_INTERVAL.
        if (!RitualScene.running(level) || level.m_46467_() % CHECK_INTERVAL != 0) {
            return;
        }
        State state = state(level);
        if (!state.standing || state.tip == null) {
            return;
        }

        // A swimmer triggers the awakening even while other players stand near the tip.
        boolean swimming = level.m_6907_().stream().anyMatch(player -> inPool(state, player));
        // Unless someone has jumped into the water, wait while anyone is still near the tip.
        if (!swimming && level.m_6907_().stream().anyMatch(player ->
                Math.hypot(player.m_20185_() - (state.tip.m_123341_() + 0.5), player.m_20189_() - (state.tip.m_123343_() + 0.5))
                        < LEFT_DISTANCE)) {
            return;
        }

        RitualScene.scoped(level, () -> awaken(level, state));
    }

    private static boolean inPool(State state, ServerPlayer player) {
        if (!player.m_20069_()) {
            return false;
        }
        // Either the basin itself, or any water far below the tip after a fall.
        if (state.tip != null && player.m_20186_() < state.tip.m_123342_() - FELL_BELOW) {
            double reach = FELL_REACH;
            double dx = player.m_20185_() - (state.tip.m_123341_() + 0.5);
            double dz = player.m_20189_() - (state.tip.m_123343_() + 0.5);
            if (dx * dx + dz * dz <= reach * reach) {
                return true;
            }
        }
        if (state.pool == null) {
            return false;
        }
        double dx = player.m_20185_() - (state.pool.m_123341_() + 0.5);
        double dz = player.m_20189_() - (state.pool.m_123343_() + 0.5);
        double reach = POOL_RADIUS + POOL_SLACK;
        return dx * dx + dz * dz <= reach * reach;
    }

    /** Spawns the living hand and dissolves the stone one. */
    private static void awaken(ServerLevel level, State state) {
        // Clearing standing and saving first stops later ticks, and a reload, from awakening the
        // hand a second time.
        state.standing = false;
        save(level, state);

        BlockPos at = state.base != null ? state.base : state.tip;
        level.m_5594_(null, at, SoundEvents.f_215769_, SoundSource.HOSTILE, 14.0F, 0.30F);

        // The stone hand dissolves block by block, a budgeted number per tick.
        VoxelStructure hand = VoxelStructure.load(level.m_7654_(), FILE);
        // Without the structure or its origin, there is nothing to dissolve. The living hand is
        // still spawned.
        if (hand == null || state.origin == null) {
            spawnHand(level, at);
            return;
        }

        spawnHand(level, at);

        // The platform at the tip was written over cells the structure may leave as air, so it is
        // dissolved here on its own.
        if (state.tip != null) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx != 0 || dz != 0) {
                        RitualScene.dissolve(level, state.tip.m_7918_(dx, -1, dz));
                    }
                }
            }
        }

        BlockJobs.submitFirst(level, new BlockJobs.Job() {
            /** Top-down: from the highest layer downwards. */
            private int cursor = hand.sizeX() * hand.sizeY() * hand.sizeZ() - 1;

            @Override
            public boolean run(ServerLevel world, int budget) {
                int spent = 0;
                // Air cells cost nothing, so one tick may step past many of them. The job finishes
                // only once every index has been visited.
                while (cursor >= 0 && spent < Math.min(DISSOLVE_PER_TICK, budget)) {
                    int index = cursor--;
                    // With sizeX = 4 and sizeZ = 3, index 13 gives x = 1, z = 0, y = 1.
                    int x = index % hand.sizeX();
                    int z = (index / hand.sizeX()) % hand.sizeZ();
                    int y = index / (hand.sizeX() * hand.sizeZ());
                    if (hand.stateAt(x, y, z).m_60795_()) {
                        continue;
                    }
                    RitualScene.dissolve(world, state.origin.m_7918_(x, y, z));
                    spent++;
                }
                return cursor < 0;
            }
        });
    }

    private static void spawnHand(ServerLevel level, BlockPos at) {
        RitualScene.addActor(level, RedHandEntity.create(level, at, 0.0F));
    }

    // ---- persistence -------------------------------------------------------

    private static State state(ServerLevel level) {
        // Loaded lazily from the world data on first use. Missing keys read as false, 0 or null.
        State cached = STATES.get(level);
        if (cached != null) {
            return cached;
        }
        State state = new State();
        CompoundTag tag = RedWorldData.get(level).hand();
        state.standing = tag.m_128471_("Standing");
        state.origin = read(tag, "Origin");
        state.tip = read(tag, "Tip");
        state.base = read(tag, "Base");
        state.pool = read(tag, "Pool");
        state.footprintX = tag.m_128451_("FootprintX");
        state.footprintZ = tag.m_128451_("FootprintZ");
        STATES.put(level, state);
        return state;
    }

    private static BlockPos read(CompoundTag tag, String key) {
        return tag.m_128441_(key) ? BlockPos.m_122022_(tag.m_128454_(key)) : null;
    }

    private static void save(ServerLevel level, State state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Standing", state.standing);
        write(tag, "Origin", state.origin);
        write(tag, "Tip", state.tip);
        write(tag, "Base", state.base);
        write(tag, "Pool", state.pool);
        tag.m_128405_("FootprintX", state.footprintX);
        tag.m_128405_("FootprintZ", state.footprintZ);
        RedWorldData.get(level).setHand(tag);
    }

    private static void write(CompoundTag tag, String key, BlockPos at) {
        if (at != null) {
            // A null position writes no key, so read returns null for it again.
            tag.m_128356_(key, at.m_121878_());
        }
    }

    /** Drops the cached state and clears the saved one. */
    public static void forget(ServerLevel level) {
        STATES.remove(level);
        // Saves an empty state: not standing, no positions, zero footprint.
        save(level, new State());
    }

    public static void unload(ServerLevel level) {
        STATES.remove(level);
    }

    private static final class State {
        private boolean standing;
        private BlockPos origin;
        private BlockPos tip;
        private BlockPos base;
        private BlockPos pool;
        private int footprintX;
        private int footprintZ;
    }
}
