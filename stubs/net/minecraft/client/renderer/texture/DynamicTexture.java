// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from pixels in memory; upload() counts how often they were sent. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        m_117985_();
    }

    public NativeImage m_117991_() { return pixels; }

    public void m_117985_() {
        // Counts only; the game uploads pixels to the GPU.
        if (pixels != null) uploads++;
    }

    /** Stand-in: how many times the pixels were uploaded. */
    public int uploads() { return uploads; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
