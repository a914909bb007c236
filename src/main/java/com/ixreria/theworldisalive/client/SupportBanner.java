package com.ixreria.theworldisalive.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Button opening the credits: SUPPORT THE DEVELOPERS. Muted at rest, a red heartbeat accent while
 * hovered, and an x in its corner that hides it until the next launch.
 */
public final class SupportBanner extends AbstractButton {

    private static final Component TITLE = Component.m_237113_("SUPPORT THE DEVELOPERS");
    private static final Component SUBTITLE = Component.m_237113_("who keep this world breathing");
    private static final int PADDING = 10;
    private static final int ACCENT_WIDTH = 2;
    private static final int CLOSE_SIZE = 12;
    /**
     * Fixed height of 32 pixels; the text rows at +7 and +18 and the close box at CLOSE_SIZE + 2
     * fit inside it.
     */
    private static final int HEIGHT = 32; // two text lines plus breathing room, one click target
    private static final int SCREEN_MARGIN = 8;

    /** Kept in memory only, so a dismissal lasts until the next launch. */
    private static boolean dismissed;

    private final Screen parent;

    private SupportBanner(int x, int y, int width, Screen parent) {
        super(x, y, width, HEIGHT, TITLE);
        this.parent = parent;
    }

    /** Places the banner in the parent screen's top-right corner, sized to its text. */
    public static SupportBanner topRight(Screen parent) {
        Minecraft mc = Minecraft.m_91087_();
        int textWidth = Math.max(mc.f_91062_.m_92852_(TITLE), mc.f_91062_.m_92852_(SUBTITLE));
        // Width holds the accent bar, the wider text line, padding on both sides and the close
        // box.
        int width = ACCENT_WIDTH + textWidth + 2 * PADDING + CLOSE_SIZE;
        // Aligned so the right edge sits SCREEN_MARGIN pixels from the parent's right edge.
        return new SupportBanner(parent.f_96543_ - width - SCREEN_MARGIN, SCREEN_MARGIN, width, parent);
    }

    public static boolean isDismissed() {
        return dismissed;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hovered = m_198029_();
        float pulse = CreditsStyle.heartbeat();
        // The accent pulses between two reds with the heartbeat, on every frame, not only while
        // hovered.
        int accent = CreditsStyle.lerpColor(-5761504, -2082246, pulse);
        int left = m_252754_();
        int right = left + f_93618_;
        int top = m_252907_();
        int bottom = top + f_93619_;

        g.m_280509_(left, top, right, bottom, hovered ? -300677626 : -268041726);
        CreditsStyle.border(g, left, top, f_93618_, f_93619_, hovered ? accent : 1437079072);
        g.m_280509_(left, top, left + ACCENT_WIDTH, bottom, accent);

        Minecraft mc = Minecraft.m_91087_();
        int textX = left + ACCENT_WIDTH + PADDING;
        g.m_280614_(mc.f_91062_, TITLE, textX, top + 7, hovered ? -857625 : -2568243, false);
        g.m_280614_(mc.f_91062_, SUBTITLE, textX, top + 18, -9543072, false);

        // The close x in the top-right corner.
        g.m_280614_(mc.f_91062_, Component.m_237113_("x"), right - CLOSE_SIZE + 2, top + 5,
                isOverClose(mouseX, mouseY) ? -2082246 : -9543072, false);
    }

    private boolean isOverClose(double mouseX, double mouseY) {
        int closeLeft = m_252754_() + f_93618_ - CLOSE_SIZE;
        // The close hit area is the right CLOSE_SIZE columns and the top CLOSE_SIZE + 2 rows, and
        // it must match where the x is drawn.
        return mouseX >= closeLeft && mouseX < m_252754_() + f_93618_
                && mouseY >= m_252907_() && mouseY < m_252907_() + CLOSE_SIZE + 2;
    }

    // A click on the corner x dismisses the banner instead of opening the credits.
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        if (isOverClose(mouseX, mouseY)) {
            // Static flag, so every banner made later in this launch can ask isDismissed.
            dismissed = true;
            // Hiding and deactivating this instance stops it rendering and taking clicks at once.
            f_93624_ = false;
            f_93623_ = false;
            return;
        }
        m_5691_();
    }

    @Override
    public void m_5691_() {
        Minecraft.m_91087_().m_91152_(new CreditsScreen(parent));
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
