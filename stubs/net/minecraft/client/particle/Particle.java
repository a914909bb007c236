// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A particle that moves with its speed, falls with gravity, stops on blocks and dies of age. */
public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected double f_107212_, f_107213_, f_107214_;
    protected double f_107215_, f_107216_, f_107217_;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F, f_107228_ = 1.0F, f_107229_ = 1.0F, f_107230_ = 1.0F;
    protected float f_107231_, f_107204_;
    protected float f_172258_ = 0.98F;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    /**
     * The velocity is kept as given; the game's constructor randomizes and rescales it.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        this(level, x, y, z);
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
    }

    public void m_5989_() {
        if (f_107224_++ >= f_107225_) {
            removed = true;
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        move(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
        if (f_107218_) {
            f_107215_ *= 0.7D;
            f_107217_ *= 0.7D;
        }
    }

    /**
     * Only downward steps hit blocks, and any non-air block stops them; the game collides the
     * particle's box with block shapes on every axis.
     */
    private void move(double dx, double dy, double dz) {
        double ny = f_107213_ + dy;
        f_107218_ = false;
        if (f_107219_ && dy < 0.0D) {
            BlockPos below = new BlockPos((int) Math.floor(f_107212_ + dx), (int) Math.floor(ny), (int) Math.floor(f_107214_ + dz));
            if (!f_107208_.m_8055_(below).m_60795_()) {
                ny = below.m_123342_() + 1.0D;
                f_107218_ = true;
            }
        }
        f_107212_ += dx;
        f_107213_ = ny;
        f_107214_ += dz;
    }

    public abstract ParticleRenderType m_7556_();

    /**
     * Always full brightness; the game reads the light at the particle's position.
     */
    protected int m_6355_(float partialTick) { return 0xF000F0; }

    public boolean m_107276_() { return !removed; }

    public void m_107253_(float red, float green, float blue) {
        f_107227_ = red;
        f_107228_ = green;
        f_107229_ = blue;
    }

    /** Stand-in: the tint as 0xRRGGBB. */
    public int color() { return (int) (f_107227_ * 255) << 16 | (int) (f_107228_ * 255) << 8 | (int) (f_107229_ * 255); }
}
