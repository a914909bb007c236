/*
 * Runs the block entity at the core of a head-shaped formation built by ConvertedHeadModel. After
 * initialize, each server tick first places formation blocks from a stored index. Once all blocks
 * are placed, every 10 ticks it turns the head toward the nearest player, but only while no
 * player's line of sight reaches the eye centers and no camera mark is active. It keeps the
 * original terrain positions and state ids so restoreOriginalTerrain can undo the formation. A
 * static weak set lets other code list the loaded cores of one level.
 */
package com.nortevio.carasdelentorno.world;

import com.nortevio.carasdelentorno.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class FaceCoreBlockEntity extends BlockEntity {

    /**
     * Holds every core between onLoad and m_7651_. Weak keys let a core that never reaches m_7651_
     * still be collected, and the synchronized wrapper guards adds and removes from different
     * threads.
     */
    private static final Set<FaceCoreBlockEntity> LOADED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Saved cores with a lower GeometryVersion are migrated in serverTick; 24 or below also
     * triples headYaw.
     */
    private static final int CURRENT_GEOMETRY_VERSION = 25;


    /**
     * Passed as the per-call batch limit, so the batch size is capped only by the largest int.
     */
    private static final int FORMATION_BLOCKS_PER_TICK = Integer.MAX_VALUE;
    private FaceType faceType = FaceType.CAVE;
    private int modelVariant;
    private int animationTicks;
    private int gazeX; // Solo se guarda en el NBT, no se usa.
    private int gazeY; // Solo se guarda en el NBT, no se usa.
    private int mouthOpen = 2; // Sin efecto. Solo se guarda en el NBT.
    /**
     * Head turn in steps of 5 degrees, kept within -36..36, so the span is -180..180 degrees.
     */
    private int headYaw;
    private int geometryVersion;
    private int originYOffset;
    private int originDepth = 3;
    private int modelBaseDepth;
    /**
     * Count of model blocks placed so far; the formation counts as complete once this reaches the
     * model's blockCount.
     */
    private int formationIndex;
    private boolean convertedModel;
    private int[] mountainSurfaceProfile = new int[0];
    private long[] originalPositions = new long[0];
    private int[] originalStates = new int[0];
    private boolean scripted;
    private int[] scriptedStates = new int[0];
    /**
     * Packed positions the scripted core guards; rebuilt from originalPositions by setScripted and
     * on load, never saved itself.
     */
    private final Set<Long> scriptedPositions = new HashSet<>();
    /**
     * World time up to which a camera mark counts as watching; 0 means none recorded.
     */
    private long observedByCameraUntil;
    /**
     * World time when the next turn may happen; 0 means no delay has been set yet.
     */
    private long turnAllowedAt;
    /**
     * World time when the unseen streak for relocation began; 0 means no streak.
     */
    private long relocationUnseenSince;


    public boolean isScripted() { return scripted; }
    public boolean formationComplete() {
        return formationIndex >= ConvertedHeadModel.forVariant(modelVariant).blockCount();
    }

    /**
     * Freezes the formation: turning and relocation stop, and the recorded states become the
     * baseline for restore. The entry at the core's own position takes the id of the core's
     * current block state rather than the saved original.
     */
    public void setScripted() {
        scripted = true;
        scriptedStates = originalStates.clone();
        scriptedPositions.clear();
        for (long pos: originalPositions) scriptedPositions.add(pos);
        for (int index = 0; index < originalPositions.length; index++) {
            if (originalPositions[index] == f_58858_.m_121878_()) {
                scriptedStates[index] = Block.m_49956_(m_58900_());
            }
        }
        m_6596_();
    }
    /**
     * True only for a scripted core whose recorded positions include pos and that passes the 12100
     * (110 squared) distance check against the core position.
     */
    public boolean protectsScripted(BlockPos pos) {
        return scripted
                && pos.m_123331_(f_58858_) <= 12100.0
                && scriptedPositions.contains(pos.m_121878_());
    }

    public FaceCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FACE_CORE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        LOADED.add(this);
    }

    @Override
    public void m_7651_() {
        LOADED.remove(this);
        super.m_7651_();
    }

    /**
     * Iterates under the set's own lock, as synchronized collections require, and returns a copy
     * so callers can change blocks without holding the lock. Cores flagged by m_58901_ and cores
     * of other levels are skipped.
     */
    public static List<FaceCoreBlockEntity> loadedIn(ServerLevel level) {
        List<FaceCoreBlockEntity> result = new ArrayList<>();
        synchronized (LOADED) {
            for (FaceCoreBlockEntity core : LOADED) {
                if (!core.m_58901_() && core.f_58857_ == level) {
                    result.add(core);
                }
            }
        }
        return result;
    }

    /**
     * The arrays are cloned and null becomes empty, so later changes by the caller do not reach
     * this core. Resetting formationIndex to 0 makes the next tick rebuild from the first block.
     */
    public void initialize(FaceType type,
                           int variant,
                           int[] surfaceProfile,
                           int baseDepth,
                           int coreDepth,
                           long[] savedPositions,
                           int[] savedStates) {
        faceType = type;
        // Only variants 0 and 1 exist; 5 & 1 gives 1.
        modelVariant = variant & 1;
        animationTicks = 0;
        headYaw = 0;
        geometryVersion = CURRENT_GEOMETRY_VERSION;
        originYOffset = 0;
        originDepth = coreDepth;
        modelBaseDepth = baseDepth;
        formationIndex = 0;
        convertedModel = true;
        mountainSurfaceProfile = surfaceProfile == null ? new int[0] : surfaceProfile.clone();
        originalPositions = savedPositions == null ? new long[0] : savedPositions.clone();
        originalStates = savedStates == null ? new int[0] : savedStates.clone();
        m_6596_();
        if (f_58857_ != null) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * The level argument is ignored; the core's own level must be a ServerLevel or the tick does
     * nothing.
     */
    public static void serverTick(Level ignored, BlockPos pos, BlockState state, FaceCoreBlockEntity core) {
        if (!(core.f_58857_ instanceof ServerLevel level)) return;
        core.animationTicks++;
        Direction facing = state.m_61143_(FaceCoreBlock.FACING);
        BlockPos baseOrigin = pos.m_5484_(facing, core.originDepth);
        BlockPos origin = baseOrigin.m_6630_(core.originYOffset);

        // Cores without a converted model only get their version stamp raised; no formation or
        // turning happens.
        if (!core.convertedModel) {
            if (core.geometryVersion < CURRENT_GEOMETRY_VERSION) {
                core.geometryVersion = CURRENT_GEOMETRY_VERSION;
                core.m_6596_();
            }
            return;
        }

        ConvertedHeadModel model = ConvertedHeadModel.forVariant(core.modelVariant);
        if (core.geometryVersion < CURRENT_GEOMETRY_VERSION) {
            if (core.geometryVersion <= 24) {
                // For 24 or older, a stored yaw of 10 becomes 30, and 20 becomes 60, which is held
                // to 36.
                core.headYaw = Mth.m_14045_(core.headYaw * 3, -36, 36);
            }
            core.geometryVersion = CURRENT_GEOMETRY_VERSION;
            // A fully formed head from older geometry is cleared and its index reset, so the next
            // branch rebuilds it with the current model.
            if (core.formationIndex >= model.blockCount()) {
                model.clearAnimatedBlocks(level, origin, facing, core.modelBaseDepth);
                core.formationIndex = 0;
            }
            core.m_6596_();
            level.m_7260_(pos, state, state, 3);
        }
        if (core.formationIndex < model.blockCount()) {
            core.formationIndex = model.placeFormationBatch(
                    level,
                    origin,
                    facing,
                    core.modelBaseDepth,
                    core.formationIndex,
                    FORMATION_BLOCKS_PER_TICK,
                    core.faceType,
                    core.mountainSurfaceProfile
            );
            // Re-reads the live world at each original position after placing, so scripted restore
            // can tell which blocks still hold what the formation left.
            if (core.scripted) {
                core.scriptedStates = new int[core.originalPositions.length];
                for (int index = 0; index < core.originalPositions.length; index++) {
                    core.scriptedStates[index] = Block.m_49956_(level.m_8055_(BlockPos.m_122022_(core.originalPositions[index])));
                }
            }
            // Saves every 10 ticks while forming and once at completion; only completion also
            // calls m_7260_.
            if (core.animationTicks % 10 == 0 || core.formationIndex >= model.blockCount()) {
                core.m_6596_();
                if (core.formationIndex >= model.blockCount()) {
                    level.m_7260_(pos, state, state, 3);
                }
            }
            return;
        }

        // A scripted head never turns.
        if (core.scripted) return;

        if (core.animationTicks % 10 == 0) {
            Player nearest = core.nearestPlayer(level, origin);
            long now = level.m_46467_();
            boolean watched = now <= core.observedByCameraUntil || core.isWatchedByAnyPlayer(level);
            // Watching or having no player clears the delay, so once the head is unwatched the
            // next check schedules a new wait instead of turning at once.
            if (nearest == null || watched) {
                core.turnAllowedAt = 0L;
            } else {
                if (nearest != null && core.turnAllowedAt == 0L) {
                    core.turnAllowedAt = now + 40L + level.f_46441_.m_188503_(21);
                } else if (nearest != null && now >= core.turnAllowedAt) {
                    // If rotateFormation fails, headYaw is kept and another try comes 10 ticks
                    // later. A success or an already matching yaw waits 40 plus m_188503_(21)
                    // ticks.
                    int desiredYaw = core.desiredHeadYaw(nearest, origin, facing);
                    boolean alreadyFacing = desiredYaw == core.headYaw;
                    boolean rotated = !alreadyFacing && model.rotateFormation(
                            level, origin, facing, core.modelBaseDepth, core.faceType, core.mountainSurfaceProfile, core.headYaw, desiredYaw
                    );
                    if (rotated) {
                        core.headYaw = desiredYaw;
                        core.m_6596_();
                        level.m_7260_(pos, state, state, 3);
                    }
                    core.turnAllowedAt = rotated || alreadyFacing ? now + 40L + level.f_46441_.m_188503_(21) : now + 10L;
                }
            }
        }
        // Every 40 ticks m_7260_ is called for the core even when nothing changed.
        if (core.animationTicks % 40 == 0) {
            level.m_7260_(pos, state, state, 3);
        }
    }


    /**
     * False while the formation is still being built or the core has no level yet.
     */
    public boolean shouldRenderArtificialEyes() {
        return convertedModel
                && f_58857_ != null
                && formationIndex >= ConvertedHeadModel.forVariant(modelVariant).blockCount();
    }

    public Vec3[] artificialEyeCenters() {
        if (!shouldRenderArtificialEyes()) return new Vec3[0];
        Direction facing = m_58900_().m_61143_(FaceCoreBlock.FACING);
        BlockPos origin = f_58858_.m_5484_(facing, originDepth).m_6630_(originYOffset);
        return ConvertedHeadModel.forVariant(modelVariant).artificialEyeCenters(
                origin,
                facing,
                modelBaseDepth,
                headYaw
        );
    }

    /**
     * Counts as watched for 8 ticks from now. Math.max keeps a later expiry from an earlier call
     * from being cut short.
     */
    public void markObservedByCamera() {
        if (f_58857_ != null) {
            observedByCameraUntil = Math.max(observedByCameraUntil, f_58857_.m_46467_() + 8L);
        }
    }

    /**
     * Allows relocation only after 40 ticks of being complete, unscripted and unseen in a row. The
     * first unseen call only starts the streak and returns false. Any sighting or unfinished
     * formation resets the streak to 0.
     */
    public boolean canRelocate(ServerLevel level) {
        if (scripted) return false;
        if (!convertedModel || formationIndex < ConvertedHeadModel.forVariant(modelVariant).blockCount()) {
            relocationUnseenSince = 0L;
            return false;
        }
        long now = level.m_46467_();
        if (now <= observedByCameraUntil || isWatchedByAnyPlayer(level)) {
            relocationUnseenSince = 0L;
            return false;
        }
        if (relocationUnseenSince == 0L) {
            relocationUnseenSince = now;
            return false;
        }
        return now - relocationUnseenSince >= 40L;
    }

    /**
     * Scripted cores restore only positions whose current state id still matches the scripted
     * snapshot, so blocks changed since then are left alone. A failed set is an error only if the
     * block does not already hold the original state. Mismatched array lengths abort with false
     * before anything changes.
     */
    public boolean restoreOriginalTerrain(ServerLevel level) {
        if (scripted) {
            if (originalPositions.length != scriptedStates.length || originalStates.length != scriptedStates.length) return false;
            for (int index = 0; index < originalPositions.length; index++) {
                BlockPos position = BlockPos.m_122022_(originalPositions[index]);
                if (Block.m_49956_(level.m_8055_(position)) != scriptedStates[index]) continue;
                if (!level.m_7731_(position, Block.m_49803_(originalStates[index]), 18)
                        && Block.m_49956_(level.m_8055_(position)) != originalStates[index]) return false;
            }
            return true;
        }
        // With no usable saved terrain, blocks are removed by model shape instead, and the core's
        // own position is set to the default state of Blocks.f_50069_.
        if (originalPositions.length == 0 || originalPositions.length != originalStates.length) {
            Direction facing = m_58900_().m_61143_(FaceCoreBlock.FACING);
            BlockPos origin = f_58858_.m_5484_(facing, originDepth).m_6630_(originYOffset);
            ConvertedHeadModel.forVariant(modelVariant).removeFormationApproximate(
                    level, origin, facing, modelBaseDepth, faceType, mountainSurfaceProfile, headYaw
            );
            level.m_7731_(f_58858_, Blocks.f_50069_.m_49966_(), 50);
            return true;
        }
        int flags = 50;
        for (int index = 0; index < originalPositions.length; index++) {
            BlockPos position = BlockPos.m_122022_(originalPositions[index]);
            level.m_7731_(position, Block.m_49803_(originalStates[index]), flags);
        }
        return true;
    }

    /**
     * With no eye centers, as before formation completes, the core counts as watched, so it holds
     * still.
     */
    private boolean isWatchedByAnyPlayer(ServerLevel level) {
        Vec3[] targets = artificialEyeCenters();
        if (targets.length == 0) return true;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) continue;
            Vec3 eye = player.m_146892_();
            Vec3 look = player.m_20252_(1.0f);
            for (Vec3 target : targets) {
                Vec3 toTarget = target.m_82546_(eye);
                double distance = toTarget.m_82556_();
                // Skips targets within 0.01 of the eye. Otherwise the direction to the target is
                // scaled by 1/sqrt(distance) and must score above 0.42 against the look vector.
                if (distance < 0.01 || look.m_82526_(toTarget.m_82490_(1.0 / Math.sqrt(distance))) <= 0.42) continue;
                if (hasVisualAccess(level, player, eye, target)) return true;
            }
        }
        return false;
    }

    private boolean hasVisualAccess(ServerLevel level, Player player, Vec3 eye, Vec3 target) {
        HitResult hit = level.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Also counts as seen when the ray stops within 4.5 blocks (20.25 squared) of the eye
        // center, so a block at the face's own surface does not hide it.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(target) <= 20.25;
    }

    private Player nearestPlayer(ServerLevel level, BlockPos origin) {
        Player nearest = null;
        double closest = Double.MAX_VALUE;
        Vec3 center = Vec3.m_82512_(origin);
        for (ServerPlayer player : level.m_6907_()) {
            // Skips players flagged by m_5833_ or not passing m_6084_, as isWatchedByAnyPlayer
            // does. Equal distances keep the first player found.
            if (player.m_5833_() || !player.m_6084_()) continue;
            double distance = player.m_20238_(center);
            if (distance < closest) {
                closest = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Works in the face's frame: forward along facing, lateral along its right side, height
     * ignored. With lateral 1 and forward 1, atan2 gives 45 degrees and the yaw is 9; a player
     * straight behind gives 180 degrees and 36.
     */
    private int desiredHeadYaw(Player player, BlockPos origin, Direction facing) {
        Vec3 target = new Vec3(player.m_20185_(), origin.m_123342_() + 0.5, player.m_20189_());
        Vec3 offset = target.m_82546_(Vec3.m_82512_(origin));
        Direction right = facing.m_122427_();
        double lateral = offset.f_82479_ * right.m_122429_() + offset.f_82481_ * right.m_122431_();
        double forward = offset.f_82479_ * facing.m_122429_() + offset.f_82481_ * facing.m_122431_();
        double angle = Math.toDegrees(Math.atan2(lateral, forward));
        return Mth.m_14045_((int) Math.round(angle / 5.0), -36, 36);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        saveFaceData(tag, true);
    }

    /**
     * The false mode leaves out the three terrain arrays. The Gaze and MouthOpen values are still
     * written.
     */
    private void saveFaceData(CompoundTag tag, boolean includeOriginalTerrain) {
        tag.m_128359_("FaceType", faceType.name());
        tag.m_128405_("ModelVariant", modelVariant);
        tag.m_128405_("AnimationTicks", animationTicks);
        tag.m_128405_("GazeX", gazeX);
        tag.m_128405_("GazeY", gazeY);
        tag.m_128405_("MouthOpen", mouthOpen);
        tag.m_128405_("HeadYaw", headYaw);
        tag.m_128405_("GeometryVersion", geometryVersion);
        tag.m_128405_("OriginYOffset", originYOffset);
        tag.m_128405_("OriginDepth", originDepth);
        tag.m_128405_("ModelBaseDepth", modelBaseDepth);
        tag.m_128405_("FormationIndex", formationIndex);
        tag.m_128379_("ConvertedModel", convertedModel);
        tag.m_128379_("Scripted", scripted);
        tag.m_128385_("MountainSurfaceProfile", mountainSurfaceProfile);
        if (includeOriginalTerrain) {
            tag.m_128388_("OriginalPositions", originalPositions);
            tag.m_128385_("OriginalStates", originalStates);
            tag.m_128385_("ScriptedStates", scriptedStates);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        try {
            // A missing or unknown name makes valueOf throw, and the type falls back to CAVE.
            faceType = FaceType.valueOf(tag.m_128461_("FaceType"));
        } catch (IllegalArgumentException ignored) {
            faceType = FaceType.CAVE;
        }
        // Old tags without ModelVariant get 0 for MOUNTAIN and 1 for any other type.
        modelVariant = tag.m_128441_("ModelVariant")
                ? tag.m_128451_("ModelVariant") & 1
                : faceType == FaceType.MOUNTAIN ? 0 : 1;
        animationTicks = tag.m_128451_("AnimationTicks");
        gazeX = tag.m_128451_("GazeX");
        gazeY = tag.m_128451_("GazeY");
        mouthOpen = Math.max(1, tag.m_128451_("MouthOpen"));
        headYaw = Mth.m_14045_(tag.m_128451_("HeadYaw"), -36, 36);
        geometryVersion = tag.m_128451_("GeometryVersion");
        originYOffset = tag.m_128451_("OriginYOffset");
        // Only an absent OriginDepth falls back to 3; a stored 0 is kept.
        originDepth = tag.m_128441_("OriginDepth") ? tag.m_128451_("OriginDepth") : 3;
        modelBaseDepth = tag.m_128451_("ModelBaseDepth");
        formationIndex = tag.m_128451_("FormationIndex");
        convertedModel = tag.m_128471_("ConvertedModel");
        scripted = tag.m_128471_("Scripted");
        // An absent ScriptedStates keeps the current array, which matters for update tags that
        // leave it out.
        if (tag.m_128441_("ScriptedStates")) scriptedStates = tag.m_128465_("ScriptedStates");
        mountainSurfaceProfile = tag.m_128465_("MountainSurfaceProfile");
        // Update tags lack OriginalPositions, so client copies keep their previous arrays and
        // scriptedPositions.
        if (tag.m_128441_("OriginalPositions")) {
            originalPositions = tag.m_128467_("OriginalPositions");
            originalStates = tag.m_128465_("OriginalStates");
            scriptedPositions.clear();
            if (scripted) for (long pos: originalPositions) scriptedPositions.add(pos);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        saveFaceData(tag, false);
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // Applied through the same load path as saved data, so defaults and bounds there also hold
        // on the client.
        CompoundTag tag = packet.m_131708_();
        if (tag != null) m_142466_(tag);
    }

    @Override
    @Nullable
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
