// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.core.particles;

/** The vanilla particle types the mod spawns. */
public final class ParticleTypes {
    /** "minecraft:block" */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false) {};
    /** "minecraft:ash" */
    public static final SimpleParticleType f_123783_ = new SimpleParticleType(false);
    /** "minecraft:happy_villager" */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(false);
    /** "minecraft:cherry_leaves" */
    public static final SimpleParticleType f_276452_ = new SimpleParticleType(false);
    /** "minecraft:lava" */
    public static final SimpleParticleType f_123756_ = new SimpleParticleType(false);
    /** "minecraft:large_smoke" */
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(false);
    /** "minecraft:explosion" */
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(true);

    private ParticleTypes() {}
}
