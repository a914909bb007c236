/*
 * An entity whose synced AGE value counts up by one on each update call, but only when the level's
 * f_46443_ flag is clear. At age 1 it plays a sound, every ASH_INTERVAL counts of f_19797_ it
 * sends a particle burst, and at HOLD_TICKS + SINK_TICKS (320) it removes itself. animationAge and
 * sinkOffset turn that same age into a smooth downward offset. AGE is saved and loaded under the
 * "Age" key.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/** Holds in place for HOLD_TICKS, then sinks over SINK_TICKS and is removed. */
public final class RedHandEntity extends Entity {
    public static final int HOLD_TICKS = 200;
    public static final int SINK_TICKS = 120;
    /**
     * Synced so both sides see the same age that animationAge reads.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.m_135353_(RedHandEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Measured against f_19797_, not AGE.
     */
    private static final int ASH_INTERVAL = 40;

    /**
     * Adds the partial fraction to the whole synced age, so age 205 with partial 0.25 gives
     * 205.25.
     */
    public float animationAge(float partial) { return f_19804_.m_135370_(AGE) + partial; }

    /**
     * Stays 0 up to age 200, then eases along a smoothstep curve to -320 at age 320. For example,
     * age 260 gives t = 0.5, and smoothstep(0.5) = 0.5, so the result is -160.
     */
    public static float sinkOffset(float age) { float t = Mth.m_14036_((age - HOLD_TICKS) / SINK_TICKS, 0, 1); return -1.6F * 200.0F * t * t * (3.0F - 2.0F * t); }

    /**
     * Sets the f_19794_ and f_19811_ flags on every instance.
     */
    public RedHandEntity(EntityType<? extends RedHandEntity> type, Level level) { super(type, level); f_19794_ = true; f_19811_ = true; }

    /**
     * Centres the hand on the block's x and z, with y at the block's base and pitch 0. For
     * example, ground (10, 64, -3) becomes (10.5, 64, -2.5). The entity is only built here; the
     * caller must add it to the level.
     */
    public static RedHandEntity create(ServerLevel level, BlockPos ground, float yaw) {
        RedHandEntity hand = new RedHandEntity(ModEntities.RED_HAND.get(), level);
        hand.m_7678_(ground.m_123341_() + 0.5D, ground.m_123342_(), ground.m_123343_() + 0.5D, yaw, 0.0F);
        return hand;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Everything below is skipped when f_46443_ is set.
        if (m_9236_().f_46443_) return;
        // Writes the increment back into synced data, so the new value reaches the other side and
        // animationAge.
        int age = f_19804_.m_135370_(AGE) + 1; f_19804_.m_135381_(AGE, age);
        // Removal at 320 returns before the sound and particle steps run.
        if (age >= HOLD_TICKS + SINK_TICKS) { m_146870_(); return; }
        // Age is exactly 1 only once per lifetime, so the sound plays once, at volume 14 and pitch
        // 0.28.
        if (age == 1) m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_215781_, SoundSource.HOSTILE, 14.0F, 0.28F);
        // Sends 90 particles from 0.4 above the base, spread 42 wide on x and z and 1.5 on y.
        if (f_19797_ % ASH_INTERVAL == 0) ((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123783_, m_20185_(), m_20186_() + 0.4D, m_20189_(), 90, 42.0D, 1.5D, 42.0D, 0.02D);
    }

    /**
     * Registers AGE with a start of 0, which the update and save code rely on.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(AGE, 0); }
    /**
     * Clamps the loaded value to 0..320, so a saved age out of range cannot start past the end or
     * below zero.
     */
    @Override protected void m_7378_(CompoundTag tag) { f_19804_.m_135381_(AGE, Math.max(0, Math.min(HOLD_TICKS + SINK_TICKS, tag.m_128451_("Age")))); }
    /**
     * Uses the same "Age" key that the load method reads.
     */
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Age", f_19804_.m_135370_(AGE)); }
    /**
     * Answers true for every distance it is given.
     */
    @Override public boolean m_6783_(double distance) { return true; }
    /**
     * Uses Forge's spawning packet, which modded entity types need to appear on clients.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
