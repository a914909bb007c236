/*
 * A stationary entity sits on a block, carries a synced scale, and bursts once the block it rests
 * on is gone or replaceable. create centres it one block above its support position. Each m_8119_
 * call zeroes its motion and, on the server, may play a breathing sound and check the support
 * block. detonate plays a sound, sprays particles, pushes nearby entities away, stains blocks
 * around the support and removes the entity, and it does its work at most once. The support
 * position, scale and inert flag are written to and read from the tag under fixed keys.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;
import com.ixreria.theworldisalive.registry.ModParticles;
import com.ixreria.theworldisalive.registry.ModSounds;
import com.ixreria.theworldisalive.world.WorldPhaseData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class BrainEntity extends Entity {
    /**
     * Synced float read by visualScale; m_8097_ gives it a default of 1.0.
     */
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.m_135353_(BrainEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Block the entity rests on. When null, both the support check in m_8119_ and the stain pass
     * in detonate are skipped, as after loading a tag with no "Support" key.
     */
    private BlockPos support;
    /**
     * Set on the first real detonate; it stops later detonate calls and all server logic in
     * m_8119_ after the motion reset.
     */
    private boolean detonating;
    /**
     * When true, it suppresses both the breathing sound and detonate.
     */
    private boolean inert;

    public float visualScale() {
        return f_19804_.m_135370_(SCALE);
    }

    public void setVisualScale(float scale) {
        // The value is clamped to 0.1–8.0, so 12 is stored as 8.0 and 0 as 0.1.
        f_19804_.m_135381_(SCALE, Math.max(0.1f, Math.min(8.0f, scale)));
        f_19811_ = true;
    }

    public BrainEntity(EntityType<? extends BrainEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    public static BrainEntity create(ServerLevel level, BlockPos support) {
        var brain = new BrainEntity(ModEntities.BRAIN.get(), level);
        brain.support = support.m_7949_();
        // The x and z values of +0.5 centre it on the block, and y+1 puts it on the block's top
        // face.
        brain.m_6034_(support.m_123341_() + 0.5, support.m_123342_() + 1.0, support.m_123343_() + 0.5);
        return brain;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(SCALE, 1.0f);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        // Motion is already zeroed above, so it still stops on the client and after detonation.
        if (m_9236_().f_46443_ || detonating) return;
        // The sound plays when f_19797_ is 1 and then every 220 counts, only while the world phase
        // is below 5, with a pitch from 0.98 to 1.02.
        if (!inert && !m_20067_() && WorldPhaseData.get((ServerLevel) m_9236_()).phase((ServerLevel) m_9236_()) < 5
                && (f_19797_ == 1 || f_19797_ % 220 == 0))
            m_9236_().m_5594_(null, m_20183_(), ModSounds.BRAIN_BREATHING.get(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.35f,
                    0.98f + f_19796_.m_188501_() * 0.04f);
        // Once settled, detonate when the supporting block is gone or replaceable
        if (f_19797_ < 50 || support == null) return;
        var under = m_9236_().m_8055_(support);
        if (under.m_60795_() || under.m_247087_()) detonate();
    }

    public void setInert(boolean value) {
        inert = value;
        m_20225_(value);
    }

    public void detonate() {
        // Repeated calls, an inert brain and the client side all return here without any effect.
        if (detonating || inert || m_9236_().f_46443_) return;
        // The flag is set before any effects, so a call made while this one is still running
        // returns at the guard.
        detonating = true;
        var level = (ServerLevel) m_9236_();
        level.m_5594_(null, m_20183_(),
                ModSounds.TREE_EXPLODE.get(),
                SoundSource.HOSTILE,
                3f,
                0.68f + f_19796_.m_188501_() * 0.1f);
        level.m_8767_(ModParticles.BLOOD.get(), m_20185_(), m_20186_() + 1.3, m_20189_(), 480,
                2.2, 1.75, 2.2, 0.27);
        var center = m_20182_().m_82520_(0, 1.1, 0);
        // Knock back nearby entities, stronger the closer they are
        for (var hit : level.m_45933_(this, m_20191_().m_82400_(7))) {
            var delta = hit.m_20182_().m_82546_(center);
            // The distance has a floor of 0.35, which keeps the normalised vector defined and caps
            // power at (1 - 0.35/7) * 1.05 ≈ 0.9975.
            var distance = Math.max(0.35, delta.m_82553_());
            // The search box reaches 7 blocks along each axis, so entities in its corners beyond a
            // radius of 7 are skipped.
            if (distance > 7) continue;
            // At a distance of 3.5, power is 0.5 * 1.05 = 0.525, which gives a horizontal push of
            // 0.525 and an upward push of 0.25 + 0.2205 = 0.4705.
            var power = (1 - distance / 7) * 1.05;
            var push = delta.m_82541_().m_82490_(power);
            hit.m_5997_(push.f_82479_,0.25  + power * 0.42, push.f_82481_);
            hit.f_19864_ = true;
        }
        if (support != null) {
            // Offsets −2, 0 and 2 give nine positions on the support's level, including the
            // support itself.
            for (int dx = -2; dx <= 2; dx += 2) for (int dz = -2; dz <= 2; dz += 2) {
                var pos = support.m_7918_(dx, 0, dz);
                var state = m_9236_().m_8055_(pos);
                // Only solid, non-replaceable blocks get a stain, so a support that set off the
                // detonation by vanishing usually gets none.
                if (!state.m_60795_() && !state.m_247087_())
                    level.m_7967_(BloodStainEntity.createOnBlock(level, pos, true));
            }
        }
        m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    @Override
    public boolean m_6097_() { return false; }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("VisualScale")) {
            setVisualScale(tag.m_128457_("VisualScale"));
        }
        // A missing key leaves support null, which turns off detonation by support loss.
        support = tag.m_128441_("Support") ? BlockPos.m_122022_(tag.m_128454_("Support")) : null;
        inert = tag.m_128471_("Inert");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("VisualScale", visualScale());
        if (support != null) tag.m_128356_("Support", support.m_121878_());
        tag.m_128379_("Inert", inert);
    }

    @Override
    public Packet<ClientGamePacketListener>
            m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
