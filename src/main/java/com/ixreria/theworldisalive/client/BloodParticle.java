/*
 * Defines a blood particle and the provider the particle system uses to create it. The constructor
 * randomises speed, size, lifetime and starting angle. Each tick re-picks the sprite, then either
 * spins the particle while airborne or damps it and grows it toward a resting size once
 * `f_107218_` is set. In both states it fades out over its last ticks.
 */
package com.ixreria.theworldisalive.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;

/** Blood splatter that spins in flight and settles and fades on landing. */
public final class BloodParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float restingSize;
    private boolean resting;

    private BloodParticle(ClientLevel level, double x, double y, double z,
                           double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z, vx, vy, vz);
        this.sprites = sprites;
        // The random draw scales the given velocity; a draw of 0.5 gives 0.78 + 0.22 = 1.0. The
        // vertical speed also gets an extra upward push.
        double spread = 0.78D + this.f_107223_.m_188500_() * 0.44D;
        this.f_107215_ = vx * spread;
        this.f_107216_ = vy * spread + 0.025D + this.f_107223_.m_188500_() * 0.055D;
        this.f_107217_ = vz * spread;
        this.f_107219_ = true;
        this.f_107226_ = 0.72F + this.f_107223_.m_188501_() * 0.46F;
        this.f_172258_ = 0.94F;
        this.f_107225_ = 26 + this.f_107223_.m_188503_(30);
        this.f_107663_ = 0.045F + this.f_107223_.m_188501_() * 0.085F;
        // The resting size is the starting size times a random factor of at least 1, so a particle
        // grows slightly after it lands.
        this.restingSize = this.f_107663_ * (1.0F + this.f_107223_.m_188501_() * 0.22F);
        this.f_107227_ = this.f_107228_ = this.f_107229_ = 1.0F;
        this.f_107230_ = 0.98F;
        // Both angle fields start equal, so the first frame has no interpolated jump.
        this.f_107204_ = this.f_107231_ = this.f_107223_.m_188501_() * (float) (Math.PI * 2.0D);
        this.m_108339_(sprites);
    }

    @Override public void m_5989_() {
        super.m_5989_();
        // The sprite is chosen again each tick from `f_107224_` and `f_107225_`.
        this.m_108339_(this.sprites);
        if (this.f_107218_) {
            // `resting` is never reset. Once a particle lands it keeps the longer fade window even
            // if `f_107218_` later clears.
            this.resting = true;
            this.f_107215_ *= 0.18D;
            this.f_107217_ *= 0.18D;
            this.f_107216_ = 0.0D;
            this.f_107226_ = 0.0F;
            // The size closes 30% of the gap each tick; from 0.10 toward 0.12 it goes to 0.106,
            // then 0.1102.
            this.f_107663_ += (this.restingSize - this.f_107663_) * 0.3F;
        } else {
            double horizontalSpeed = Math.sqrt(this.f_107215_ * this.f_107215_ + this.f_107217_ * this.f_107217_);
            // The spin step is 0.025 plus the horizontal speed times 0.2, capped at 0.12. A speed
            // of 0.3 gives 0.085; any speed of 0.6 or more gives 0.145.
            this.f_107231_ += 0.025F + (float) Math.min(0.12D, horizontalSpeed * 0.2D);
        }

        int fade = this.resting ? 10 : 7;
        if (this.f_107224_ > this.f_107225_ - fade) {
            // Alpha falls linearly to 0. With `f_107225_` = 40 and a resting fade of 10,
            // `f_107224_` = 35 gives 5/10 = 0.5.
            this.f_107230_ = Math.max(0.0F, (float) (this.f_107225_ - this.f_107224_) / fade);
        }
    }

    @Override public ParticleRenderType m_7556_() { return ParticleRenderType.f_107431_; }
    /**
     * The light is fixed at 14/14 whatever the particle's position.
     */
    @Override protected int m_6355_(float partialTicks) { return LightTexture.m_109885_(14, 14); }

    /**
     * The provider holds one `SpriteSet` and passes the same set to every particle it creates.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                          double x, double y, double z,
                                          double vx, double vy, double vz) {
            return new BloodParticle(level, x, y, z, vx, vy, vz, this.sprites);
        }
    }
}
