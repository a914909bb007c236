// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
    private int renderDistance = 12;

    /** Render distance in chunks. */
    public int m_193772_() { return renderDistance; }

    /** Stand-in: sets the render distance, 2 to 32 chunks. */
    public void setRenderDistance(int chunks) { renderDistance = Math.max(2, Math.min(32, chunks)); }
}
