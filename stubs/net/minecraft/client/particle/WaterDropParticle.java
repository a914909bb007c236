// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A rain splash: a small drop that hops up from the ground and falls back. */
public class WaterDropParticle extends TextureSheetParticle {
    /**
     * Unlike the game's drop, it keeps the base tick.
     */
    public WaterDropParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        f_107215_ = (f_107223_.m_188500_() - 0.5D) * 0.1D;
        f_107216_ = f_107223_.m_188501_() * 0.2D + 0.1D;
        f_107217_ = (f_107223_.m_188500_() - 0.5D) * 0.1D;
        f_107226_ = 0.06F;
        f_107225_ = (int) (8.0F / (f_107223_.m_188501_() * 0.8F + 0.2F));
    }

    @Override
    public ParticleRenderType m_7556_() { return ParticleRenderType.PARTICLE_SHEET_OPAQUE; }
}
