// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

/** Holds no chunk meshes; counts the requests to rebuild them all. */
public class LevelRenderer {
    private int rebuilds;

    public void m_109818_() { rebuilds++; }

    /** Stand-in: how many times every chunk was asked to rebuild. */
    public int rebuilds() { return rebuilds; }
}
