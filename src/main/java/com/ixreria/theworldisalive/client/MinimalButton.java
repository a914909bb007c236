package com.ixreria.theworldisalive.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A borderless button: no vanilla texture, just an outline, plus a faint fill,
 * a pulsing border and a left stripe while hovered or focused.
 * Drawn in the same heartbeat palette as the credits.
 */
public class MinimalButton extends AbstractButton {

    /**
     * Size of optional leading icons.
     */
    private static final int ICON_SIZE = 12;

    /**
     * The margin between an icon and both its button's edge and its label.
     */
    private static final int ICON_MARGIN = 6;

    /**
     * Run once per press, on whatever thread delivers the press.
     */
    private final Runnable action;

    /**
     * The leading icon, or {@code null} for a plain text-only button.
     */
    @Nullable
    private final ResourceLocation icon;

    /**
     * Creates a new text-only minimal button.
     *
     * @param x       The button's left edge.
     * @param y       The button's top edge.
     * @param width   The button's width in pixels.
     * @param height  The button's height in pixels.
     * @param message The label shown on the button.
     * @param action  The callback run when the button is pressed.
     */
    public MinimalButton(int x, int y, int width, int height, Component message, Runnable action) {
        // A null icon selects the centred text-only layout.
        this(x, y, width, height, message, null, action);
    }

    /**
     * Creates a new minimal button on an arbitrary action.
     *
     * @param x       The button's left edge.
     * @param y       The button's top edge.
     * @param width   The button's width in pixels.
     * @param height  The button's height in pixels.
     * @param message The label shown on the button.
     * @param icon    An optional leading icon, tinted to match the hover state.
     * @param action  The callback run when the button is pressed.
     */
    public MinimalButton(
            int x,
            int y,
            int width,
            int height,
            Component message,
            @Nullable ResourceLocation icon,
            Runnable action
    ) {
        super(x, y, width, height, message);
        this.action = action;
        this.icon = icon;
    }

    /**
     * Pressing simply forwards to the callback given at construction.
     */
    @Override
    public void m_5691_() {
        this.action.run();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float a) {
        boolean hovered = this.m_198029_();
        float beat = CreditsStyle.heartbeat();
        int right = this.m_252754_() + this.f_93618_;
        int bottom = this.m_252907_() + this.f_93619_;
        if (hovered) {
            g.m_280509_(this.m_252754_(), this.m_252907_(), right, bottom, 0x2AA81620);
            CreditsStyle.border(
                    g,
                    this.m_252754_(),
                    this.m_252907_(),
                    this.f_93618_,
                    this.f_93619_,
                    CreditsStyle.lerpColor(0xFFA81620, 0xFFE03A3A, beat)
            );
            // Left stripe marks the highlighted button.
            g.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 2, bottom, 0xFFE03A3A);
        } else {
            CreditsStyle.border(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, 0x55A81620);
        }
        int color = hovered ? 0xFFF2E9E7 : 0xFF9E908C;
        // Centres an 8-pixel line vertically; a 20-pixel button puts text 6 pixels below the top.
        int textY = this.m_252907_() + (this.f_93619_ - 8) / 2;
        if (this.icon == null) {
            // This overload centres on the given x, so it takes the button's midpoint rather than
            // its left edge.
            g.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), this.m_252754_() + this.f_93618_ / 2, textY, color);
        } else {
            // The icon sits ICON_MARGIN in from the left and is centred vertically; a 20-pixel
            // button gives (20 - 12) / 2 = 4.
            CreditsStyle.tintedIcon(
                    g,
                    this.icon,
                    this.m_252754_() + ICON_MARGIN,
                    this.m_252907_() + (this.f_93619_ - ICON_SIZE) / 2,
                    ICON_SIZE,
                    hovered ? 0xFFE03A3A : 0xFF7A6A68
            );
            // The label starts after margin, icon and margin: 6 + 12 + 6 = 24 pixels from the left
            // edge, drawn without shadow.
            g.m_280614_(
                    Minecraft.m_91087_().f_91062_,
                    this.m_6035_(),
                    this.m_252754_() + ICON_SIZE + ICON_MARGIN * 2,
                    textY,
                    color,
                    false
            );
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Narrates with the default button narration.
        this.m_168802_(output);
    }
}
