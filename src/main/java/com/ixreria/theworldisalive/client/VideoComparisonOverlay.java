/*
 * Holds the latest comparison state pushed in through receive and draws it as a top-left text
 * panel after each GUI render, for five seconds from the last update. receive overwrites every
 * field at once and restamps the time, so each call restarts the five-second window, while render
 * only reads this shared static state.
 */
package com.ixreria.theworldisalive.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class VideoComparisonOverlay {
    /**
     * Starts at -1 so nothing is drawn before the first receive; render treats any negative index
     * as no data.
     */
    private static int index = -1;
    private static String title = "";
    private static String hint = "";
    private static boolean implemented;
    private static boolean playable;
    private static long ticks;
    /**
     * System.nanoTime stamp of the last receive, compared by subtraction, which stays correct even
     * if nanoTime wraps.
     */
    private static long last;

    public static void receive(
            int index, String title, String hint, boolean implemented, boolean playable, long ticks) {
        VideoComparisonOverlay.index = index;
        VideoComparisonOverlay.title = title;
        VideoComparisonOverlay.hint = hint;
        VideoComparisonOverlay.implemented = implemented;
        VideoComparisonOverlay.playable = playable;
        VideoComparisonOverlay.ticks = ticks;
        last = System.nanoTime();
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Shown only for five seconds after the last update.
        if (index < 0 || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_
                || System.nanoTime() - last > 5_000_000_000L) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // Panel width is capped at 430 and otherwise is the reported window width minus 16, e.g.
        // 320 gives 304.
        int width = Math.min(430, minecraft.m_91268_().m_85445_() - 16);
        g.m_280509_(6, 6, 6 + width, 65, 0xBD10151D);
        // The index is shown one-based and the ticks as whole seconds by integer division: index 0
        // with 250 ticks reads 1 and 12s.
        g.m_280488_(minecraft.f_91062_,
                "COMPARE · " + (index + 1) + " · "
                        + (playable ? "GUIDED TEST" : "OBSERVATION") + " · " + (ticks / 20) + "s",
                10, 10, 0x93C5FD);
        // Title and hint are cut to width - 8 so they stay inside the panel.
        g.m_280488_(minecraft.f_91062_, minecraft.f_91062_.m_92834_(title, width - 8), 10, 23, 0xFFFFFF);
        g.m_280488_(minecraft.f_91062_,
                implemented ? "Implemented ≠ validated" : "MISSING: unavailable scenes are not simulated",
                10, 36, implemented ? 0xFFE29A : 0xFF7777);
        g.m_280488_(minecraft.f_91062_,
                minecraft.f_91062_.m_92834_(hint, width - 8), 10, 49, 0xCCD1D8);
    }

    private VideoComparisonOverlay() {}
}
