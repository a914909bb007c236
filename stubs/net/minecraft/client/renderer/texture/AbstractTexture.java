// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.texture;

/** A texture the texture manager holds under a location. */
public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur, mipmap;

    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    @Override
    public void close() { }
}
