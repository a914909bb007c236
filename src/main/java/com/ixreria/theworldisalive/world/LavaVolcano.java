package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.entity.LavaLaserEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The lava volcano, built as a landform.
 *
 * <p>The mountain is a radially defined surface with a noisy outline, a roughened slope, a
 * crater holding lava and five flow channels down the flank.</p>
 *
 * <p>It is built column by column across ticks as a block job; the eruption follows once the
 * whole mountain is in place.</p>
 */
public final class LavaVolcano {
    /** How far from the player the site is searched. */
    private static final int MIN_DISTANCE = 170;
    private static final int MAX_DISTANCE = 300;

    /** Flank radius, and the height of the summit above the ground it is built on. */
    private static final int RADIUS = 54;
    private static final int HEIGHT = 48;
    /** Crater radius and depth. */
    private static final int CRATER_RADIUS = 13;
    private static final int CRATER_DEPTH = 19;

    /** Ticks between the finished build and the eruption. */
    private static final int ERUPTION_DELAY = 120;
    private static final int FLAGS = 18;

    private static final int FLOWS = 5;

    private static final BlockState BLACKSTONE = Blocks.f_50730_.m_49966_();
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState SMOOTH_BASALT = Blocks.f_152597_.m_49966_();
    private static final BlockState TUFF = Blocks.f_152496_.m_49966_();
    private static final BlockState DEEPSLATE = Blocks.f_152550_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState MAGMA = Blocks.f_50450_.m_49966_();
    private static final BlockState OBSIDIAN = Blocks.f_50080_.m_49966_();
    private static final BlockState LAVA = Blocks.f_49991_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private LavaVolcano() {
    }

    /** Find a flat site for the mountain and queue it for budgeted construction. */
    public static BlockPos summon(ServerLevel level, BlockPos near) {
        // The last argument, 10, is passed through to the flat-site search.
        BlockPos site = TerrainSites.findFlat(level, near, MIN_DISTANCE, MAX_DISTANCE, RADIUS, 10);
        // A random angle in [0, 2π) that turns all five flow channels together.
        BlockJobs.submit(level, new BuildJob(site, level.m_213780_().m_188501_() * (float) (Math.PI * 2.0)));
        return site;
    }

    // ---- the terrain -------------------------------------------------------

    private static final class BuildJob implements BlockJobs.Job {
        private final BlockPos site;
        private final float flowSeed;
        private final int rimRise;
        private int cursor;

        private BuildJob(BlockPos site, float flowSeed) {
            this.site = site;
            this.flowSeed = flowSeed;
            // The rim height above the foot, from the slope curve at the crater edge. With 13 and
            // 54: 48 × (0.759)^1.7 ≈ 30.
            this.rimRise = (int) Math.round(HEIGHT * Math.pow(1.0 - CRATER_RADIUS / (double) RADIUS, 1.7));
        }

        @Override
        public boolean run(ServerLevel level, int budget) {
            // The job covers a 109 × 109 square, 11881 columns, row by row along x. The cursor
            // survives between ticks.
            int span = RADIUS * 2 + 1;
            int total = span * span;
            BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
            int spent = 0;

            // Budget is counted in column cost, roughly blocks written. The last column may
            // overshoot the budget.
            while (cursor < total && spent < budget) {
                int index = cursor++;
                spent += column(level, c, site.m_123341_() - RADIUS + index % span,
                        site.m_123343_() - RADIUS + index / span);
            }
            // The eruption is scheduled only after the final column is placed.
            if (cursor < total) {
                return false;
            }
            scheduleEruption(level);
            return true;
        }

        /** @return the cost of this column against the budget, at least one. */
        private int column(ServerLevel level, BlockPos.MutableBlockPos c, int wx, int wz) {
            float dx = wx - site.m_123341_();
            float dz = wz - site.m_123343_();
            float r = Mth.m_14116_(dx * dx + dz * dz);
            float angle = (float) Math.atan2(dz, dx);

            // The flank's own outline, so the mountain does not stand inside a circle.
            float outline = RADIUS * (0.74f + 0.26f * noise(
                    Mth.m_14089_(angle) * 40.0f, Mth.m_14031_(angle) * 40.0f, 7, 26.0f));
            if (r > outline) {
                return 1;
            }

            float t = 1.0f - r / outline;
            // Gentle at the foot, steeper toward the summit.
            float rise = (float) (HEIGHT * Math.pow(t, 1.7));
            // Roughen the height a little.
            float rough = 0.88f + 0.24f * noise(wx, wz, 13, 17.0f);
            rise *= rough;

            int ground = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, wx, wz);
            // t = 0 at the outline and 1 at the centre. The foot therefore blends from the local
            // ground up to the site's height, and the edges meet the terrain.
            float footHere = Mth.m_14179_(t, ground, site.m_123342_());
            int summit = Math.round(footHere + rise);
            int lavaTop = Integer.MIN_VALUE;

            if (r < CRATER_RADIUS) {
                // The crater floor drops from the rim toward the centre.
                float bowl = 1.0f - r / CRATER_RADIUS;
                // The rim sits rimRise above the foot at the crater edge. The floor drops
                // quadratically to rimY - 19 at the centre, and the lava reaches rimY - 14.
                int rimY = Math.round(Mth.m_14179_(1.0f - CRATER_RADIUS / outline, ground, site.m_123342_()) + rimRise);
                summit = rimY - Math.round(CRATER_DEPTH * bowl * bowl);
                lavaTop = rimY - CRATER_DEPTH + 5;
            }

            // Keep the column inside the build height.
            int floor = level.m_141937_() + 1;
            int ceiling = level.m_151558_() - 1;
            // Solid rock starts two below the lower of ground and summit, so the mountain is
            // seated and no gap is left over low ground.
            int solidFrom = Mth.m_14045_(Math.min(ground, summit) - 2, floor, ceiling);
            summit = Mth.m_14045_(summit, floor, ceiling);

            for (int y = solidFrom; y <= summit; y++) {
                c.m_122178_(wx, y, wz);
                RitualScene.write(level, c, material(wx, y, wz, summit, rise, r, angle));
            }

            // Inside the crater: lava up to its level, then air to just above the rim.
            if (lavaTop != Integer.MIN_VALUE) {
                int rimTop = Mth.m_14045_(Math.round(footHere + rimRise) + 2, floor, ceiling);
                for (int y = summit + 1; y <= rimTop; y++) {
                    c.m_122178_(wx, y, wz);
                    RitualScene.write(level, c, y <= lavaTop ? LAVA : AIR);
                }
                // Cost is the height of the column touched, never under 1, so empty or clamped
                // columns still advance the budget.
                return Math.max(1, rimTop - solidFrom);
            }

            // Clear a few blocks above the slope.
            int clearTo = Math.min(summit + 5, ceiling);
            for (int y = summit + 1; y <= clearTo; y++) {
                c.m_122178_(wx, y, wz);
                if (!level.m_8055_(c).m_60795_()) {
                    RitualScene.write(level, c, AIR);
                }
            }
            return Math.max(1, clearTo - solidFrom);
        }

        /** The material a column's cell is made of: core, crater rock, ash skirt, or a lobe. */
        private BlockState material(int x, int y, int z, int summit, float rise, float r, float angle) {
            int height = summit - y;
            float slope = Mth.m_14036_(rise / HEIGHT, 0.0f, 1.0f);
            // Rock structure runs at a coarse scale so the face is plates, not speckle.
            float grain = noise(x + y * 3.0f, z - y * 2.0f, 23, 6.0f);

            // More than five blocks beneath the surface is hidden core.
            if (height > 5) {
                return grain > 0.55f ? DEEPSLATE : TUFF;
            }

            // A 16-block radius, a little past the 13-block crater, so the rim skin is magma too.
            if (r < 16.0f) {
                // Magma skin over obsidian in and around the crater.
                return height <= 1 ? MAGMA : OBSIDIAN;
            }

            if (isFlow(x, z, angle, slope) && height <= 1) {
                return grain > 0.4f ? MAGMA : OBSIDIAN;
            }

            if (slope < 0.16f) {
                return grain > 0.62f ? GRAVEL : grain > 0.3f ? TUFF : BLACKSTONE;
            }

            // Higher up the slope turns to basalt.
            if (slope < 0.62f) {
                return grain > 0.58f ? BASALT : BLACKSTONE;
            }
            return grain > 0.5f ? SMOOTH_BASALT : BASALT;
        }

        /** Five channels of molten rock down the flank. */
        private boolean isFlow(int x, int z, float angle, float slope) {
            // Channels appear only on the mid slope, not on the summit or at the gentle foot.
            if (slope > 0.92f || slope < 0.12f) {
                return false;
            }
            // Noise in the angle makes the channels wander.
            float wander = (noise(x, z, 31, 9.0f) - 0.5f) * 0.32f;
            for (int i = 0; i < FLOWS; i++) {
                float flow = flowSeed + i * (float) (Math.PI * 2.0) / FLOWS;
                // The angle difference is wrapped into one turn in degrees. Within 7° of any of
                // the five evenly spaced directions counts as a channel.
                float off = Mth.m_14154_(Mth.m_14177_((float) Math.toDegrees(angle - flow + wander)));
                if (off < 7.0f) {
                    return true;
                }
            }
            return false;
        }

        /** After construction: six seconds until the lava begins. */
        private void scheduleEruption(ServerLevel level) {
            // Just above the crater's lava, at site height + 30 - 19 + 6, which is 17 above the
            // site.
            int summit = Math.round(site.m_123342_() + rimRise - CRATER_DEPTH + 6.0f);
            BlockPos mouth = new BlockPos(site.m_123341_(), summit, site.m_123343_());

            BlockJobs.schedule(level, ERUPTION_DELAY, () -> erupt(level, mouth));
        }
    }

    // ---- the eruption ------------------------------------------------------

    private static void erupt(ServerLevel level, BlockPos mouth) {
        RitualScene.addActor(level, LavaLaserEntity.create(level, mouth));
        level.m_5594_(null, mouth, SoundEvents.f_11913_, SoundSource.BLOCKS, 12.0F, 0.35F);
        level.m_5594_(null, mouth, SoundEvents.f_12030_, SoundSource.BLOCKS, 12.0F, 0.5F);
    }

    // ---- the shape ----------------------------------------------------------

    /** Smooth value noise in the plane, deterministic in the cell coordinates. */
    private static float noise(float x, float z, int salt, float cell) {
        float fx = x / cell;
        float fz = z / cell;
        int x0 = Mth.m_14143_(fx);
        int z0 = Mth.m_14143_(fz);
        // Smoothstep eases the blend between cell corners so no creases show at the cell edges.
        float tx = smoothstep(fx - x0);
        float tz = smoothstep(fz - z0);

        float a = hash(x0, z0, salt);
        float b = hash(x0 + 1, z0, salt);
        float c = hash(x0, z0 + 1, salt);
        float d = hash(x0 + 1, z0 + 1, salt);

        float ab = Mth.m_14179_(tx, a, b);
        float cd = Mth.m_14179_(tx, c, d);
        return Mth.m_14179_(tz, ab, cd);
    }

    private static float smoothstep(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    /** A cheap integer hash onto [0, 1]. */
    private static float hash(int x, int z, int salt) {
        // Overflow wraps on purpose. The result is deterministic in (x, z, salt), and the mask
        // maps it onto [0, 1].
        int h = x * 374761393 + z * 668265263 + salt * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return (h & 0xFFFF) / (float) 0xFFFF;
    }
}
