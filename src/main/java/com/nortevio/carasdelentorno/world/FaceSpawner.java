/*
 * Chooses where a single face structure appears in the overworld and moves it over time.
 * tryHiddenSpawn places one on demand for a player, while tickLifecycle runs once a second to
 * adopt an existing core, create a face or relocate the active one. Both search with findMountain
 * or findCave, require the spot to be out of view of every player within 96 blocks, build it
 * through FaceStructureBuilder.place and record the new core in FaceWorldData. The replacement is
 * built before the old face's terrain is restored, so a failed placement leaves the old face
 * standing. protects reports whether a position lies in a scripted face's zone or within 80 blocks
 * of the active core.
 */
package com.nortevio.carasdelentorno.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/// Finds a hidden mountain face or cave-wall face and keeps a single active face.
/// Cave faces are only searched for when the player is underground.
public final class FaceSpawner {
    /**
     * Outcomes reported by tryHiddenSpawn: CREATED on success, NO_TERRAIN when the search found
     * nothing, WATCHED when a player could see the spot, and BLOCKED when the builder rejected it.
     */
    public enum SpawnResult { CREATED, NO_TERRAIN, WATCHED, TOO_CLOSE, BLOCKED }
    /**
     * Lifetimes are in ticks: at least 2400, plus up to 2400 more, so at 20 ticks per second a
     * face stays two to four minutes before relocation is considered.
     */
    private static final long MIN_LIFETIME = 20L * 120L;
    private static final long LIFETIME_VARIATION = 20L * 120L;
    /**
     * Squared so it compares directly with squared distances: no living non-spectator player may
     * be within 64 blocks of a cave wall candidate.
     */
    private static final double MIN_CAVE_PLAYER_DISTANCE_SQR = 64.0 * 64.0;

    private FaceSpawner() {}

    public static SpawnResult tryHiddenSpawn(ServerPlayer player, FaceType type, boolean ignoreViewDistance) {
        ServerLevel level = player.m_284548_();
        // The seed mixes a fixed constant, the player's UUID high bits, the packed block position,
        // this time bucket and the type. At game time 12345 the normal bucket is 123, so repeated
        // calls from the same spot until tick 12399 retry the same candidates. With
        // ignoreViewDistance the bucket is one tick and the search budgets grow.
        long seedTime = level.m_46467_() / (ignoreViewDistance ? 1L : 100L);
        RandomSource random = RandomSource.m_216335_(
                0x9e89ed0b18cf73fcL
                        ^ player.m_20148_().getMostSignificantBits()
                        ^ player.m_20183_().m_121878_()
                        ^ seedTime
                        ^ (long) type.ordinal() * -7046029254386353131L);

        Candidate candidate = type == FaceType.CAVE
                ? findCave(level, player, random, ignoreViewDistance ? 220 : 90, ignoreViewDistance)
                : findMountain(level, player, random, ignoreViewDistance ? 140 : 56);
        if (candidate == null) return SpawnResult.NO_TERRAIN;
        // The search only tested the requesting player's view, so this also rejects spots that any
        // other nearby player is looking toward.
        if (!outsideEveryPlayersView(level, candidate.origin())) return SpawnResult.WATCHED;

        FaceWorldData data = FaceWorldData.get(level);
        // Read before placing so the old core is still known afterwards; activeCore also clears a
        // stale saved record.
        FaceCoreBlockEntity oldFace = activeCore(level, data);
        BlockPos newCore = FaceStructureBuilder.place(
                level, candidate.origin(), candidate.facing(), type, data.nextModelVariant());
        if (newCore == null) return SpawnResult.BLOCKED;
        // Destroy the previous active face only after its replacement is complete.
        if (oldFace != null && !oldFace.m_58899_().equals(newCore)) {
            oldFace.restoreOriginalTerrain(level);
        }
        // activate also flips the model variant, so consecutive faces alternate between the two
        // models.
        data.activate(newCore, nextRelocation(level));
        return SpawnResult.CREATED;
    }

    public static void tickLifecycle(ServerLevel level) {
        // Only the overworld is handled, and only on game ticks divisible by 20.
        if (!level.m_46472_().equals(Level.f_46428_) || level.m_46467_() % 20L != 0L) return;
        List<ServerPlayer> players = level.m_6907_().stream()
                .filter((ServerPlayer player) -> !player.m_5833_() && player.m_6084_())
                .toList();
        if (players.isEmpty()) return;
        FaceWorldData data = FaceWorldData.get(level);
        FaceCoreBlockEntity active = activeCore(level, data);
        long now = level.m_46467_();

        // With no valid active record, an already-loaded unscripted core is adopted first and any
        // extra relocatable ones are restored. A new face is placed only when no such core exists.
        if (active == null) {
            var existing = FaceCoreBlockEntity.loadedIn(level).stream()
                    .filter((FaceCoreBlockEntity core) -> !core.isScripted())
                    .toList();
            if (!existing.isEmpty()) {
                active = existing.get(0);
                data.activate(active.m_58899_(), nextRelocation(level));
                for (int i = 1; i < existing.size(); i++) {
                    FaceCoreBlockEntity duplicate = existing.get(i);
                    if (duplicate.canRelocate(level)) duplicate.restoreOriginalTerrain(level);
                }
                return;
            }
            Candidate candidate = closestCandidate(level, players, false);
            if (candidate != null) placeLifecycleFace(level, data, candidate);
            return;
        }

        // Keeps a single face: on every pass, any other loaded core that allows relocation has its
        // terrain restored.
        for (FaceCoreBlockEntity core : FaceCoreBlockEntity.loadedIn(level)) {
            if (core != active && core.canRelocate(level)) core.restoreOriginalTerrain(level);
        }
        // Relocation waits for the scheduled time, and the active core's canRelocate can veto it
        // on each pass.
        if (now < data.nextRelocationAt() || !active.canRelocate(level)) return;
        Candidate candidate = closestCandidate(level, players, false);
        // The new site must be at least 96 blocks from the current core. If no site qualifies, the
        // next try is set 200 ticks (ten seconds) later.
        if (candidate == null || candidate.origin().m_123331_(active.m_58899_()) < 96.0 * 96.0) {
            data.postpone(now + 200L);
            return;
        }
        BlockPos replacement = FaceStructureBuilder.place(
                level, candidate.origin(), candidate.facing(), candidate.type(), data.nextModelVariant());
        if (replacement == null) {
            data.postpone(now + 200L);
            return;
        }
        // The old face is removed only after the replacement core exists.
        active.restoreOriginalTerrain(level);
        data.activate(replacement, nextRelocation(level));
    }

    private static boolean placeLifecycleFace(ServerLevel level, FaceWorldData data, Candidate candidate) {
        BlockPos core = FaceStructureBuilder.place(
                level, candidate.origin(), candidate.facing(), candidate.type(), data.nextModelVariant());
        if (core == null) return false;
        data.activate(core, nextRelocation(level));
        return true;
    }

    private static long nextRelocation(ServerLevel level) {
        // nextInt(2401) yields 0 to 2400, so the result lies between now + 2400 and now + 4800.
        return level.m_46467_() + MIN_LIFETIME + level.f_46441_.m_188503_((int) LIFETIME_VARIATION + 1);
    }

    /**
     * Checks the saved record against the world. If the position is outside the world's bounds or
     * has no face core block entity, the record is cleared, so callers see no active face.
     */
    private static FaceCoreBlockEntity activeCore(ServerLevel level, FaceWorldData data) {
        if (!data.hasActiveFace()) return null;
        BlockPos core = data.activeCorePos();
        if (!level.m_46739_(core)) {
            data.clearActive();
            return null;
        }
        BlockEntity entity = level.m_7702_(core);
        if (!(entity instanceof FaceCoreBlockEntity face)) {
            data.clearActive();
            return null;
        }
        return face;
    }

    /**
     * The radius test uses only saved data, so it applies even when the active core's chunk is not
     * loaded.
     */
    public static boolean protects(ServerLevel level, BlockPos position) {
        for (FaceCoreBlockEntity face : FaceCoreBlockEntity.loadedIn(level)) {
            if (face.protectsScripted(position)) return true;
        }
        FaceWorldData data = FaceWorldData.get(level);
        return data.hasActiveFace()
                && data.activeCorePos().m_123331_(position) <= 80.0 * 80.0;
    }

    private static Candidate closestCandidate(ServerLevel level, List<ServerPlayer> players, boolean ignoreViewDistance) {
        Candidate best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            // The seed changes every 20 ticks and differs per player through the UUID low bits.
            // The mountain and cave searches share one random, so the cave attempts continue the
            // sequence the mountain search left.
            long seedTime = level.m_46467_() / 20L + player.m_20148_().getLeastSignificantBits();
            RandomSource random = RandomSource.m_216335_(0x9e89ed0b18cf73fcL ^ seedTime);
            Candidate mountain = findMountain(level, player, random, ignoreViewDistance ? 140 : 72);
            Candidate cave = playerIsInCave(player)
                    ? findCave(level, player, random, ignoreViewDistance ? 240 : 120, ignoreViewDistance)
                    : null;
            for (Candidate candidate : new Candidate[] { mountain, cave }) {
                // Among unwatched candidates, the one closest to any living player wins.
                if (candidate == null || !outsideEveryPlayersView(level, candidate.origin())) continue;
                double distance = nearestPlayerDistanceSqr(level, candidate.origin());
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    private static double nearestPlayerDistanceSqr(ServerLevel level, BlockPos position) {
        double nearest = Double.MAX_VALUE;
        // With no eligible player the result stays Double.MAX_VALUE, which never beats the
        // starting best distance in closestCandidate.
        for (ServerPlayer player : level.m_6907_()) if (!player.m_5833_() && player.m_6084_())
            nearest = Math.min(nearest, player.m_20238_(Vec3.m_82512_(position)));
        return nearest;
    }

    public static boolean playerIsInCave(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos position = player.m_20183_();
        // A player counts as in a cave only if the block above the feet cannot see the sky.
        if (level.m_45527_(position.m_7494_())) return false;
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                position.m_123341_(), position.m_123343_());
        // The feet must also be more than 6 blocks below the column's top. With the heightmap at
        // 70, a player at y 63 qualifies and one at y 64 does not.
        return position.m_123342_() < surface - 6;
    }

    private static Candidate findMountain(ServerLevel level, ServerPlayer player, RandomSource random, int attempts) {
        Vec3 eye = player.m_146892_();
        for (int i = 0; i < attempts; i++) {
            double angle = hiddenAngle(player, random);
            // nextInt(73) gives 0 to 72, so columns are 44 to 116 blocks away.
            int distance = 44 + random.m_188503_(73);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            BlockPos column = new BlockPos(x, player.m_146904_(), z);
            if (!level.m_46805_(column)) continue;
            // Subtracting one turns the heightmap value, the first free y, into the topmost solid
            // block.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            if (y < level.m_5736_() + 32) continue;
            ServerPlayer nearest = nearestPlayer(level, x, y, z, player);
            // The face looks toward whichever player is nearest the column, not necessarily the
            // requester.
            Direction facing = horizontalToward(x, z, nearest.m_20185_(), nearest.m_20189_());
            int aheadX = x + facing.m_122429_() * 18;
            int aheadZ = z + facing.m_122431_() * 18;
            if (!level.m_46805_(new BlockPos(aheadX, y, aheadZ))) continue;
            int aheadY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, aheadX, aheadZ) - 1;
            // This needs a cliff: the ground 18 blocks ahead must be at least 40 blocks lower. A
            // top at y 150 needs ground ahead at y 110 or below.
            if (y - aheadY < 40) continue;
            Direction side = facing.m_122427_();
            int leftY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x + side.m_122429_() * 10, z + side.m_122431_() * 10) - 1;
            int rightY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x - side.m_122429_() * 10, z - side.m_122431_() * 10) - 1;
            // The ground 10 blocks to each side may be at most 18 below the top, so the ridge
            // extends sideways.
            if (leftY < y - 18 || rightY < y - 18) continue;
            int up = FaceType.MOUNTAIN.radiusY() - 3;
            // MOUNTAIN radiusY is 24, so the origin sits 21 blocks below the top and 2 blocks
            // toward the facing.
            BlockPos origin = new BlockPos(x, y - up, z).m_5484_(facing, 2);
            if (!level.m_46739_(origin) || !isOutsideView(player, origin)) continue;
            // The origin's center must also be at least 12 blocks from the player's eyes.
            if (eye.m_82554_(Vec3.m_82512_(origin)) < 12.0) continue;
            if (hasDeepMountainBacking(level, origin, facing) && hasExposedMountainWall(level, origin, facing)) {
                return new Candidate(origin, facing, FaceType.MOUNTAIN);
            }
        }
        return null;
    }

    /**
     * Samples 9 heights by 5 lateral offsets, 45 points, 10 blocks behind the surface. Any sample
     * outside the world or in an unloaded chunk rejects the site. Passing needs 72%, so 33 of 45
     * must be occluding, fluid-free and without a block entity.
     */
    private static boolean hasDeepMountainBacking(ServerLevel level, BlockPos origin, Direction facing) {
        int occupied = 0;
        int checked = 0;
        for (int y = -20; y <= 20; y += 5) for (int x = -8; x <= 8; x += 4) {
            BlockPos sample = FaceGeometry.at(origin, facing, x, y, -10);
            if (!level.m_46739_(sample) || !level.m_46805_(sample)) return false;
            BlockState state = level.m_8055_(sample);
            if (state.m_60815_() && state.m_60819_().m_76178_() && !state.m_155947_()) {
                occupied++;
            }
            checked++;
        }
        return occupied * 100 >= checked * 72;
    }

    /**
     * Samples 11 heights by 5 offsets, 55 points. A point is exposed when a surface depth is found
     * and the four blocks outward from it are air or non-occluding. Points with no surface still
     * count in the totals. Passing needs 42 of 55 overall and 10 of the 15 lowest points (y at
     * most -12).
     */
    private static boolean hasExposedMountainWall(ServerLevel level, BlockPos origin, Direction facing) {
        int exposed = 0;
        int total = 0;
        int lowExposed = 0;
        int lowTotal = 0;
        for (int y = -20; y <= 20; y += 4) for (int x = -8; x <= 8; x += 4) {
            int depth = FaceGeometry.findSurfaceDepth(level, origin, facing, x, y);
            total++;
            if (y <= -12) lowTotal++;
            if (depth == Integer.MIN_VALUE) continue;
            boolean open = true;
            for (int outward = 1; outward <= 4; outward++) {
                BlockState state = level.m_8055_(FaceGeometry.at(origin, facing, x, y, depth + outward));
                if (!state.m_60795_() && state.m_60815_()) {
                    open = false;
                    break;
                }
            }
            if (open) {
                exposed++;
                if (y <= -12) lowExposed++;
            }
        }
        return exposed * 100 >= total * 76 && lowExposed * 100 >= lowTotal * 65;
    }

    /**
     * Picks an air block behind the player, within 6 blocks of the player's height, without sky
     * access, out of view and reachable by line of sight. It then walks away from the nearest
     * player toward the first usable wall block.
     */
    private static Candidate findCave(ServerLevel level, ServerPlayer player, RandomSource random,
            int attempts, boolean ignoreViewDistance) {
        if (!playerIsInCave(player)) return null;
        for (int i = 0; i < attempts; i++) {
            double angle = hiddenAngle(player, random);
            // nextInt(47) gives 42 to 88 blocks and nextInt(41) gives 48 to 88.
            int distance = ignoreViewDistance ? 42 + random.m_188503_(47) : 48 + random.m_188503_(41);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int y = player.m_146904_() - 6 + random.m_188503_(13);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            BlockPos empty = new BlockPos(x, y, z);
            if (!level.m_46739_(empty) || !level.m_46805_(empty)
                    || !level.m_8055_(empty).m_60795_()
                    || level.m_45527_(empty) || !isOutsideView(player, empty)
                    || !hasCaveLineOfSight(level, player.m_146892_(), Vec3.m_82512_(empty))) continue;
            ServerPlayer nearest = nearestPlayer(level, x, y, z, player);
            Direction facing = horizontalToward(x, z, nearest.m_20185_(), nearest.m_20189_());
            Direction intoWall = facing.m_122424_();
            int wallReach = ignoreViewDistance ? 56 : 32;
            for (int step = 1; step <= wallReach; step++) {
                BlockPos wall = empty.m_5484_(intoWall, step);
                if (!level.m_46739_(wall) || !level.m_46805_(wall)) break;
                BlockState state = level.m_8055_(wall);
                // Air, fluid-holding blocks and blocks under open sky are stepped past. A block
                // entity or an unbreakable block (negative destroy speed) ends the walk.
                if (level.m_45527_(wall.m_7494_()) || state.m_60795_()
                        || !state.m_60819_().m_76178_()) continue;
                if (state.m_155947_() || state.m_60800_(level, wall) < 0.0F) break;
                // A wall block failing these checks does not end the walk; deeper blocks are still
                // tried.
                if (hasCaveWallBacking(level, wall, facing) && farEnoughFromEveryPlayer(level, wall)
                        && openSpaceInFront(level, wall, facing, ignoreViewDistance)) {
                    return new Candidate(wall, facing, FaceType.CAVE);
                }
            }
        }
        return null;
    }

    /**
     * Samples 7 heights by 5 lateral offsets at depths 0, 4 and 8 into the wall, 105 points. Any
     * sample outside the world or in an unloaded chunk fails the check. Passing needs 52%, so 55
     * solid, occluding, fluid-free samples without a block entity.
     */
    private static boolean hasCaveWallBacking(ServerLevel level, BlockPos wall, Direction facing) {
        Direction side = facing.m_122427_();
        int occupied = 0;
        int checked = 0;
        for (int y = -18; y <= 18; y += 6) for (int x = -8; x <= 8; x += 4) for (int depth = 0; depth >= -8; depth -= 4) {
            BlockPos sample = wall.m_5484_(side, x).m_6630_(y).m_5484_(facing, depth);
            if (!level.m_46739_(sample) || !level.m_46805_(sample)) return false;
            BlockState state = level.m_8055_(sample);
            if (!state.m_60795_() && state.m_60815_() && state.m_60819_().m_76178_()
                    && !state.m_155947_()) occupied++;
            checked++;
        }
        return occupied * 100 >= checked * 52;
    }

    /**
     * Samples about two points per block along the segment. Starting at i = 2 skips points near
     * the eyes, and progress never reaches 1, so the target block itself is not tested. At
     * distance 50 that is 100 steps and checks i = 2 to 99. Under one block the loop does not run
     * and the result is true.
     */
    private static boolean hasCaveLineOfSight(ServerLevel level, Vec3 from, Vec3 to) {
        double distance = from.m_82554_(to);
        int steps = Math.max(2, (int) Math.ceil(distance * 2.0));
        for (int i = 2; i < steps; i++) {
            double progress = (double) i / steps;
            Vec3 point = from.m_165921_(to, progress);
            BlockPos block = BlockPos.m_274446_(point);
            if (!level.m_46739_(block) || !level.m_46805_(block)) return false;
            BlockState state = level.m_8055_(block);
            if (!state.m_60795_() && state.m_60815_() && state.m_60819_().m_76178_()) return false;
        }
        return true;
    }

    /**
     * A grid of 7 rows by 5 columns is tested at 8 and 20 blocks out from the wall, 70 samples. At
     * least 34 must be air normally, or 18 with ignoreViewDistance.
     */
    private static boolean openSpaceInFront(ServerLevel level, BlockPos wall, Direction facing, boolean ignoreViewDistance) {
        int open = 0;
        Direction side = facing.m_122427_();
        for (int y = -21; y <= 21; y += 7) for (int x = -9; x <= 8; x += 4) {
            BlockPos middle = wall.m_5484_(facing, 8).m_5484_(side, x).m_6630_(y);
            BlockPos far = wall.m_5484_(facing, 20).m_5484_(side, x).m_6630_(y);
            if (level.m_8055_(middle).m_60795_()) {
                open++;
            }
            if (level.m_8055_(far).m_60795_()) {
                open++;
            }
        }
        return open >= (ignoreViewDistance ? 18 : 34);
    }

    /**
     * Spectators are included here, unlike the other player checks, and players beyond 96 blocks
     * are ignored.
     */
    private static boolean outsideEveryPlayersView(ServerLevel level, BlockPos position) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(Vec3.m_82512_(position)) <= 96.0 * 96.0
                    && !isOutsideView(player, position)) return false;
        }
        return true;
    }

    private static boolean farEnoughFromEveryPlayer(ServerLevel level, BlockPos position) {
        Vec3 target = Vec3.m_82512_(position);
        for (ServerPlayer other : level.m_6907_()) {
            if (!other.m_5833_() && other.m_6084_()
                    && other.m_20238_(target) < MIN_CAVE_PLAYER_DISTANCE_SQR) return false;
        }
        return true;
    }

    /**
     * The position counts as out of view when the angle between the look vector and the line to it
     * exceeds about 83 degrees (dot product below 0.12). A position at the eyes counts as seen.
     */
    private static boolean isOutsideView(ServerPlayer player, BlockPos position) {
        Vec3 sightLine = Vec3.m_82512_(position).m_82546_(player.m_146892_());
        if (sightLine.m_82556_() < 0.001) return false;
        return sightLine.m_82541_().m_82526_(player.m_20154_().m_82541_()) < 0.12;
    }

    /**
     * atan2(z, x) matches the cos/sin use of the callers, and adding pi points behind the player.
     * The offset spans ±0.425 pi, so samples fall in a 153-degree arc centred behind.
     */
    private static double hiddenAngle(ServerPlayer player, RandomSource random) {
        Vec3 look = player.m_20154_();
        double viewAngle = Math.atan2(look.f_82481_, look.f_82479_);
        double behind = viewAngle + Math.PI;
        return behind + (random.m_188500_() - 0.5) * Math.PI * 0.85;
    }

    private static Direction horizontalToward(double fromX, double fromZ, double toX, double toZ) {
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        // The dominant axis wins and ties go to the Z axis, so dx = 5 and dz = -5 give NORTH.
        if (Math.abs(dx) > Math.abs(dz)) return dx >= 0.0 ? Direction.EAST : Direction.WEST;
        return dz >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Starts from the fallback so the result is never null. Spectators are skipped, but other
     * players are not filtered by whether they are alive.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, double x, double y, double z, ServerPlayer fallback) {
        ServerPlayer best = fallback;
        double bestDistance = fallback.m_20275_(x, y, z);
        for (ServerPlayer candidate : level.m_6907_()) {
            if (candidate.m_5833_()) continue;
            double distance = candidate.m_20275_(x, y, z);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * For mountains the origin is the shifted surface point; for caves it is the wall block.
     * facing points out of the terrain toward the nearest player.
     */
    private record Candidate(BlockPos origin, Direction facing, FaceType type) {}
}
