/*
 * A motionless, non-colliding entity that marks blood on a block face: a top face, an underside,
 * or a film on a north-facing wall. The factories pick the support block and face and fill synced
 * data: a random pattern seed, a ground-pattern flag, pool radii and a face code. Clients read
 * these through the accessors, and the same values are saved to and restored from NBT. On the
 * server, each stain checks its support once a second. Wall and underside stains vanish when the
 * support is gone, while top stains drop to the next solid block.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;
import com.ixreria.theworldisalive.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class BloodStainEntity extends Entity {
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.m_135353_(BloodStainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> GROUND_PATTERN = SynchedEntityData.m_135353_(BloodStainEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> RADIUS_X = SynchedEntityData.m_135353_(BloodStainEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> RADIUS_Z = SynchedEntityData.m_135353_(BloodStainEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> SURFACE_FACE = SynchedEntityData.m_135353_(BloodStainEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Face codes stored in SURFACE_FACE; the tick handles BOTTOM and NORTH specially and treats
     * every other value as a top stain.
     */
    public static final int FACE_TOP = 0;
    public static final int FACE_BOTTOM = 1;
    public static final int FACE_NORTH = 2;

    public static BloodStainEntity createWallFilm(ServerLevel level, BlockPos support) {
        BloodStainEntity stain = createAt(level, support, false, FACE_NORTH);
        // Moves the film 0.006 below the block's minimum z, just in front of its north face. For
        // support z 10, the stain sits at 9.994, and the tick's check at z + 0.08 = 10.074 lands
        // back in block 10.
        stain.m_6034_(support.m_123341_() + 0.5, support.m_123342_() + 0.5, support.m_123343_() - 0.006);
        return stain;
    }

    /**
     * Sets the no-physics flag, so the stain is never pushed by collisions.
     */
    public BloodStainEntity(EntityType<? extends BloodStainEntity> type, Level level) { super(type, level); f_19794_ = true; }

    /** Stains the top of the log below and the underside of the log above; without either, the first solid block beneath. */
    public static List<BloodStainEntity> createFor(ServerLevel level, BlockPos woundedLog) {
        List<BloodStainEntity> stains = new ArrayList<>(2);
        BlockPos lowerLog = woundedLog.m_7495_(), upperLog = woundedLog.m_7494_();
        // A neighbour log above or below the wounded one is stained on its facing side, and both
        // can be stained at once.
        if (level.m_8055_(lowerLog).m_204336_(BlockTags.f_13106_)) stains.add(createAt(level, lowerLog, false, FACE_TOP));
        if (level.m_8055_(upperLog).m_204336_(BlockTags.f_13106_)) stains.add(createAt(level, upperLog, false, FACE_BOTTOM));
        if (stains.isEmpty()) {
            // Search up to eight blocks down; air and replaceable blocks are skipped.
            for (int y = 1; y <= 8; ++y) {
                BlockPos candidate = woundedLog.m_6625_(y); BlockState state = level.m_8055_(candidate);
                // The first block found gets a top stain, with the ground pattern unless it is in
                // the log tag; if all eight blocks are skipped, the returned list is empty.
                if (!state.m_60795_() && !state.m_247087_()) { stains.add(createAt(level, candidate, !state.m_204336_(BlockTags.f_13106_), FACE_TOP)); break; }
            }
        }
        return stains;
    }

    private static BloodStainEntity createAt(ServerLevel level, BlockPos support, boolean groundPattern, int surfaceFace) {
        BloodStainEntity stain = new BloodStainEntity(ModEntities.BLOOD_STAIN.get(), level);
        // The stain sits 0.002 off the face. For support y 64, a top stain is at 65.002 and an
        // underside stain at 63.998.
        double y = surfaceFace == FACE_BOTTOM ? support.m_123342_() - 0.002 : support.m_123342_() + 1.002;
        stain.m_6034_(support.m_123341_() + 0.5, y, support.m_123343_() + 0.5);
        // The seed is drawn once from the level's random and is kept through saves, so the pattern
        // stays fixed.
        stain.f_19804_.m_135381_(SEED, level.f_46441_.m_188502_()); stain.f_19804_.m_135381_(GROUND_PATTERN, groundPattern);
        stain.f_19804_.m_135381_(SURFACE_FACE, surfaceFace);
        return stain;
    }

    public static BloodStainEntity createOnBlock(ServerLevel level, BlockPos support, boolean groundPattern) {
        return createAt(level, support, groundPattern, FACE_TOP);
    }

    /** Stains the underside when surfaceFace is FACE_BOTTOM, otherwise the top. */
    public static BloodStainEntity createOnFace(ServerLevel level, BlockPos support, int surfaceFace) {
        // Every value other than FACE_BOTTOM, including FACE_NORTH, becomes a top stain.
        return createAt(level, support, false, surfaceFace == FACE_BOTTOM ? FACE_BOTTOM : FACE_TOP);
    }

    /**
     * The xOffset and zOffset arguments are the splash point's own x and z, on top of the support.
     */
    public static BloodStainEntity createPool(ServerLevel level, BlockPos support, double xOffset, double zOffset, float radiusX, float radiusZ) {
        BloodStainEntity stain = createAt(level, support, true, FACE_TOP);
        // Overwrites the centred position from createAt with the splash point, at the same
        // top-face height.
        stain.m_6034_(xOffset, support.m_123342_() + 1.002, zOffset);
        // Radii are clamped to 0.08 to 0.48, so 0.6 becomes 0.48 and 0.02 becomes 0.08; stains
        // made by the other factories keep the default 0.46.
        stain.f_19804_.m_135381_(RADIUS_X, Math.max(0.08F, Math.min(0.48F, radiusX)));
        stain.f_19804_.m_135381_(RADIUS_Z, Math.max(0.08F, Math.min(0.48F, radiusZ)));
        return stain;
    }

    public int patternSeed() { return f_19804_.m_135370_(SEED); }
    public boolean isGroundPattern() { return f_19804_.m_135370_(GROUND_PATTERN); }
    public float radiusX() { return f_19804_.m_135370_(RADIUS_X); }
    public float radiusZ() { return f_19804_.m_135370_(RADIUS_Z); }
    public int surfaceFace() { return f_19804_.m_135370_(SURFACE_FACE); }
    @Override protected void m_8097_() { f_19804_.m_135372_(SEED, 0); f_19804_.m_135372_(GROUND_PATTERN, false); f_19804_.m_135372_(RADIUS_X, 0.46F); f_19804_.m_135372_(RADIUS_Z, 0.46F); f_19804_.m_135372_(SURFACE_FACE, FACE_TOP); }

    /** Once a second, removes the stain when its support is gone; top stains first drop to the next solid block below. */
    @Override public void m_8119_() {
        f_19803_ = false;
        // Copies the current rotation into the previous-tick values and zeroes the velocity, so
        // the stain never drifts or interpolates.
        f_19860_ = m_146909_(); f_19859_ = m_146908_(); m_20256_(Vec3.f_82478_);
        // Only the server checks, and only every 20 ticks offset by the entity id. For id 7,
        // checks fall on ticks where tickCount mod 20 is 13.
        if (m_9236_().f_46443_ || Math.floorMod(f_19797_ + m_19879_(), 20) != 0) return;
        boolean underside = surfaceFace() == FACE_BOTTOM;
        if (surfaceFace() == FACE_NORTH) {
            // Samples 0.08 behind the film, back inside the wall block it covers.
            BlockPos wallSupport = BlockPos.m_274561_(m_20185_(), m_20186_(), m_20189_() + 0.08);
            if (m_9236_().m_8055_(wallSupport).m_60795_()) m_146870_();
            return;
        }
        // Samples 0.08 toward the face. For a top stain at 65.002 that is 64.922, in block 64; for
        // an underside stain at 63.998 it is 64.078, also in block 64.
        BlockPos support = BlockPos.m_274561_(m_20185_(), m_20186_() + (underside ? 0.08 : -0.08), m_20189_());
        BlockState supportState = m_9236_().m_8055_(support);
        // A support that is neither air nor replaceable keeps the stain where it is.
        if (!supportState.m_60795_() && !supportState.m_247087_()) return;
        if (underside) { m_146870_(); return; }
        ServerLevel serverLevel = (ServerLevel) m_9236_();
        // Sprays blood particles at the old spot before the stain drops.
        serverLevel.m_8767_(ModParticles.BLOOD.get(), m_20185_(), m_20186_() - 0.05, m_20189_(), 18, 0.28, 0.5, 0.28, 0.065);
        // Searches up to 24 blocks below the lost support for a solid landing.
        for (int depth = 1; depth <= 24; ++depth) {
            BlockPos landing = support.m_6625_(depth);
            BlockState landingState = m_9236_().m_8055_(landing);
            if (landingState.m_60795_() || landingState.m_247087_()) continue;
            double y = landing.m_123342_() + 1.002;
            AABB sameSurface = new AABB(m_20185_() - 0.08, y - 0.08, m_20189_() - 0.08, m_20185_() + 0.08, y + 0.08, m_20189_() + 0.08);
            // If another stain already lies within 0.08 of the landing spot, this one is removed
            // rather than stacked on top of it.
            if (!m_9236_().m_6443_(BloodStainEntity.class, sameSurface, other -> other != this).isEmpty()) { m_146870_(); return; }
            // The ground pattern is recomputed for the new block, and the face becomes top even
            // for a stain that was not a top stain before.
            m_6034_(m_20185_(), y, m_20189_()); f_19804_.m_135381_(GROUND_PATTERN, !landingState.m_204336_(BlockTags.f_13106_)); f_19804_.m_135381_(SURFACE_FACE, FACE_TOP);
            return;
        }
        // With no landing within 24 blocks, the stain is discarded.
        m_146870_();
    }
    @Override public boolean m_6087_() { return false; }
    /**
     * Seed and pattern are always read, and a missing seed reads as 0; radii and face are read
     * only when present, otherwise the defaults stay.
     */
    @Override protected void m_7378_(CompoundTag tag) { f_19804_.m_135381_(SEED, tag.m_128451_("PatternSeed")); f_19804_.m_135381_(GROUND_PATTERN, tag.m_128471_("GroundPattern")); if (tag.m_128441_("RadiusX")) f_19804_.m_135381_(RADIUS_X, tag.m_128457_("RadiusX")); if (tag.m_128441_("RadiusZ")) f_19804_.m_135381_(RADIUS_Z, tag.m_128457_("RadiusZ")); if (tag.m_128441_("SurfaceFace")) f_19804_.m_135381_(SURFACE_FACE, tag.m_128451_("SurfaceFace")); }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("PatternSeed", patternSeed()); tag.m_128379_("GroundPattern", isGroundPattern()); tag.m_128350_("RadiusX", radiusX()); tag.m_128350_("RadiusZ", radiusZ()); tag.m_128405_("SurfaceFace", surfaceFace()); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
