/*
 * Models a heart entity set in a gap between log blocks. create records which of the blocks above
 * and below the opening are logs, and the server update detonates the heart once neither recorded
 * support is still a log. Player hits count toward ten, with at most one accepted per four ticks
 * of f_19797_. After that, detonate plays a sound, sprays blood, pushes nearby entities outward,
 * leaves a ground stain and removes the entity. Decorative hearts skip all of this, while hearts
 * from createFallenTreeHeart skip the support check and call Phase5.heartBroken when they
 * detonate.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;
import com.ixreria.theworldisalive.registry.ModParticles;
import com.ixreria.theworldisalive.registry.ModSounds;
import com.ixreria.theworldisalive.world.Phase5;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** A hostile heart held between logs; ten hits end in a noisy detonation. */
public final class HeartEntity extends Entity {
    /**
     * Synced size for rendering. m_8097_ defaults it to 1, and createDecorative and the tag reader
     * clamp it to 0.1..12.
     */
    private static final EntityDataAccessor<Float> VISUAL_SCALE =
            SynchedEntityData.m_135353_(HeartEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Synced flag; when true, the update, damage, detonation and the m_6097_, m_6087_ and m_6673_
     * overrides all take their early or decorative branch.
     */
    private static final EntityDataAccessor<Boolean> DECORATIVE =
            SynchedEntityData.m_135353_(HeartEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Log positions found next to the opening at creation; null when that neighbour was not a log.
     * A heart with both null detonates on its first checked update.
     */
    private BlockPos supportAbove;
    private BlockPos supportBelow;
    private int hitCount;
    /**
     * The f_19797_ value of the last accepted hit. MIN_VALUE means no hit yet, which skips the
     * spacing test so the subtraction cannot overflow. It is not saved, so a reloaded heart
     * accepts its first hit at once.
     */
    private int lastHitTick = Integer.MIN_VALUE;
    /**
     * Set at the start of detonate; later detonate calls, hits and support checks then return
     * early.
     */
    private boolean detonating;
    /**
     * Marks hearts from createFallenTreeHeart: they ignore support loss and notify Phase5 when
     * destroyed.
     */
    private boolean phaseFiveHeart;

    /**
     * Goes through create, so supports are still recorded, but the phase-five flag makes the
     * update skip the support test. The tag reader reapplies m_146926_(90.0F) when the flag loads.
     */
    public static HeartEntity createFallenTreeHeart(final ServerLevel level, final BlockPos opening) {
        final HeartEntity heart = create(level, opening);
        heart.phaseFiveHeart = true;
        heart.m_146926_(90.0F);
        return heart;
    }

    /** Creates a purely visual heart that ignores supports, damage and detonation. */
    public static HeartEntity createDecorative(
            final ServerLevel level, final Vec3 position, final float yaw, final float scale) {
        final HeartEntity heart = new HeartEntity(ModEntities.HEART.get(), level);
        heart.f_19804_.m_135381_(DECORATIVE, true);
        // Clamped like the tag reader does, so a requested scale of 20 is stored as 12.
        heart.f_19804_.m_135381_(VISUAL_SCALE, Mth.m_14036_(scale, 0.1F, 12.0F));
        heart.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
        // The tag reader repeats these two settings for decorative hearts, so a reloaded one
        // matches a new one.
        heart.m_20225_(true);
        heart.f_19811_ = true;
        return heart;
    }

    public boolean isDecorative() { return f_19804_.m_135370_(DECORATIVE); }
    public float visualScale() { return f_19804_.m_135370_(VISUAL_SCALE); }

    public HeartEntity(final EntityType<? extends HeartEntity> type, final Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static HeartEntity create(final ServerLevel level, final BlockPos opening) {
        final HeartEntity heart = new HeartEntity(ModEntities.HEART.get(), level);
        // Centres the heart on the opening block horizontally: an opening at (10, 64, -3) gives
        // (10.5, 64, -2.5).
        heart.m_6034_(opening.m_123341_() + 0.5, opening.m_123342_(), opening.m_123343_() + 0.5);
        final BlockPos above = opening.m_7494_();
        final BlockPos below = opening.m_7495_();
        // A neighbour that is not a log leaves its support null.
        if (level.m_8055_(above).m_204336_(BlockTags.f_13106_)) heart.supportAbove = above.m_7949_();
        if (level.m_8055_(below).m_204336_(BlockTags.f_13106_)) heart.supportBelow = below.m_7949_();
        return heart;
    }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(VISUAL_SCALE, 1.0F);
        f_19804_.m_135372_(DECORATIVE, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Velocity is cleared before any early return, decorative hearts included.
        this.m_20334_(0.0, 0.0, 0.0);
        if (isDecorative()) return;
        // Runs on the server at ages 1, 101, 201 and so on. This includes phase-five hearts and
        // the first 30 ticks, so missing stains come back.
        if (!m_9236_().f_46443_ && f_19797_ % 100 == 1) ensureBloodOnSupports((ServerLevel) m_9236_());
        if (m_9236_().f_46443_ || detonating || f_19797_ < 30 || phaseFiveHeart) return;

        final boolean aboveStillHolds = supportAbove != null
                && m_9236_().m_8055_(supportAbove).m_204336_(BlockTags.f_13106_);
        final boolean belowStillHolds = supportBelow != null
                && m_9236_().m_8055_(supportBelow).m_204336_(BlockTags.f_13106_);
        // Both supports must fail: breaking one of two logs keeps the heart in place, and a heart
        // created with neither detonates at age 30.
        if (!aboveStillHolds && !belowStillHolds) detonate();
    }

    /** Re-adds missing blood stains on the faces of supports that are still logs. */
    private void ensureBloodOnSupports(final ServerLevel level) {
        if (supportBelow != null && level.m_8055_(supportBelow).m_204336_(BlockTags.f_13106_)) {
            ensureBloodSurface(level, supportBelow, 0, supportBelow.m_123342_() + 1.002);
        }
        if (supportAbove != null && level.m_8055_(supportAbove).m_204336_(BlockTags.f_13106_)) {
            ensureBloodSurface(level, supportAbove, 1, supportAbove.m_123342_() - 0.002);
        }
    }

    /**
     * Face 0 is the top of a lower support and 1 the underside of an upper one; the caller offsets
     * y 0.002 off that face. Any stain inside the 0.16-wide box around the face centre stops a
     * second one from being added there.
     */
    private void ensureBloodSurface(final ServerLevel level, final BlockPos support, final int face, final double y) {
        final double x = support.m_123341_() + 0.5;
        final double z = support.m_123343_() + 0.5;
        final AABB sameSurface = new AABB(x - 0.08, y - 0.08, z - 0.08, x + 0.08, y + 0.08, z + 0.08);
        if (level.m_45976_(BloodStainEntity.class, sameSurface).isEmpty()) {
            level.m_7967_(BloodStainEntity.createOnFace(level, support, face));
        }
    }

    /**
     * Returns whether the hit counted. On the client, only player-caused hits return true. On the
     * server, non-player hits, hits during detonation and hits under four ticks after the last
     * accepted one are refused. For example, with the last hit at age 50, a hit at 53 is refused
     * and one at 54 counts.
     */
    @Override public boolean m_6469_(final DamageSource source, final float amount) {
        if (isDecorative()) return false;
        if (m_9236_().f_46443_) return source.m_7639_() instanceof Player;
        if (!(source.m_7639_() instanceof Player) || detonating) return false;
        if (lastHitTick != Integer.MIN_VALUE && f_19797_ - lastHitTick < 4) return false;
        lastHitTick = f_19797_;
        hitCount++;
        m_9236_().m_5594_(null, m_20183_(), ModSounds.BREAKING_TREE.get(), SoundSource.HOSTILE,
                0.45F, 1.25F + f_19796_.m_188501_() * 0.2F);
        // hitCount is saved, so hits taken before a reload still count toward the tenth.
        if (hitCount >= 10) detonate();
        return true;
    }

    public void detonate() {
        // Does nothing on the client, for decorative hearts or once detonation has begun.
        if (detonating || isDecorative() || m_9236_().f_46443_) return;
        detonating = true;
        ServerLevel level = (ServerLevel) m_9236_();
        level.m_5594_(null, m_20183_(), ModSounds.TREE_EXPLODE.get(), SoundSource.HOSTILE,
                2.2F, 0.88F + f_19796_.m_188501_() * 0.14F);
        spawnBloodBurst(level);

        // Knock back every entity within the blast radius, harder the closer it is.
        final Vec3 center = m_20182_().m_82520_(0.0, 0.45, 0.0);
        // The query box is the bounds grown by 4.5, so its corners reach further; the distance
        // check below trims them.
        for (Entity nearby : level.m_45933_(this, m_20191_().m_82400_(4.5))) {
            final Vec3 offset = nearby.m_20182_().m_82546_(center);
            // Distance is floored at 0.35, giving a top strength of about 0.66. At distance 2.25,
            // strength is (1 - 0.5) * 0.72 = 0.36 and the upward push is 0.16 + 0.108 = 0.268.
            final double distance = Math.max(0.35, offset.m_82553_());
            if (distance > 4.5) continue;
            final double strength = (1.0 - distance / 4.5) * 0.72;
            final Vec3 push = offset.m_82541_().m_82490_(strength);
            nearby.m_5997_(push.f_82479_, 0.16 + strength * 0.3, push.f_82481_);
            nearby.f_19864_ = true;
        }

        leaveGroundPool(level);
        // Only phase-five hearts notify Phase5, after the ground stain is placed.
        if (phaseFiveHeart) Phase5.heartBroken(level);
        m_146870_();
    }

    private void spawnBloodBurst(final ServerLevel level) {
        // Three layered bursts, each lower, wider and slower than the one before, 226 particles in
        // all.
        level.m_8767_(ModParticles.BLOOD.get(), m_20185_(), m_20186_() + 0.58, m_20189_(),
                72, 0.3, 0.42, 0.3, 0.24);
        level.m_8767_(ModParticles.BLOOD.get(), m_20185_(), m_20186_() + 0.46, m_20189_(),
                96, 0.82, 0.24, 0.82, 0.16);
        level.m_8767_(ModParticles.BLOOD.get(), m_20185_(), m_20186_() + 0.2, m_20189_(),
                58, 1.1, 0.1, 1.1, 0.09);
    }

    /** Places a blood stain on top of the first solid, non-log block below the heart. */
    private void leaveGroundPool(final ServerLevel level) {
        // Walks down from one block below the heart for at most 24 blocks. It passes over logs and
        // blocks where m_60795_ or m_247087_ holds; if none qualifies, no stain is placed.
        BlockPos pos = m_20183_().m_7495_();
        for (int depth = 0; depth < 24; depth++) {
            final BlockState state = level.m_8055_(pos);
            if (!state.m_204336_(BlockTags.f_13106_) && !state.m_60795_() && !state.m_247087_()) {
                final double x = pos.m_123341_() + 0.5;
                final double y = pos.m_123342_() + 1.002;
                final double z = pos.m_123343_() + 0.5;
                final AABB sameSurface = new AABB(x - 0.08, y - 0.08, z - 0.08, x + 0.08, y + 0.08, z + 0.08);
                // Same 0.16-wide duplicate check as ensureBloodSurface, at the top face of the
                // block found.
                if (level.m_45976_(BloodStainEntity.class, sameSurface).isEmpty()) {
                    level.m_7967_(BloodStainEntity.createOnBlock(level, pos, true));
                }
                return;
            }
            pos = pos.m_7495_();
        }
    }

    @Override public boolean m_6097_() { return !isDecorative(); }
    @Override public boolean m_6087_() { return !isDecorative(); }
    @Override public boolean m_6673_(final DamageSource source) {
        // True for decorative hearts and for any source whose m_7639_ is not a Player, the same
        // filter m_6469_ applies.
        return isDecorative() || !(source.m_7639_() instanceof Player);
    }
    /**
     * Empty body: movement passed here is dropped.
     */
    @Override public void m_6478_(final MoverType movementType, final Vec3 movement) {}

    @Override protected void m_7378_(final CompoundTag tag) {
        f_19804_.m_135381_(DECORATIVE, tag.m_128471_("Decorative"));
        // Missing keys fall back to defaults: VisualScale to 1, Hits to 0, flags to false and
        // supports to null.
        f_19804_.m_135381_(VISUAL_SCALE, tag.m_128441_("VisualScale") ? Mth.m_14036_(tag.m_128457_("VisualScale"), 0.1F, 12.0F) : 1.0F);
        if (isDecorative()) {
            m_20225_(true);
            f_19811_ = true;
        }
        hitCount = tag.m_128451_("Hits");
        phaseFiveHeart = tag.m_128471_("PhaseFiveHeart");
        if (phaseFiveHeart) m_146926_(90.0F);
        supportAbove = tag.m_128441_("SupportAbove") ? BlockPos.m_122022_(tag.m_128454_("SupportAbove")) : null;
        supportBelow = tag.m_128441_("SupportBelow") ? BlockPos.m_122022_(tag.m_128454_("SupportBelow")) : null;
    }
    @Override protected void m_7380_(final CompoundTag tag) {
        tag.m_128379_("Decorative", isDecorative());
        tag.m_128350_("VisualScale", visualScale());
        tag.m_128405_("Hits", hitCount);
        tag.m_128379_("PhaseFiveHeart", phaseFiveHeart);
        if (supportAbove != null) tag.m_128356_("SupportAbove", supportAbove.m_121878_());
        if (supportBelow != null) tag.m_128356_("SupportBelow", supportBelow.m_121878_());
    }
    @Override public boolean m_6783_(final double distance) {
        // Decorative hearts return true at any distance; others use the base rule.
        return isDecorative() || super.m_6783_(distance);
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
