// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Overlay coordinates packed as v << 16 | u: u 0 (no hurt flash), v 10 (no white flash). */
    public static final int f_118083_ = 10 << 16;
}
