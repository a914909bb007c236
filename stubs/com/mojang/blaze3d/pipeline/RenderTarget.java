// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

/** A framebuffer of a size; creation, binding and deletion go through GlStateManager's record. */
public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83920_ = -1;
    public final boolean useDepth;

    protected RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void m_83941_(int width, int height, boolean clearError) {
        if (f_83920_ >= 0) m_83930_();
        f_83915_ = width;
        f_83916_ = height;
        f_83920_ = GlStateManager.glGenFramebuffers();
    }

    public void m_83930_() {
        if (f_83920_ >= 0) {
            GlStateManager._glDeleteFramebuffers(f_83920_);
            f_83920_ = -1;
        }
    }

    /**
     * The game's bindWrite also sets the viewport when asked; here setViewport is ignored.
     */
    public void m_83947_(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GlStateManager.FRAMEBUFFER, f_83920_);
    }
}
