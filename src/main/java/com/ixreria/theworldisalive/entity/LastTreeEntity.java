/*
 * Simulates a tree that topples toward the direction with the most nearby lava, swings flat, then
 * slides and sinks along that direction. topple runs only on the server and fixes the base
 * position and FALL_YAW. Each server update then speeds up the swing and moves the entity to a
 * pivot drifting out from the base, stopping when obstructed finds a tree cell inside a solid or
 * unloaded block. Once flat, submergedTicks counts to 320 while the tree slides out to 9 blocks
 * and sinks up to 4 into lava. The client only smooths ANGLE for drawing.
 */
package com.ixreria.theworldisalive.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** A tree that topples toward nearby lava and slowly sinks into it. */
public final class LastTreeEntity extends Entity {
    /**
     * Synced tilt in degrees, from 0 upright to 90 flat; only the server writes it.
     */
    private static final EntityDataAccessor<Float> ANGLE =
            SynchedEntityData.m_135353_(LastTreeEntity.class, EntityDataSerializers.f_135029_);
    /** Yaw in degrees toward which the tree falls. */
    private static final EntityDataAccessor<Float> FALL_YAW =
            SynchedEntityData.m_135353_(LastTreeEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Set by topple and never cleared; the server update does nothing until it is true.
     */
    private boolean falling;
    /**
     * Degrees added to ANGLE per tick. It is reset to 0 when the swing is blocked, so it builds up
     * again from rest.
     */
    private float angularVelocity;
    /**
     * Base coordinates captured by topple. Later moves are computed from them, not from the
     * current position, so drift does not compound.
     */
    private double baseY;
    /**
     * Counts the slide-and-sink stage; at 320 it stops and settled reports true.
     */
    private int submergedTicks;
    private double baseX;
    private double baseZ;
    /**
     * Client-only smoothing state, reset to ANGLE on load.
     */
    private float previousVisualAngle;
    private float visualAngle;

    public LastTreeEntity(final EntityType<? extends LastTreeEntity> type, final Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override protected void m_8097_() { f_19804_.m_135372_(ANGLE, 0.0F); f_19804_.m_135372_(FALL_YAW, 0.0F); }
    public float angle() { return f_19804_.m_135370_(ANGLE); }
    public boolean settled() { return falling && submergedTicks >= 320; }
    public boolean isFalling() { return falling; }
    public float fallYaw() { return f_19804_.m_135370_(FALL_YAW); }

    /** Angle interpolated between the last two client ticks. */
    public float renderAngle(final float partial) {
        return Mth.m_14179_(partial, previousVisualAngle, visualAngle);
    }

    public static boolean trunk(final int x, final int y, final int z) {
        // Trunk cells in tree-local block coordinates: the x = 0, z = 0 column below y = 6.
        return x == 0 && z == 0 && y < 6;
    }

    public static boolean leaves(final int x, final int y, final int z) {
        // Leaf layers are diamonds by Manhattan distance: radius 3 for y 4 and 5, 2 for y 6 and 1
        // for y 7. Rows from 8 up would also get radius 3, but obstructed tests only rows 2 to 7.
        final int radius = y == 7 ? 1 : y == 6 ? 2 : 3;
        return y >= 4 && Math.abs(x) + Math.abs(z) <= radius;
    }

    public boolean topple() {
        // Returns false on the client or when the tree is already falling.
        if (falling || m_9236_().f_46443_) return false;
        int best = -1;
        int bestScore = 0;
        // Sixteen directions, 22.5 degrees apart, are sampled at distances 6 to 16 two blocks
        // below the base; nearer lava scores more, e.g. 12 at distance 6 and 2 at 16.
        for (int i = 0; i < 16; i++) {
            final double direction = i * Math.PI / 8.0;
            int score = 0;
            for (int distance = 6; distance <= 16; distance += 2) {
                final BlockPos surface = BlockPos.m_274561_(m_20185_() + Math.cos(direction) * distance,
                        m_20186_() - 2.0, m_20189_() + Math.sin(direction) * distance);
                if (m_9236_().m_46805_(surface) && m_9236_().m_6425_(surface).m_205070_(FluidTags.f_13132_)) {
                    score += 18 - distance;
                }
            }
            // Strict comparison keeps the lowest index on ties, so equal scores favour the earlier
            // direction.
            if (score > bestScore) { bestScore = score; best = i; }
        }
        // With no loaded lava in any direction the tree stays standing and topple reports
        // failure.
        if (best < 0) return false;
        // Index 4 gives a yaw of 90 degrees. Yaw is applied as cos for x and sin for z here, in
        // the update and in obstructed.
        f_19804_.m_135381_(FALL_YAW, best * 22.5F);
        falling = true;
        baseX = m_20185_(); baseY = m_20186_(); baseZ = m_20189_();
        return true;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        if (m_9236_().f_46443_) {
            previousVisualAngle = visualAngle;
            // The first ticks snap to ANGLE; later ones close 65% of the gap, so going from 40
            // toward 60 gives 53.
            visualAngle = f_19797_ <= 1
                    ? angle()
                    : Mth.m_14179_(0.65F, visualAngle, angle());
            return;
        }
        if (!falling) return;
        if (angle() < 90.0F) {
            // Acceleration grows with tilt: 0.055 upright, about 0.147 at 45 degrees and 0.185 at
            // 90.
            angularVelocity += 0.055F + 0.13F * (float) Math.sin(Math.toRadians(angle()));
            final float next = Math.min(90.0F, angle() + angularVelocity);
            final double direction = Math.toRadians(fallYaw());
            // The pivot stays at the base up to 45 degrees, then slides out linearly to 3 blocks
            // at 90; at 60 degrees drift is 1.
            final double drift = Mth.m_14036_((next - 45.0F) / 45.0F, 0.0F, 1.0F) * 3.0;
            final Vec3 pivot = new Vec3(baseX + Math.cos(direction) * drift, baseY,
                    baseZ + Math.sin(direction) * drift);
            // Collisions are not tested below 25 degrees. When blocked, angle and position stay
            // put.
            if (next > 25.0F && obstructed(pivot, next)) { angularVelocity = 0.0F; return; }
            m_146884_(pivot); f_19804_.m_135381_(ANGLE, next);
        } else if (submergedTicks < 320) {
            final double direction = Math.toRadians(fallYaw());
            // The slide continues from 3 blocks at 0.06 per tick and hits the 9-block cap after
            // 100 ticks.
            final double drift = Math.min(9.0, 3.0 + (submergedTicks + 1) * 0.06);
            final double x = baseX + Math.cos(direction) * drift;
            final double z = baseZ + Math.sin(direction) * drift;
            final BlockPos surface = BlockPos.m_274561_(x, baseY - 2.0, z);
            // An unloaded target pauses this stage without counting a tick.
            if (!m_9236_().m_46805_(surface)) return;
            // Sinking starts after 100 ticks at 0.025 blocks per tick and reaches its 4-block cap
            // at tick 260. Over anything but lava the tree keeps its base height.
            final double sink = m_9236_().m_6425_(surface).m_205070_(FluidTags.f_13132_)
                    ? Math.min(4.0, Math.max(0, submergedTicks - 100) * 0.025) : 0.0;
            final Vec3 target = new Vec3(x, baseY - sink, z);
            // Submerged ticks advance only on unobstructed moves, so a tree blocked while sliding
            // never settles; once sinking, a tree resting on the bed below counts on in place.
            if (!obstructed(target, 90.0F)) { submergedTicks++; m_146884_(target); }
            else if (sink > 0) submergedTicks++;
        }
    }

    /**
     * Rotates each trunk and leaf cell in rows 2 to 7 by the tilt about the pivot, then turns it
     * by the fall yaw. Returns true if any rotated cell is unloaded or its block passes m_60838_;
     * rows 0 and 1 are never tested.
     */
    private boolean obstructed(final Vec3 pivot, final float degrees) {
        final double angle = Math.toRadians(degrees);
        final double direction = Math.toRadians(fallYaw());
        for (int y = 2; y <= 7; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            if (!trunk(x, y, z) && !leaves(x, y, z)) continue;
            final double localY = y + 0.5;
            // At 90 degrees, a cell at x 0, y 5 maps to rotatedX 5.5 and rotatedY 0, laying the
            // trunk along the fall direction.
            final double rotatedX = x * Math.cos(angle) + localY * Math.sin(angle);
            final double rotatedY = -x * Math.sin(angle) + localY * Math.cos(angle);
            final BlockPos point = BlockPos.m_274561_(
                    pivot.f_82479_ + rotatedX * Math.cos(direction) - z * Math.sin(direction),
                    pivot.f_82480_ + rotatedY,
                    pivot.f_82481_ + rotatedX * Math.sin(direction) + z * Math.cos(direction));
            if (!m_9236_().m_46805_(point)) return true;
            if (m_9236_().m_8055_(point).m_60838_(m_9236_(), point)) return true;
        }
        return false;
    }

    @Override protected void m_7378_(final CompoundTag tag) {
        falling = tag.m_128471_("Falling"); angularVelocity = tag.m_128457_("Velocity");
        baseY = tag.m_128459_("BaseY"); submergedTicks = tag.m_128451_("Submerged");
        f_19804_.m_135381_(ANGLE, tag.m_128457_("Angle"));
        // BaseX and BaseZ fall back to the current position when absent. Other keys default to
        // zero, so a tag without Falling loads a standing tree.
        baseX = tag.m_128441_("BaseX") ? tag.m_128459_("BaseX") : m_20185_();
        baseZ = tag.m_128441_("BaseZ") ? tag.m_128459_("BaseZ") : m_20189_();
        f_19804_.m_135381_(FALL_YAW, tag.m_128457_("FallYaw"));
        visualAngle = angle();
        previousVisualAngle = visualAngle;
    }
    @Override protected void m_7380_(final CompoundTag tag) {
        tag.m_128379_("Falling", falling); tag.m_128350_("Velocity", angularVelocity);
        tag.m_128347_("BaseY", baseY); tag.m_128405_("Submerged", submergedTicks);
        tag.m_128350_("Angle", angle());
        tag.m_128347_("BaseX", baseX); tag.m_128347_("BaseZ", baseZ);
        tag.m_128350_("FallYaw", fallYaw());
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
