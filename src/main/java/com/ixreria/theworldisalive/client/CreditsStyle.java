/*
 * Holds the ARGB colours of the credits panel and small drawing helpers built from filled
 * rectangles, plus a time-driven pulse value. heartbeat turns the clock into a 0..1 value that
 * callers feed to lerpColor to blend two colours, so each element using one frame's value pulses
 * together. border, corners and scanlines draw only with m_280509_ calls, while tintedIcon sets
 * and then resets a shader colour around a textured draw.
 */
package com.ixreria.theworldisalive.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Shared colours and drawing helpers for the credits panel. */
final class CreditsStyle {
    static final int PANEL_FILL = 0xF0060202;
    static final int BLOOD_DIM = 0x55A81620;
    static final int BLOOD = 0xFFA81620;
    static final int BLOOD_BRIGHT = 0xFFE03A3A;
    static final int TEXT_DIM = 0xFF6E6260;
    static final int TEXT = 0xFF9E908C;
    static final int TEXT_BRIGHT = 0xFFF2E9E7;
    static final int HEARTBEAT_PERIOD = 1600;

    private CreditsStyle() {
    }

    /** 0..1 pulse of a two-lobe heartbeat over a period of HEARTBEAT_PERIOD milliseconds. */
    static float heartbeat() {
        // Reduces the clock reading to a phase in [0, 1): a reading of 2000 gives 400 / 1600 =
        // 0.25.
        float phase = (Util.m_137550_() % HEARTBEAT_PERIOD) / (float) HEARTBEAT_PERIOD;
        // A full lobe peaks at phase 0 and a weaker one at 0.17, reaching 0.65; each lobe is 0.125
        // wide, so they never overlap and max only picks whichever is active. At phase 0.25 both
        // are zero.
        return Math.max(beat(phase, 0.0F), beat(phase, 0.17F) * 0.65F);
    }

    private static float beat(float phase, float center) {
        float distance = Math.abs(phase - center);
        // Wrapping the distance lets the first lobe cross the cycle boundary: phase 0.98 is 0.02
        // from 0, giving 1 - 0.32 = 0.68.
        distance = Math.min(distance, 1.0F - distance);
        return Math.max(0.0F, 1.0F - distance * 16.0F);
    }

    static int lerpColor(int from, int to, float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        // The unsigned shift keeps alpha values of 0x80 and above from sign-extending into a
        // negative channel.
        int a = lerpChannel(from >>> 24, to >>> 24, t);
        // Blending BLOOD to BLOOD_BRIGHT at t = 0.5 gives red 168 + round((224 - 168) * 0.5) =
        // 196.
        int r = lerpChannel(from >> 16 & 0xFF, to >> 16 & 0xFF, t);
        int g = lerpChannel(from >> 8 & 0xFF, to >> 8 & 0xFF, t);
        int b = lerpChannel(from & 0xFF, to & 0xFF, t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int lerpChannel(int from, int to, float t) {
        return from + Math.round((to - from) * t);
    }

    static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        int right = x + width;
        int bottom = y + height;
        // The top and bottom strips span the full width, and the sides skip those rows, so no
        // pixel is drawn twice; with translucent colours such as BLOOD_DIM an overlap would show
        // darker corners.
        graphics.m_280509_(x, y, right, y + 1, color);
        graphics.m_280509_(x, bottom - 1, right, bottom, color);
        graphics.m_280509_(x, y + 1, x + 1, bottom - 1, color);
        graphics.m_280509_(right - 1, y + 1, right, bottom - 1, color);
    }

    static void corners(GuiGraphics graphics, int x, int y, int width, int height, int length, int color) {
        int right = x + width;
        int bottom = y + height;
        // Each corner is two 1-pixel strips of the given length, one horizontal and one vertical,
        // sharing the corner pixel.
        graphics.m_280509_(x, y, x + length, y + 1, color);
        graphics.m_280509_(x, y, x + 1, y + length, color);
        graphics.m_280509_(right - length, y, right, y + 1, color);
        graphics.m_280509_(right - 1, y, right, y + length, color);
        graphics.m_280509_(x, bottom - 1, x + length, bottom, color);
        graphics.m_280509_(x, bottom - length, x + 1, bottom, color);
        graphics.m_280509_(right - length, bottom - 1, right, bottom, color);
        graphics.m_280509_(right - 1, bottom - length, right, bottom, color);
    }

    static void scanlines(GuiGraphics graphics, int width, int height) {
        // Every third row gets a faint 1-pixel dark line.
        for (int y = 0; y < height; y += 3) {
            graphics.m_280509_(0, y, width, y + 1, 0x14000000);
        }
    }

    /** Draws a square icon with a multiplicative tint, leaving later draws untinted. */
    static void tintedIcon(GuiGraphics graphics, ResourceLocation icon, int x, int y, int size, int color) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The colour is split into 0..1 channel factors, with alpha taken from the top byte.
        graphics.m_280246_((color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
        graphics.m_280411_(icon, x, y, size, size, 0.0F, 0.0F, 1, 1, 1, 1);
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
