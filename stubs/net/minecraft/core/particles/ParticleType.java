// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

    /** True when the particle shows even if the player chose fewer particles. */
    public boolean getOverrideLimiter() { return overrideLimiter; }
}
