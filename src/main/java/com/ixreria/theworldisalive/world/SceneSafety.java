package com.ixreria.theworldisalive.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds where a player may be put down by a scene: a collision-free spot for the player's box,
 * out of fluids, inside the world border and, unless flying is allowed, standing on something.
 * Nothing is ever built or removed to make room; an empty result means no such spot.
 */
final class SceneSafety {
    private SceneSafety() {}

    /** Nearest safe spot to a saved return point, else the surface of its column. */
    static Optional<Vec3> safePosition(ServerLevel level, ServerPlayer player, Vec3 preferred, boolean allowAir) {
        // Searches up to 8 blocks out and 8 blocks up or down.
        Optional<Vec3> near = search(level, player, preferred, 8, 8, allowAir, spot -> true);
        if (near.isPresent()) return near;
        // Fallback: clamp inside the world border and stand on the column's top block, lifting
        // up to 16 blocks when something overhangs it.
        WorldBorder border = level.m_6857_();
        // The clamp keeps the column at least one block inside each edge of the border.
        double x = Math.max(border.m_61955_() + 1.0D, Math.min(border.m_61957_() - 1.0D, preferred.f_82479_));
        double z = Math.max(border.m_61956_() + 1.0D, Math.min(border.m_61958_() - 1.0D, preferred.f_82481_));
        // Kept below the build limit so the border test and chunk load use a real height.
        BlockPos column = BlockPos.m_274561_(x, Math.min(level.m_151558_() - 1, preferred.f_82480_), z);
        if (!border.m_61937_(column)) return Optional.empty();
        // Loads the column's chunk so the heightmap and collision checks read real terrain.
        level.m_46745_(column);
        double top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, column.m_123341_(), column.m_123343_());
        for (int lift = 0; lift <= 16; lift++) {
            Vec3 emergency = new Vec3(x, top + lift, z);
            if (fits(level, player, emergency, allowAir)) return Optional.of(emergency);
        }
        return Optional.empty();
    }

    /** A standing spot on the sanctuary platform, within 4 blocks of its centre; no fallback. */
    static Optional<Vec3> platformPosition(ServerLevel level, ServerPlayer player, Vec3 platformCentre) {
        // The platform is a floor: arrivals are never put in the air beside it, whatever the
        // player's abilities.
        return search(level, player, platformCentre, 4, 3, false, spot -> true);
    }

    /** A standing spot near {@code from} with open air above the player for {@code clearHeight}. */
    static Optional<Vec3> ascentPosition(ServerLevel level, ServerPlayer player, Vec3 from, double clearHeight) {
        // This searches 8 blocks out and 4 up or down, and always requires standing.
        return search(level, player, from, 8, 4, false, spot -> {
            // The box is tested every block up the corridor; the player's box is taller than one
            // block, so no gap between tests is left unchecked.
            for (double rise = 1.0D; rise <= clearHeight; rise += 1.0D) {
                Vec3 up = spot.m_82520_(0.0D, rise, 0.0D);
                BlockPos feet = BlockPos.m_274561_(up.f_82479_, up.f_82480_, up.f_82481_);
                // The corridor counts as clear from the build limit upward.
                if (feet.m_123342_() + 2 >= level.m_151558_()) break;
                if (!level.m_45756_(player, box(player, up))) return false;
            }
            return true;
        });
    }

    /** A spot near {@code preferred} whose eye sees {@code focus}, standing unless the player flies. */
    static Optional<Vec3> viewingPosition(ServerLevel level, ServerPlayer player, Vec3 preferred, Vec3 focus) {
        // The eye's offset above the feet, moved with each candidate spot.
        Vec3 eye = player.m_146892_().m_82546_(player.m_20182_());
        // Players without gravity, or who are flying, may be placed in the air.
        boolean allowAir = player.m_20068_() || player.m_150110_().f_35935_;
        return search(level, player, preferred, 12, 6, allowAir, spot -> {
            Vec3 from = spot.m_82549_(eye);
            BlockHitResult hit = level.m_45547_(new ClipContext(from, focus, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // The focus is often the centre of a solid thing (a log, a wall), so the sight line
            // counts as clear when it is stopped within 4 blocks of it.
            return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(focus) <= 16.0D;
        });
    }

    /**
     * Tries spots around {@code preferred} nearest first, up to {@code radius} blocks out and
     * {@code rise} blocks up or down; at each distance the preferred height itself comes before
     * the whole block below it, so a player on a slab keeps the slab.
     */
    private static Optional<Vec3> search(ServerLevel level, ServerPlayer player, Vec3 preferred, int radius, int rise,
                                         boolean allowAir, Predicate<Vec3> accept) {
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Each column gets whole-block heights (flag 1), plus one entry at the exact preferred
            // height (flag 0). With radius 12 and rise 6 that is 25 × 25 × 14 = 8750 candidates.
            for (int dy = -rise; dy <= rise; dy++) offsets.add(new int[]{dx, dz, dy, 1});
            offsets.add(new int[]{dx, dz, 0, 0});
        }
        // For example a spot one block to the side (distance 1) is tried before one five blocks
        // straight up (distance 25).
        offsets.sort(Comparator.<int[]>comparingInt(o -> o[0] * o[0] + o[1] * o[1] + o[2] * o[2]).thenComparingInt(o -> o[3]));
        // floor, not a cast, so negative heights round down.
        int base = (int) Math.floor(preferred.f_82480_);
        for (int[] offset : offsets) {
            double x = preferred.f_82479_ + offset[0], z = preferred.f_82481_ + offset[1];
            double y = offset[3] == 0 ? preferred.f_82480_ : base + offset[2];
            // y is clamped only for the border test and chunk load. fits still rejects heights
            // outside the world.
            BlockPos column = BlockPos.m_274561_(x, Math.max(level.m_141937_(), Math.min(level.m_151558_() - 1, y)), z);
            if (!level.m_6857_().m_61937_(column)) continue;
            // Each candidate's chunk is loaded before the collision test.
            level.m_46745_(column);
            Vec3 spot = new Vec3(x, y, z);
            if (fits(level, player, spot, allowAir) && accept.test(spot)) return Optional.of(spot);
        }
        return Optional.empty();
    }

    private static boolean fits(ServerLevel level, ServerPlayer player, Vec3 spot, boolean allowAir) {
        BlockPos feet = BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        // The feet block and the two blocks above it must lie below the build limit.
        if (feet.m_123342_() < level.m_141937_() || feet.m_123342_() + 2 >= level.m_151558_()) return false;
        // The feet's chunk must be loaded.
        if (!level.m_6857_().m_61937_(feet) || !level.m_46805_(feet)) return false;
        // No water or lava at the feet or the head.
        if (!level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7494_()).m_76178_()) return false;
        AABB box = box(player, spot);
        if (!level.m_45756_(player, box)) return false;
        // Standing means the box, lowered a fifth of a block, would touch something.
        return allowAir || !level.m_45756_(player, box.m_82383_(new Vec3(0.0D, -0.2D, 0.0D)));
    }

    /** The player's collision box moved so its feet are at {@code spot}. */
    private static AABB box(ServerPlayer player, Vec3 spot) {
        // The box is shifted by the difference between the spot and the player's current position.
        return player.m_20191_().m_82383_(spot.m_82546_(player.m_20182_()));
    }
}
