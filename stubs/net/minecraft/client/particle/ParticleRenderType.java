// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.particle;

public enum ParticleRenderType {
    PARTICLE_SHEET_OPAQUE;

    public static final ParticleRenderType f_107431_ = PARTICLE_SHEET_OPAQUE;
}
