/*
 * Builds gore scenes in a server level by editing blocks and spawning tagged entities, and
 * rebuilds them without stacking copies. Each builder creates a Scene. Its constructor first
 * reverts that scene's recorded edits and removes entities carrying its tag. Each later block
 * change is then logged as Before/After NBT, and finish writes the log back into the Journal saved
 * data. The Journal keeps three compounds: block edit lists, root positions per scene name, and
 * positions to leave alone. Column probes (wall, ground, headGround) place all geometry relative
 * to existing terrain, and cleanupLegacy or removeLegacyOrgans runs before a build.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.entity.BloodStainEntity;
import com.ixreria.theworldisalive.entity.BrainEntity;
import com.ixreria.theworldisalive.entity.EyeEntity;
import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.entity.HeartEntity;
import com.ixreria.theworldisalive.util.NotchGutPaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Phase5Scenes {
    /**
     * Every entity spawned through Scene.add gets TAG plus the scene name. restore removes
     * entities by that exact tag, while removeLegacyOrgans spares any entity whose tag merely
     * starts with TAG.
     */
    private static final String TAG = "phase5_scene_";

    private Phase5Scenes() {
    }

    /**
     * Looks for the first wall along +z from a point 4 blocks in -x and 1 up from NOTCH. Falls
     * back to NOTCH itself when wall finds nothing within its 64-block scan.
     */
    static BlockPos notchViewingFocus(ServerLevel level) {
        BlockPos surface = wall(level, Phase5.NOTCH.m_7918_(-4, 1, 0));
        return surface == null ? Phase5.NOTCH : surface;
    }

    /**
     * A stored "tree" root is reused by Scene, so a rebuild lands on the same base even if the
     * ground there has since changed.
     */
    public static void tree(ServerLevel level) {
        cleanupLegacy(level, false);
        var scene = new Scene(level, "tree", Phase5.CAVE.m_7918_(8, 0, 8));
        var base = scene.base;

        // Over a 6x3 footprint (x -1..4, z -1..1), fills only the non-m_60838_ cells in the four
        // layers below base. The y=-1 layer uses one block and deeper layers another. The two
        // layers at and above base are then overwritten.
        for (int x = -1; x <= 4; x++) for (int z = -1; z <= 1; z++) {
            for (int y = -4; y < 0; y++) {
                var p = base.m_7918_(x, y, z);
                if (!level.m_8055_(p).m_60838_(level, p)) {
                    scene.put(p, y == -1 ? Blocks.f_50440_.m_49966_() : Blocks.f_50493_.m_49966_());
                }
            }
            scene.put(base.m_7918_(x, 0, z), Blocks.f_50016_.m_49966_());
            scene.put(base.m_7918_(x, 1, z), Blocks.f_50016_.m_49966_());
        }
        // x=-1 gets a Y-axis pillar and x=1 and x=2 get X-axis pillars, so one piece stands
        // upright while the others lie along x.
        for (int x : new int[] {-1, 1, 2}) {
            scene.put(base.m_7918_(x, 0, 0), Blocks.f_50001_.m_49966_()
                    .m_61124_(RotatedPillarBlock.f_55923_, x == -1 ? Direction.Axis.Y : Direction.Axis.X));
        }
        // Leaves go at y=1 for x=2..3 and at y=0 for x=4, with the (4,±1) corners skipped so the
        // far end narrows. The f_54419_ property is set true on each one.
        for (int x = 2; x <= 4; x++) for (int z = -1; z <= 1; z++) {
            if (x != 4 || Math.abs(z) != 1) {
                var p = base.m_7918_(x, x < 4 ? 1 : 0, z);
                scene.put(p, Blocks.f_50052_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
            }
        }
        pool(scene, base, 4, 3);
        scene.add(BloodStainEntity.createOnBlock(level, base.m_7918_(-1, 0, 0), false));
        scene.add(BloodStainEntity.createOnBlock(level, base.m_7918_(1, 0, 0), false));
        scene.add(HeartEntity.createFallenTreeHeart(level, base));
        // finish must be the last call; edits made after it are never written to the journal and
        // would not be undone by the next rebuild.
        scene.finish();
    }

    /**
     * Returns false without changing any blocks when no site qualifies.
     */
    public static boolean head(ServerLevel level) {
        // All methods use the same data name, so they share one Journal instance.
        var journal = level.m_8895_().m_164861_(Journal::load, Journal::new, "phase5_scenes_v3");
        var original = new HashMap<BlockPos, BlockState>();
        // Rebuilds the terrain as it was before the previous head build. A recorded edit counts
        // only while the block still equals its After state, and then its Before state is used.
        // Elsewhere the live state is read, so blocks changed by others since then are taken as
        // they are now.
        for (var t : journal.blocks.m_128437_("head", 10)) {
            var e = (CompoundTag) t;
            var p = BlockPos.m_122022_(e.m_128454_("Pos"));
            var after = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), e.m_128469_("After"));
            if (level.m_8055_(p).equals(after)) {
                original.put(p, NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), e.m_128469_("Before")));
            }
        }
        Function<BlockPos, BlockState> terrain = p -> original.getOrDefault(p, level.m_8055_(p));

        // The site search must run on this reconstructed view, because the old head blocks are
        // reverted only later, inside the Scene constructor. A footprint cell is dry when it and
        // the cell above hold no fluid and the cell below passes m_60838_.
        var base = findHeadSite(Phase5.CAVE.m_7918_(-2, 0, 2),
                p -> ground(level, p, terrain),
                p -> terrain.apply(p).m_60819_().m_76178_()
                        && terrain.apply(p.m_7494_()).m_60819_().m_76178_()
                        && terrain.apply(p.m_7495_()).m_60838_(level, p.m_7495_()));
        if (base == null) return false;
        // Runs only after a site has been found, so a failed search leaves the legacy cleanup flag
        // unset.
        cleanupLegacy(level, true);
        // The Scene constructor never reuses a stored root for "head". The root is overwritten
        // here with the packed site just chosen, which headCenter later reads.
        var scene = new Scene(level, "head", Phase5.CAVE.m_7918_(-2, 0, 2));
        scene.journal.roots.m_128356_("head", base.m_121878_());
        // headPos negates both offsets, so (2,0,7) means 2 blocks toward -x and 7 toward -z from
        // base. headGround forces the probe to CAVE's height.
        var brainFloor = headGround(level, headPos(base, 2, 0, 7));
        var bellyFloor = headGround(level, headPos(base, 2, 0, 14));

        // The ground height of the whole 19x27 rectangle is cached before any block is placed, so
        // the filling pass below never probes its own stone.
        var supports = new HashMap<BlockPos, Integer>();
        for (int x = -9; x <= 9; x++) for (int z = -13; z <= 13; z++) {
            var p = headPos(base, x, 0, z);
            supports.put(p, headGround(level, p).m_123342_());
        }
        // Only columns inside the ellipse x²/81 + z²/169 ≤ 1 are filled. For example, (9,0) gives
        // exactly 1.0 and is kept, while (9,1) gives 1.006 and is skipped.
        for (int x = -9; x <= 9; x++) for (int z = -13; z <= 13; z++) {
            double d = (x * x) / 81.0 + (z * z) / 169.0;
            if (d > 1.0) continue;
            // A column runs from lowest up to roof. If the ground sits 3 below base under a roof
            // of 6, it fills y -3..6. If the ground is above the roof, lowest equals roof and only
            // one block is placed.
            int roof = headRoof(x, z), floor = supports.get(headPos(base, x, 0, z));
            int lowest = Math.min(roof, floor - base.m_123342_());
            for (int y = lowest; y <= roof; y++) {
                // localY measures height above the brain floor. A cell becomes empty if it lies in
                // the brain ellipse centred at (2,7) below 3.8, in the cord channel (z ≥ 8, x
                // 0..5) below 2.9, or in the scar band where the floorMod hash is nonzero.
                double localY = base.m_123342_() + y - brainFloor.m_123342_();
                boolean brainPocket = ((x - 2) * (x - 2)) / 12.3 + ((z - 7) * (z - 7)) / 13.7 < 1.1
                        && localY >= 0.0 && localY < 3.8;
                boolean cord = z >= 8 && x >= 0 && x <= 5 && localY >= 0.0 && localY < 2.9;
                boolean displacementScar = z >= 9 && x >= -1 && x <= 6 && localY >= 1.0 && localY < 3.0
                        && Math.floorMod(x * 13 + z * 7, 3) != 0;
                scene.put(headPos(base, x, y, z), (brainPocket || cord || displacementScar)
                        ? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_());
            }
        }
        // At lateral ±3, opens a 3x3 patch (z -5..-3) at roof height and fills the cell below it.
        // It also raises one block above the roof at z=-6. That last put repeats for every x and z
        // in the patch, but it lands on only three distinct cells.
        for (int side : new int[] {-3, 3}) {
            for (int x = -1; x <= 1; x++) for (int z = -5; z <= -3; z++) {
                int px = side + x, roof = headRoof(px, z);
                scene.put(headPos(base, px, roof, z), Blocks.f_50016_.m_49966_());
                scene.put(headPos(base, px, roof - 1, z), Blocks.f_50069_.m_49966_());
                scene.put(headPos(base, px, headRoof(px, -6) + 1, -6), Blocks.f_50069_.m_49966_());
            }
        }
        // Adds blocks above the roof over x -1..1: one for z < 0, two for z ≥ 0.
        for (int z = -3; z <= 3; z++) for (int x = -1; x <= 1; x++) {
            int roof = headRoof(x, z), spikes = z >= 0 ? 2 : 1;
            for (int s = 1; s <= spikes; s++) {
                scene.put(headPos(base, x, roof + s, z), Blocks.f_50069_.m_49966_());
            }
        }

        // Open the skull roof over the brain.
        for (int x = -3; x <= 3; x++) {
            // At z=6, headRoof(0,6) = floor(6·√(1−36/169)) = 5. So the centre column loses its
            // roof block at y=5 and gets a block at y=4.
            int roof = headRoof(x, 6);
            scene.put(headPos(base, x, roof, 6), Blocks.f_50016_.m_49966_());
            scene.put(headPos(base, x, roof - 1, 6), Blocks.f_50069_.m_49966_());
        }
        // m_175288_ replaces only y. This builds a wall 7 wide and 3 tall at z=4, starting at the
        // brain floor height, using the hashed tissue mix.
        for (int x = -1; x <= 5; x++) for (int y = 0; y <= 2; y++) {
            var ceiling = headPos(base, x, 0, 4).m_175288_(brainFloor.m_123342_() + y);
            scene.put(ceiling, tissue(x, y));
        }
        pool(scene, bellyFloor.m_7918_(0, 0, -2), 7, 6);

        // The brain is created on the block under the floor, then moved to that floor block's
        // centre, 0.05 above its base.
        var brain = BrainEntity.create(level, brainFloor.m_7495_());
        brain.m_6034_(brainFloor.m_123341_() + 0.5, brainFloor.m_123342_() + 0.05, brainFloor.m_123343_() + 0.5);
        brain.setInert(true);
        brain.setVisualScale(1.18F);
        scene.add(brain);

        guts(scene, bellyFloor, 280.0F, 90.0F, 0.0F, 3.1F);
        // One strand runs from the brain, through a point at headPos(2,0,10) raised to brain-floor
        // height, down to the belly.
        scene.add(GutsEntity.strand(level, List.of(
                Vec3.m_82512_(brainFloor).m_82520_(0, 0.2, 0),
                Vec3.m_82512_(headPos(base, 2, 0, 10).m_175288_(brainFloor.m_123342_())).m_82520_(0, 0.4, 0),
                Vec3.m_82512_(bellyFloor).m_82520_(0, 0.2, 0)), 0.68F, true));

        // Each pair is an (x,z) offset from bellyFloor, and groundStrand snaps every point to the
        // ground.
        groundStrand(scene, bellyFloor, 0.65F, new int[][] {
                {-1, -1}, {-2, -3}, {0, -4}, {2, -3}, {2, -5}, {-1, -6}, {-3, -5}, {-2, -4}
        });
        groundStrand(scene, bellyFloor, 0.55F, new int[][] {
                {0, -2}, {2, -2}, {3, -4}, {1, -5}, {-1, -4}
        });
        scene.finish();
        return true;
    }

    /**
     * Clears untagged organ entities within 70 blocks first. groundFirst=false keeps NOTCH itself
     * as the base instead of probing ground. Throws when no wall is found.
     */
    public static void notch(ServerLevel level) {
        removeLegacyOrgans(level, Phase5.NOTCH, 70);
        var scene = new Scene(level, "notch", Phase5.NOTCH, false);
        var viewingFocus = wall(level, Phase5.NOTCH.m_7918_(-4, 1, 0));
        if (viewingFocus == null) throw new IllegalStateException("Could not find Notch's south-facing wall");

        // ground returns the open cell above solid ground, and +1 sets floor one block above that.
        int floor = ground(level, viewingFocus.m_7918_(0, -20, -5)).m_123342_() + 1;
        // Maps each (x,y) probe on NOTCH's z plane to the first wall block along +z. A hit is kept
        // only if it lies within 10 blocks in z of the viewing focus.
        var skin = new HashMap<BlockPos, BlockPos>();
        for (int y = floor; y <= viewingFocus.m_123342_() + 3; y++) for (int x = -6; x <= 8; x++) {
            var key = new BlockPos(viewingFocus.m_123341_() + x, y, Phase5.NOTCH.m_123343_());
            var front = wall(level, key);
            if (front != null && Math.abs(front.m_123343_() - viewingFocus.m_123343_()) <= 10) skin.put(key, front);
        }

        // ratio runs 0..1 from floor to 3 above the focus. halfWidth = round(2+2·sin(π·ratio))
        // stays in 2..4, and rightEdge adds 4 in the band 0.35–0.8, otherwise 2. At ratio 0.5 this
        // gives halfWidth 4 and rightEdge 8.
        for (int y = floor; y <= viewingFocus.m_123342_() + 3; y++) {
            double ratio = (y - floor) / (double) Math.max(1, viewingFocus.m_123342_() + 3 - floor);
            int halfWidth = (int) Math.round(2.0 + 2.0 * Math.sin(Math.PI * ratio));
            int rightEdge = halfWidth + ((ratio > 0.35 && ratio < 0.8) ? 4 : 2);
            for (int x = -halfWidth; x <= rightEdge; x++) {
                // edge is the distance from x=1 scaled by rightEdge−1, which is at least 3. Cells
                // with edge above 0.84 are dropped when the hash falls in 2 of its 5 residues,
                // which leaves a ragged rim.
                double edge = Math.abs(x - 1) / (double) (rightEdge - 1);
                if (edge > 0.84 && Math.floorMod(x * 17 + y * 11, 5) < 2) continue;
                var front = skin.get(new BlockPos(viewingFocus.m_123341_() + x, y, Phase5.NOTCH.m_123343_()));
                if (front == null) continue;
                // Depth runs from 2 to 6 cells. For example, at x=1 (edge 0) it is 2+3 plus a
                // parity bit of x+y, so 5 or 6.
                int cavity = 2 + (int) Math.round((1.0 - Math.min(1.0, edge)) * 3.0) + Math.floorMod(x + y, 2);
                for (int cave = 0; cave < cavity; cave++) scene.put(front.m_122020_(cave), Blocks.f_50016_.m_49966_());
                var tissue = front.m_122020_(cavity);
                scene.put(tissue, Math.floorMod(x * 13 + y, 5) == 0 ? Blocks.f_50452_.m_49966_() : Blocks.f_50451_.m_49966_());
                scene.add(BloodStainEntity.createWallFilm(level, tissue));
                // Near the outer edge, a drip stain goes on the block under the cell two short of
                // the full depth, but only when that block is not air.
                if (edge > 0.65D) {
                    var dripSource = front.m_122020_(Math.max(0, cavity - 2)).m_7495_();
                    if (!level.m_8055_(dripSource).m_60795_()) scene.add(BloodStainEntity.createOnBlock(level, dripSource, false));
                }
            }
        }

        guts(scene, viewingFocus.m_7918_(0, -4, 2), 0.0F, 0.0F, 14.0F, 2.8F);
        guts(scene, viewingFocus.m_7918_(2, -11, -2), 25.0F, 35.0F, -28.0F, 2.2F);
        // Builds three strands. Each starts 3 blocks lower than the one before and takes a sample
        // every 2 blocks down to floor. Its x sways on a sine whose frequency, amplitude and phase
        // depend on the strand, shifted by strand−1.
        for (int strand = 0; strand < 3; strand++) {
            var anchors = new ArrayList<Vec3>();
            int top = viewingFocus.m_123342_() - strand * 3;
            for (int y = top; y >= floor; y -= 2) {
                double drape = top - y;
                int x = (int) Math.round(Math.sin(drape * (0.16 + strand * 0.035) + strand * 1.1) * (1.8 + strand * 0.4)) + (strand - 1);
                var front = skin.get(new BlockPos(viewingFocus.m_123341_() + x, y, Phase5.NOTCH.m_123343_()));
                // Depth starts at +2.2 and, after 7 blocks of drape, levels at
                // 2.2−(4.0+0.7·strand), plus a wobble of ±0.65. For strand 0 it moves from 2.2 to
                // about −1.8, taking the anchors out of the wall toward −z.
                double depth = 2.2 - Math.min(1.0, drape / 7.0) * (4.0 + strand * 0.7)
                        + Math.sin(drape * 0.23 + strand) * 0.65;
                if (front != null) anchors.add(new Vec3(front.m_123341_() + 0.5, y + 0.4, front.m_123343_() + depth));
            }
            var ground = ground(level, new BlockPos(viewingFocus.m_123341_(), floor, viewingFocus.m_123343_() - 5));
            // Resting anchors come after the hanging ones. Each offset shifts 3 in x per strand
            // and 1 in −z per strand, and ground is probed again starting 6 lower.
            for (int[] p : new int[][] {{-3, -2}, {-6, -5}, {-4, -9}, {0, -11}, {3, -8}, {1, -5}, {-1, -7}}) {
                int spread = (strand - 1) * 3;
                var base = ground(level, ground.m_7918_(p[0] + spread, -6, p[1] - strand));
                anchors.add(new Vec3(base.m_123341_() + 0.5, base.m_123342_() + 0.95, base.m_123343_() + 0.5));
            }
            scene.add(GutsEntity.strand(level, anchors, strand == 0 ? 0.8F : 0.65F));
            // The blood pool is added only once, with the first strand.
            if (strand == 0) pool(scene, ground.m_7918_(0, 0, -4), 13, 12);
        }
        scene.finish();
    }

    /**
     * Shares the scene name "notch" with notch(), so either builder first reverts whichever notch
     * build was recorded last.
     */
    public static void notchBrain(ServerLevel level) {
        removeLegacyOrgans(level, Phase5.NOTCH, 70);
        var scene = new Scene(level, "notch", Phase5.NOTCH, false);
        int x0 = Phase5.NOTCH.m_123341_() + 9;
        int foreheadY = Phase5.NOTCH.m_123342_() + 10;
        // The skin snapshot is taken after the Scene has restored old edits and before any new
        // carving. All later lookups use it, so carved cells never change what counts as the
        // surface.
        var originalSkin = captureSkin(level, x0 - 23, x0 + 23, Phase5.NOTCH.m_123342_() - 33, Phase5.NOTCH.m_123342_() + 35);
        var forehead = originalSkin.get(skinKey(x0, foreheadY + 9));
        if (forehead == null) throw new IllegalStateException("Could not find Notch's original skull");

        // Hollow the cranial cavity behind the captured skin.
        int fractureRoot = foreheadY + 5;
        // The chamber's front plane sits 5.2 blocks past the forehead surface.
        double chamberFrontZ = forehead.m_123343_() + 5.2D;
        for (int x = -11; x <= 11; x++) for (int y = 0; y <= 14; y++) {
            double oval = (x * x) / 121.0 + ((y - 6.0) * (y - 6.0)) / 53.0;
            // Low cells near the sides are cut away. For example, at x=8 the cut is 0.024·64 + 1 =
            // 2.54, so y 0..2 are skipped. Rim cells with oval above 0.85 drop 1 hash residue in
            // 5.
            double fractureCut = 0.024D * x * x + ((Math.floorMod(x, 4) == 0) ? 1 : 0);
            boolean crownLoss = y < fractureCut;
            boolean brokenRim = oval > 0.85 && Math.floorMod(x * 17 + y * 7, 5) == 0;
            if (oval > 1.0 || crownLoss || brokenRim) continue;
            var front = originalSkin.get(skinKey(x0 + x, fractureRoot + y));
            if (front == null || Math.abs(front.m_123343_() - forehead.m_123343_()) > 11) continue;

            // At x=0 the back wall lies 13.8 blocks behind the forehead, so for a forehead at
            // z=100 backZ = ceil(113.8) = 114. It never sits closer than 2 behind the local front.
            int backZ = (int) Math.ceil(chamberFrontZ + 8.6D * Math.sqrt(Math.max(0.08D, 1.0D - (x * x) / 169.0D)));
            backZ = Math.max(front.m_123343_() + 2, backZ);
            for (int z = front.m_123343_(); z < backZ; z++) {
                scene.put(new BlockPos(front.m_123341_(), front.m_123342_(), z), Blocks.f_50016_.m_49966_());
            }
            var tissueBack = new BlockPos(front.m_123341_(), front.m_123342_(), backZ);
            scene.put(tissueBack, tissue(x, y));
            scene.add(BloodStainEntity.createWallFilm(level, tissueBack));
            // Drips are placed only along the rim (oval > 0.64) or the three lowest rows, and only
            // under non-air blocks.
            if (oval > 0.64D || y < 3) {
                var dripSource = front.m_7495_();
                if (!level.m_8055_(dripSource).m_60795_()) {
                    scene.add(BloodStainEntity.createOnBlock(level, dripSource, false));
                }
            }
        }

        var chamberCenter = new BlockPos(x0, fractureRoot + 1, (int) chamberFrontZ);
        var brain = BrainEntity.create(level, chamberCenter);
        // The brain is centred on x but placed exactly on chamberFrontZ without the half-block
        // offset.
        brain.m_6034_(x0 + 0.5D, fractureRoot + 1.4D, chamberFrontZ);
        brain.setInert(true);
        brain.setVisualScale(4.0F);
        scene.add(brain);

        tearFace(scene, originalSkin, x0 - 10, foreheadY - 18, 7.2D, 18.0D, 7);
        tearFace(scene, originalSkin, x0 + 3, foreheadY - 23, 5.0D, 7.0D, 5);
        // The eye wound, the hanging eye and its streaks are added only when the snapshot has a
        // surface at the eye point.
        int eyeX = x0 + 10, eyeY = foreheadY - 1;
        var eye = originalSkin.get(skinKey(eyeX, eyeY));
        if (eye != null) {
            tearFace(scene, originalSkin, eyeX, eyeY, 3.5D, 3.8D, 5);
            var eyeRoot = new Vec3(eye.m_123341_() + 0.5, eye.m_123342_() + 0.4, eye.m_123343_() + 0.35);
            scene.add(EyeEntity.createHanging(level, eyeRoot, Direction.NORTH, 22.0F));
            for (int y = 3; y <= 22; y++) {
                // drift = round(sin(0.33y)·1.2) stays within −1..1, so each streak follows the eye
                // column with a slight wobble as it runs 3..22 rows below it.
                int drift = (int) Math.round(Math.sin(y * 0.33D) * 1.2D);
                var streak = originalSkin.get(skinKey(eyeX + drift, eyeY - y));
                if (streak != null && !level.m_8055_(streak).m_60795_()) {
                    scene.add(BloodStainEntity.createWallFilm(level, streak));
                }
            }
        }

        var hangingGut = originalSkin.get(skinKey(x0 - 9, foreheadY - 14));
        // When the snapshot lacks this point, a fixed offset from the forehead surface is used
        // instead.
        if (hangingGut == null) hangingGut = forehead.m_7918_(-9, -23, 0);
        // Resting guts use ground found 30 below NOTCH and 11 blocks toward −z from the hanging
        // point.
        var ground = ground(level, new BlockPos(hangingGut.m_123341_(), Phase5.NOTCH.m_123342_() - 30, hangingGut.m_123343_() - 11));
        // Hanging offsets come from NotchGutPaths.copy. Each resting pair is an (x,z) offset from
        // the ground point.
        spillingGut(scene, hangingGut, ground, 1.05F, NotchGutPaths.copy(0), new int[][] {
            {-2, 0}, {-5, -2}, {-7, -5}, {-3, -7}, {1, -6}, {2, -3}, {-1, -3}, {-4, -5}
        });
        spillingGut(scene, hangingGut.m_7918_(3, -4, 0), ground, 0.88F, NotchGutPaths.copy(1), new int[][] {
            {2, 0}, {5, -2}, {6, -5}, {3, -7}, {0, -9}, {-2, -7}, {1, -5}
        });
        var lowerGut = originalSkin.get(skinKey(x0 + 3, foreheadY - 23));
        if (lowerGut != null) {
            spillingGut(scene, lowerGut, ground, 0.76F, NotchGutPaths.copy(2), new int[][] {
                {4, 2}, {5, 0}, {3, -2}, {0, -1}, {-1, -3}, {2, -5}
            });
        }

        guts(scene, ground.m_7918_(-2, 0, -4), 55.0F, 90.0F, -10.0F, 3.8F);
        guts(scene, ground(level, ground.m_7918_(4, 0, -6)), 235.0F, 90.0F, 12.0F, 2.7F);
        pool(scene, ground.m_7918_(0, 0, -4), 13, 12);
        scene.finish();
    }

    /**
     * Fixing z at 0 makes snapshot keys depend only on x and y. The stored values carry the real
     * wall z.
     */
    private static BlockPos skinKey(int x, int y) {
        return new BlockPos(x, y, 0);
    }

    private static Map<BlockPos, BlockPos> captureSkin(ServerLevel level, int minX, int maxX, int minY, int maxY) {
        var skin = new HashMap<BlockPos, BlockPos>();
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) {
            var front = wall(level, new BlockPos(x, y, Phase5.NOTCH.m_123343_()));
            if (front != null) skin.put(skinKey(x, y), front);
        }
        return skin;
    }

    /**
     * Picks the second block type unless floorMod(17x+13y, 7) is 0 or 1, which gives 2 of every 7
     * residues to the first.
     */
    private static BlockState tissue(int x, int y) {
        return Math.floorMod(x * 17 + y * 13, 7) < 2 ? Blocks.f_50452_.m_49966_() : Blocks.f_50451_.m_49966_();
    }

    /**
     * Carves an elliptical wound into the captured skin. Outer cells (oval > 0.72) drop 1 hash
     * residue in 4. Depth falls from maxDepth at the centre to 2 at the rim. With maxDepth 7, oval
     * 0 gives 7 and oval 0.75 gives 2+round(2.5) = 5.
     */
    private static void tearFace(Scene scene, Map<BlockPos, BlockPos> skin, int cx, int cy,
                                 double rx, double ry, int maxDepth) {
        for (int x = -(int) Math.ceil(rx); x <= rx; x++) for (int y = -(int) Math.ceil(ry); y <= ry; y++) {
            double oval = (x * x) / (rx * rx) + (y * y) / (ry * ry);
            if (oval > 1.0 || oval > 0.72 && Math.floorMod(x * 19 + y * 7, 4) == 0) continue;
            var front = skin.get(skinKey(cx + x, cy + y));
            if (front == null) continue;
            int depth = 2 + (int) Math.round((maxDepth - 2) * Math.sqrt(Math.max(0.0, 1.0 - oval)));
            for (int cave = 0; cave < depth; cave++) scene.put(front.m_122020_(cave), Blocks.f_50016_.m_49966_());
            var tissue = front.m_122020_(depth);
            scene.put(tissue, tissue(x, y));
            scene.add(BloodStainEntity.createWallFilm(scene.level, tissue));
            if (oval > 0.5D) {
                // For outer cells, a wall film also goes on the x neighbour away from the centre,
                // when it is not air.
                var jagged = front.m_7918_(x < 0 ? -1 : 1, 0, 0);
                if (!scene.level.m_8055_(jagged).m_60795_()) scene.add(BloodStainEntity.createWallFilm(scene.level, jagged));
            }
        }
    }

    /**
     * Hanging points are offsets from the root block's centre. Each is lifted to at least
     * radius+0.1 above the ground found at its x,z. The first two resting points are appended to
     * the hanging strand so it meets the resting strand, which means resting must hold at least
     * two points.
     */
    private static void spillingGut(Scene scene, BlockPos root, BlockPos ground, float radius,
                                    double[][] hanging, int[][] resting) {
        var anchors = new ArrayList<Vec3>();
        for (double[] point : hanging) {
            var start = Vec3.m_82512_(root).m_82520_(point[0], point[1], point[2]);
            var below = ground(scene.level, BlockPos.m_274561_(start.f_82479_, ground.m_123342_(), start.f_82481_));
            anchors.add(new Vec3(start.f_82479_, Math.max(start.f_82480_, below.m_123342_() + radius + 0.1D), start.f_82481_));
        }
        var resting3d = new ArrayList<Vec3>();
        for (int[] point : resting) {
            var block = ground(scene.level, ground.m_7918_(point[0], 0, point[1]));
            resting3d.add(new Vec3(block.m_123341_() + 0.5, block.m_123342_() + radius + 0.1D, block.m_123343_() + 0.5));
        }
        anchors.add(resting3d.get(0));
        anchors.add(resting3d.get(1));
        scene.add(GutsEntity.strand(scene.level, anchors, radius));
        scene.add(GutsEntity.strand(scene.level, resting3d, radius, true));
    }

    /**
     * Maps head space to world space by negating both offsets. For example, headPos(base,2,0,7) is
     * base + (−2,0,−7).
     */
    private static BlockPos headPos(BlockPos base, int leftOffset, int y, int forward) {
        return base.m_7918_(-leftOffset, y, -forward);
    }

    /**
     * The roof height comes from a dome over the 9x13 ellipse. At (3,0), 6·√(1−9/81) ≈ 5.66 floors
     * to 5, and any point outside the ellipse gives 0.
     */
    private static int headRoof(int lateral, int forward) {
        double oval = Math.max(0.0D, 1.0D - (lateral * lateral) / 81.0D - (forward * forward) / 169.0D);
        return (int) Math.floor(6.0D * Math.sqrt(oval));
    }

    /**
     * Forces the probe to CAVE's height before searching for ground.
     */
    private static BlockPos headGround(ServerLevel level, BlockPos near) {
        return ground(level, near.m_175288_(Phase5.CAVE.m_123342_()));
    }

    /**
     * Tries candidates every 2 blocks within radius 12 of center. Each one is sampled every 4
     * blocks inside the head ellipse. The score weights distance by 4, height spread by 8 and wet
     * samples by 12; for example dx=2, spread 3 and one wet sample give 16+24+12 = 52. Ties keep
     * the earlier candidate. Returns null when none passes.
     */
    static BlockPos findHeadSite(BlockPos center,
                                 Function<BlockPos, BlockPos> allTerrain,
                                 Predicate<BlockPos> organFootprintIsDry) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -12; dx <= 12; dx += 2) for (int dz = -12; dz <= 12; dz += 2) {
            if (dx * dx + dz * dz > 144) continue;
            var candidate = allTerrain.apply(center.m_7918_(dx, 0, dz));
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, dry = 0, footprint = 0;
            for (int x = -8; x <= 8; x += 4) for (int z = -12; z <= 12; z += 4) {
                if (x * x / 81.0D + z * z / 169.0D > 1.0D) continue;
                var foot = allTerrain.apply(candidate.m_7918_(x, 0, z).m_175288_(center.m_123342_()));
                if (organFootprintIsDry.test(foot)) dry++;
                footprint++;
                minY = Math.min(minY, foot.m_123342_());
                maxY = Math.max(maxY, foot.m_123342_());
            }
            boolean dryHindBrain = true;
            // Offsets (−2,0,−z) equal headPos(·,2,0,z), so the candidate's points z=0, 7 and 14
            // (the latter two at the brain and belly offsets used in head) must all be dry.
            for (int z : new int[] {0, -7, -14}) {
                if (!organFootprintIsDry.test(allTerrain.apply(candidate.m_7918_(-2, 0, z).m_175288_(center.m_123342_())))) {
                    dryHindBrain = false;
                }
            }
            double score = 4 * (dx * dx + dz * dz) + 8 * (maxY - minY) + 12 * (footprint - dry);
            // A candidate also needs at least three quarters of its samples dry and a height
            // spread of 9 or less. The chosen site sits at the midpoint between the lowest and
            // highest sampled ground.
            if (dryHindBrain && dry * 4 >= footprint * 3 && maxY - minY <= 9 && score < bestScore) {
                best = candidate.m_175288_((minY + maxY) / 2);
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Returns the stored head root, or CAVE before any head has been built.
     */
    public static BlockPos headCenter(ServerLevel level) {
        var journal = level.m_8895_().m_164861_(Journal::load, Journal::new, "phase5_scenes_v3");
        return journal.roots.m_128441_("head") ? BlockPos.m_122022_(journal.roots.m_128454_("head")) : Phase5.CAVE;
    }

    /**
     * Walks 65 cells along +z at fixed x and y. Returns the first cell that passes m_60838_ and is
     * in neither tag, or null when there is none.
     */
    private static BlockPos wall(ServerLevel level, BlockPos from) {
        for (int z = from.m_123343_(); z <= from.m_123343_() + 64; z++) {
            var p = new BlockPos(from.m_123341_(), from.m_123342_(), z);
            var state = level.m_8055_(p);
            if (state.m_60838_(level, p) && !state.m_204336_(BlockTags.f_13106_) && !state.m_204336_(BlockTags.f_13035_)) return p;
        }
        return null;
    }

    private static void groundStrand(Scene scene, BlockPos base, float radius, int[][] points) {
        var anchors = new ArrayList<Vec3>();
        for (int[] point : points) {
            var p = ground(scene.level, base.m_7918_(point[0], 0, point[1]));
            // Lifts each anchor radius+0.12 above its ground cell, at the cell's centre.
            anchors.add(new Vec3(p.m_123341_() + 0.5, p.m_123342_() + radius + 0.12D, p.m_123343_() + 0.5));
        }
        scene.add(GutsEntity.strand(scene.level, anchors, radius, true));
    }

    private static void guts(Scene scene, BlockPos site, float yaw, float pitch, float roll, float size) {
        scene.add(GutsEntity.create(scene.level, site, yaw, pitch, roll, size));
    }

    /**
     * Removes Guts, Brain and BloodStain entities inside a box grown by radius around center that
     * carry no TAG-prefixed tag. Other entity types are never touched.
     */
    private static void removeLegacyOrgans(ServerLevel level, BlockPos center, int radius) {
        var stale = level.m_6443_(Entity.class, new AABB(center).m_82400_(radius),
                e -> (e instanceof GutsEntity || e instanceof BrainEntity || e instanceof BloodStainEntity)
                        && e.m_19880_().stream().noneMatch(t -> t.startsWith(TAG)));
        stale.forEach(Entity::m_146870_);
    }

    /**
     * Runs at most once per flag. The flag is set and the journal marked dirty even when the
     * fixed-value check below fails and nothing else happens.
     */
    private static void cleanupLegacy(ServerLevel level, boolean head) {
        var journal = level.m_8895_().m_164861_(Journal::load, Journal::new, "phase5_scenes_v3");
        String flag = head ? "legacy_head" : "legacy_tree";
        if (journal.roots.m_128471_(flag)) return;

        // Applies only when m_7328_ equals this fixed constant. Matching X-axis pillars in the
        // listed columns are backed up under a key separate from every scene name, so restore
        // never replays them.
        if (!head && level.m_7328_() == -7022821511990905860L) {
            var entries = new ListTag();
            for (int x : new int[] {66, 67, 71, 72, 73}) for (int z = -105; z <= -104; z++) {
                for (int y = 60; y <= 95; y++) {
                    var p = new BlockPos(x, y, z);
                    var state = level.m_8055_(p);
                    if (!state.m_60713_(Blocks.f_50001_) || state.m_61143_(RotatedPillarBlock.f_55923_) != Direction.Axis.X) continue;
                    var e = new CompoundTag();
                    e.m_128356_("Pos", p.m_121878_());
                    e.m_128365_("Before", NbtUtils.m_129202_(state));
                    entries.add(e);
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                }
            }
            journal.blocks.m_128365_("LegacyTreeBackup", entries);
            removeLegacyOrgans(level, Phase5.CAVE.m_7918_(8, 0, 5), 12);
        }
        if (head) {
            removeLegacyOrgans(level, Phase5.CAVE.m_7918_(-12, 0, 8), 25);
            if (level.m_7328_() == -7022821511990905860L) {
                // A 15x19 table indexed by (x−42)·19 + (z+111). Each entry is the lowest y that is
                // cleared in that column.
                int[] terrain = {
                    92, 90, 68, 69, 69, 70, 71, 70, 70, 71, 76, 77, 78, 77, 77, 77, 75, 75, 77,
                    89, 84, 69, 69, 70, 70, 71, 69, 70, 70, 76, 78, 78, 78, 79, 78, 77, 75, 75,
                    68, 69, 69, 70, 71, 72, 70, 68, 72, 72, 76, 76, 78, 79, 79, 79, 77, 74, 74,
                    69, 69, 70, 70, 71, 71, 70, 70, 72, 72, 74, 76, 77, 78, 79, 77, 77, 76, 75,
                    70, 70, 70, 71, 71, 70, 69, 70, 72, 74, 74, 74, 76, 77, 78, 77, 76, 76, 76,
                    70, 71, 71, 70, 70, 69, 68, 67, 72, 73, 74, 72, 76, 78, 78, 78, 76, 76, 74,
                    70, 70, 69, 68, 68, 68, 67, 67, 72, 72, 72, 72, 76, 76, 78, 77, 76, 74, 74,
                    69, 70, 69, 68, 68, 68, 67, 67, 67, 67, 67, 67, 76, 76, 76, 76, 76, 68, 68,
                    69, 69, 69, 68, 68, 67, 67, 67, 67, 67, 66, 66, 66, 66, 67, 67, 67, 67, 67,
                    69, 69, 68, 67, 67, 67, 67, 66, 66, 66, 66, 66, 66, 66, 65, 65, 65, 66, 66,
                    68, 68, 67, 67, 67, 67, 66, 66, 66, 66, 66, 65, 65, 65, 65, 64, 64, 64, 64,
                    68, 67, 67, 67, 67, 66, 66, 66, 66, 66, 65, 65, 65, 64, 64, 64, 64, 64, 64,
                    67, 67, 67, 67, 66, 66, 66, 66, 65, 65, 65, 65, 64, 64, 64, 64, 64, 64, 64,
                    67, 67, 66, 66, 66, 66, 66, 65, 65, 65, 65, 64, 64, 64, 64, 64, 64, 64, 64,
                    66, 66, 66, 66, 66, 66, 65, 65, 65, 65, 64, 64, 64, 64, 64, 64, 64, 63, 63
                };
                var entries = new ListTag();
                for (int x = 42; x <= 56; x++) for (int z = -111; z <= -93; z++) {
                    int minimumY = terrain[(x - 42) * 19 + z + 111];
                    // Scans up to the smaller of 220 and m_151558_ (exclusive) and replaces only
                    // the three listed block types.
                    for (int y = minimumY; y < Math.min(220, level.m_151558_()); y++) {
                        var p = new BlockPos(x, y, z);
                        var state = level.m_8055_(p);
                        if (!state.m_60713_(Blocks.f_50069_) && !state.m_60713_(Blocks.f_50334_)
                                && !state.m_60713_(Blocks.f_152550_)) continue;
                        var e = new CompoundTag();
                        e.m_128356_("Pos", p.m_121878_());
                        e.m_128365_("Before", NbtUtils.m_129202_(state));
                        entries.add(e);
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                    }
                }
                journal.blocks.m_128365_("LegacyHeadBackup", entries);
            }
        }
        journal.roots.m_128379_(flag, true);
        journal.m_77762_();
    }

    /**
     * Probes the live level.
     */
    private static BlockPos ground(ServerLevel level, BlockPos base) {
        return ground(level, base, level::m_8055_);
    }

    /**
     * Scans from 5 above base, capped 2 below m_151558_, down to 24 below, staying above
     * m_141937_. It looks for a cell that passes m_60838_, is in neither tag, and has an open cell
     * above, then returns that cell above. For base y 64, it checks 69 down to 40. Returns base
     * unchanged when nothing matches.
     */
    private static BlockPos ground(ServerLevel level, BlockPos base,
                                   Function<BlockPos, BlockState> terrain) {
        for (int y = Math.min(base.m_123342_() + 5, level.m_151558_() - 2);
                y >= Math.max(base.m_123342_() - 24, level.m_141937_() + 1); y--) {
            var p = new BlockPos(base.m_123341_(), y, base.m_123343_());
            var state = terrain.apply(p);
            if (state.m_60838_(level, p) && !state.m_204336_(BlockTags.f_13035_)
                    && !state.m_204336_(BlockTags.f_13106_)
                    && !terrain.apply(p.m_7494_()).m_60838_(level, p.m_7494_())) return p.m_7494_();
        }
        return base;
    }

    private static void pool(Scene scene, BlockPos center, int rx, int rz) {
        for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++) {
            double oval = (x * x) / (double) (rx * rx) + (z * z) / (double) (rz * rz);
            // The roughness threshold swings between 0.58 and 0.98, so the pool outline is
            // irregular.
            double rough = 0.78D + 0.20D * Math.sin(x * 2.17D + z * 1.37D);
            if (oval > rough) continue;
            var air = ground(scene.level, center.m_7918_(x, 0, z));
            var floor = air.m_7495_();
            // A stain is placed only when the block under the ground cell is not air and the
            // ground cell holds no fluid. Cells with oval above 0.48 pass true.
            if (!scene.level.m_8055_(floor).m_60795_() && scene.level.m_6425_(air).m_76178_()) {
                scene.add(BloodStainEntity.createOnBlock(scene.level, floor, oval > 0.48D));
            }
        }
    }

    /**
     * Collects one build's block edits and entities and writes them to the journal.
     */
    private static final class Scene {
        final ServerLevel level;
        final String name;
        final BlockPos base;
        final Journal journal;
        /**
         * Keyed by immutable positions, with insertion order kept. Before is captured only on the
         * first put for a position and After on every put, so reverting always returns the state
         * from before this build.
         */
        final Map<BlockPos, CompoundTag> edits = new LinkedHashMap<>();
        /**
         * Positions changed by something else since the last build. put never touches them, and
         * finish saves them.
         */
        final Set<BlockPos> protectedEdits = new HashSet<>();

        Scene(ServerLevel level, String name, BlockPos base) {
            this(level, name, base, true);
        }

        /**
         * restore runs before base is computed, so ground probing sees the reverted terrain. The
         * root is updated in memory here and reaches disk when finish marks the journal dirty.
         */
        Scene(ServerLevel level, String name, BlockPos requestedBase, boolean groundFirst) {
            this.level = level;
            this.name = name;
            this.journal = level.m_8895_().m_164861_(Journal::load, Journal::new, "phase5_scenes_v3");
            restore();
            this.base = journal.roots.m_128441_(name) && !name.equals("head") ? BlockPos.m_122022_(journal.roots.m_128454_(name))
                    : groundFirst ? ground(level, requestedBase) : requestedBase;
            journal.roots.m_128356_(name, base.m_121878_());
        }

        /**
         * Loads the preserved positions, then removes every entity tagged for this scene. It then
         * walks the previous edits from last to first. A block that still equals its After state
         * is set back to Before; otherwise its position is protected, so the new build leaves the
         * change alone.
         */
        void restore() {
            for (long packed : journal.preserved.m_128467_(name)) protectedEdits.add(BlockPos.m_122022_(packed));
            var stale = new ArrayList<Entity>();
            for (var entity : level.m_8583_()) if (entity.m_19880_().contains(TAG + name)) stale.add(entity);
            stale.forEach(Entity::m_146870_);

            var previous = journal.blocks.m_128437_(name, 10);
            for (int i = previous.size() - 1; i >= 0; i--) {
                var e = previous.m_128728_(i);
                var p = BlockPos.m_122022_(e.m_128454_("Pos"));
                var after = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), e.m_128469_("After"));
                if (level.m_8055_(p).equals(after)) {
                    level.m_7731_(p, NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), e.m_128469_("Before")), 18);
                } else {
                    protectedEdits.add(p);
                }
            }
        }

        void put(BlockPos pos, BlockState state) {
            // Skips protected positions and positions whose current state answers m_155947_ true.
            // A no-op put records nothing.
            if (protectedEdits.contains(pos) || level.m_8055_(pos).m_155947_()) return;
            if (level.m_8055_(pos).equals(state)) return;
            var entry = edits.computeIfAbsent(pos.m_7949_(), p -> {
                var e = new CompoundTag();
                e.m_128356_("Pos", p.m_121878_());
                e.m_128365_("Before", NbtUtils.m_129202_(level.m_8055_(p)));
                return e;
            });
            entry.m_128365_("After", NbtUtils.m_129202_(state));
            level.m_7731_(pos, state, 18);
        }

        /**
         * The tag is added before spawning, so restore can find and remove the entity on the next
         * rebuild.
         */
        void add(Entity entity) {
            entity.m_20049_(TAG + name);
            level.m_7967_(entity);
        }

        void finish() {
            var list = new ListTag();
            list.addAll(edits.values());
            journal.blocks.m_128365_(name, list);
            journal.m_77762_();
            // preserved is written after m_77762_, but the dirty mark covers the whole Journal
            // object, so this write is still saved.
            journal.preserved.m_128388_(name, protectedEdits.stream().mapToLong(BlockPos::m_121878_).toArray());
        }
    }

    /**
     * Holds all scenes' state under one data name. load reads the three compounds back under the
     * same keys that m_7176_ writes.
     */
    public static final class Journal extends SavedData {
        CompoundTag blocks = new CompoundTag();
        CompoundTag roots = new CompoundTag();
        CompoundTag preserved = new CompoundTag();

        static Journal load(CompoundTag tag) {
            var j = new Journal();
            j.blocks = tag.m_128469_("Blocks");
            j.roots = tag.m_128469_("Roots");
            j.preserved = tag.m_128469_("Preserved");
            return j;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128365_("Blocks", blocks);
            tag.m_128365_("Roots", roots);
            tag.m_128365_("Preserved", preserved);
            return tag;
        }
    }
}
