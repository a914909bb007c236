/*
 * Holds the age counter for an 840-step cataclysm animation, synced through AGE, and a pure
 * function that maps a fractional tick to ten eased curves. setAnimationAge clamps the stored age
 * to 0..DURATION. animationAge adds the partial tick and caps the sum at DURATION, and motion
 * turns that value into a Motion record whose fields drive visibility, a column, a flash, a hand
 * and a flare. The entity never moves: each m_8119_ call zeroes its velocity. The age is saved and
 * reloaded under the "Age" key, and it passes through the clamp on load.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Synchronized animation timeline for the cataclysm sequence. */
public final class CataclysmEntity extends Entity {
    /**
     * Both the setter clamp and the read cap use this value, and the visibility fade ends exactly
     * here.
     */
    public static final int DURATION = 840;
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.m_135353_(CataclysmEntity.class, EntityDataSerializers.f_135028_);

    public CataclysmEntity(EntityType<? extends CataclysmEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19811_ = true;
    }

    public static CataclysmEntity create(ServerLevel level, BlockPos anchor, float yaw) {
        var entity = new CataclysmEntity(ModEntities.CATACLYSM.get(), level);
        // It is centred on the anchor in x and z, at the anchor's own y, with the given yaw and a
        // pitch of 0.
        entity.m_7678_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5, yaw, 0);
        entity.m_20049_("lookout_cataclysm");
        return entity;
    }

    public void setAnimationAge(int value) {
        f_19804_.m_135381_(AGE, Mth.m_14045_(value, 0, DURATION));
    }

    public float animationAge(float partialTick) {
        // For example, a stored age of 839 plus 0.5 gives 839.5, while 840 plus 0.7 is capped at
        // 840.
        return Math.min(DURATION, f_19804_.m_135370_(AGE) + partialTick);
    }

    /**
     * Each curve is smooth((tick − start) / length), which rises from 0 to 1 over that window. A
     * rising curve times one minus a later curve makes a pulse; columnBlock rises over ticks
     * 335–350, holds, then falls over 450–465. Visibility at tick 780 is 1 − smooth(0.4) = 1 −
     * 0.352 = 0.648.
     */
    public static Motion motion(float tick) {
        return new Motion(
                1f - smooth((tick - 740f) / 100f),
                smooth((tick - 20f) / 60f),
                smooth((tick - 335f) / 15f) * (1f - smooth((tick - 450f) / 15f)),
                smooth((tick - 115f) / 155f),
                smooth((tick - 115f) / 18f) * (1f - smooth((tick - 245f) / 65f)),
                smooth((tick - 250f) / 100f),
                smooth((tick - 280f) / 70f),
                smooth((tick - 450f) / 80f),
                smooth((tick - 450f) / 16f) * (1f - smooth((tick - 540f) / 20f)),
                smooth((tick - 545f) / 55f));
    }

    public record Motion(float visibility, float columnRise, float columnBlock, float flashExpansion,
                         float flashOpacity, float handReveal, float handSweep, float handRetreat,
                         float handHeat, float flareGrowth) {
        /**
         * handReveal rises from tick 250 and handRetreat reaches 1 at tick 530, so this holds only
         * strictly between those ticks.
         */
        public boolean handVisible() { return handReveal > 0f && handRetreat < 1f; }
        public float handRootX() { return 18f; }
        /**
         * Y is 215 before the reveal, −15 once fully revealed and −205 after a full retreat; at
         * the same time, Z moves from −4 to 146 as the hand retreats.
         */
        public float handRootY() { return 215 - 230 * handReveal - 190 * handRetreat; }
        public float handRootZ() { return -4 + 150 * handRetreat; }
        public float handRoll() { return 0f; }
        public float handYaw() { return 0f; }
        public float fingerSeconds() { return 0f; }
    }

    /**
     * This is a smoothstep: the input is clamped to [0,1] and the result is 3v² − 2v³, so 0 → 0,
     * 0.5 → 0.5 and 1 → 1, with flat slopes at both ends.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0f, 1f);
        return value * value * (3f - 2f * value);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
    }

    @Override protected void m_8097_() { f_19804_.m_135372_(AGE, 0); }
    @Override protected void m_7378_(CompoundTag tag) { setAnimationAge(tag.m_128451_("Age")); }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Age", f_19804_.m_135370_(AGE)); }
    // Always render, whatever the distance to the camera.
    @Override public boolean m_6783_(double distance) { return true; }
    @Override public Packet<ClientGamePacketListener>
            m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
