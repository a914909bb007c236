/*
 * Places a stationary beam hazard at the centre of a block through create. Its server-side update
 * sends two particle clouds every 6 ticks and a sound every 40, then removes the entity once its
 * age reaches TOTAL_TICKS.
 */
package com.ixreria.theworldisalive.entity;

import com.ixreria.theworldisalive.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * A static lava beam hazard. On the server it emits particles and sound
 * periodically and removes itself after {@link #TOTAL_TICKS}.
 */
public final class LavaLaserEntity extends Entity {
    /**
     * Phase lengths in ticks; within this class only their sum, 49 + 300 + 40 = 389, is used.
     */
    public static final int RISE_TICKS = 49;
    public static final int HOLD_TICKS = 300;
    public static final int FADE_TICKS = 40;
    public static final int TOTAL_TICKS = RISE_TICKS + HOLD_TICKS + FADE_TICKS;

    public LavaLaserEntity(final EntityType<? extends LavaLaserEntity> type, final Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static LavaLaserEntity create(final ServerLevel level, final BlockPos mouth) {
        final LavaLaserEntity laser = new LavaLaserEntity(ModEntities.LAVA_LASER.get(), level);
        laser.m_7678_(mouth.m_123341_() + 0.5, mouth.m_123342_(), mouth.m_123343_() + 0.5, 0.0F, 0.0F);
        return laser;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // Removal is checked first, so no effects are sent once the age reaches 389.
        if (f_19797_ >= TOTAL_TICKS) { m_146870_(); return; }
        // One wide cloud just above the base and one larger cloud 6 blocks up.
        if (f_19797_ % 6 == 0) {
            final ServerLevel level = (ServerLevel) m_9236_();
            level.m_8767_(ParticleTypes.f_123756_, m_20185_(), m_20186_() + 1.0, m_20189_(),
                    24, 3.0, 1.5, 3.0, 0.35);
            level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 6.0, m_20189_(),
                    18, 4.0, 4.0, 4.0, 0.10);
        }
        if (f_19797_ % 40 == 0) {
            // Volume 8 with a low pitch of 0.4.
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12032_, SoundSource.BLOCKS,
                    8.0F, 0.4F);
        }
    }

    /**
     * This class defines no synced data and reads or writes nothing in the tag.
     */
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(final CompoundTag tag) {}
    @Override protected void m_7380_(final CompoundTag tag) {}
    /**
     * Returns true for every distance; the argument is ignored.
     */
    @Override public boolean m_6783_(final double distance) { return true; }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
