// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.platform;

/** A window of a size with no native surface; the GUI scale follows the size. */
public class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height) { resize(width, height); }

    /** Stand-in: the framebuffer size changed; the GUI scale is the largest that keeps 320x240. */
    public void resize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        int scale = 1;
        while (this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240) scale++;
        guiScale = scale;
    }

    /**
     * The GLFW window handle. No native window exists and GLFW is never initialised here, so GLFW
     * refuses every call made with it (GLFW_NOT_INITIALIZED) before reading it; it is only not NULL,
     * which LWJGL would reject before GLFW is reached.
     */
    public long m_85439_() { return 1L; }

    public int m_85443_() { return width; }

    public int m_85444_() { return height; }

    public int m_85441_() { return width; }

    public int m_85442_() { return height; }

    public int m_85445_() { return (int) Math.ceil(width / (double) guiScale); }

    public int m_85446_() { return (int) Math.ceil(height / (double) guiScale); }
}
