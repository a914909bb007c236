/*
 * show(true) starts a lease that client ticks count down. When the lease ends, either by expiring
 * or through show(false), a short reveal countdown follows. After each level render, worldFrame
 * copies the finished frame into a downscaled offscreen snapshot, at most once per game time value
 * and only while no lease is running. While a lease holds, worldFrame stretches that snapshot back
 * over the main target instead. render then draws either an opaque curtain, when no snapshot can
 * be used, or the fading flash during the reveal. A logout or a change of level resets all of this
 * shared static state and frees the snapshot.
 */
package com.ixreria.theworldisalive.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides a world change behind a snapshot of the earlier frame, or a dark curtain
 * when no snapshot exists, then lifts it with a brief pale flash.
 */
@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class PhaseTransitionScreen {
    /** Ticks the curtain is held before it lifts by itself. */
    private static final int LEASE_TICKS = 120;
    /**
     * Length of the flash after the curtain lifts, and the divisor that turns the remaining reveal
     * ticks into a 0..1 fade.
     */
    private static final int REVEAL_TICKS = 6;

    /**
     * A positive value means the curtain is up.
     */
    private static int lease;
    /**
     * Remaining flash ticks.
     */
    private static int reveal;
    /**
     * Game time of the last capture. Long.MIN_VALUE means no usable snapshot exists for the
     * current level.
     */
    private static long capturedTick = Long.MIN_VALUE;
    /** Snapshot of the last world frame, scaled down to fit within 1920x1080. */
    private static TextureTarget previousWorld;
    /**
     * Level the snapshot belongs to. Any other level object frees the snapshot and resets the
     * capture state.
     */
    private static ClientLevel world;
    /**
     * Set when capture or blit throws. It blocks further attempts until the level changes or the
     * player logs out.
     */
    private static boolean captureFailed;

    private PhaseTransitionScreen() { }

    /**
     * show(true) always restarts the full lease and cancels any running flash. show(false) starts
     * the flash only if a curtain is up, so a repeated call, or a call with no curtain, does
     * nothing.
     */
    public static void show(boolean active) {
        if (active) {
            lease = LEASE_TICKS;
            reveal = 0;
        } else if (lease > 0) {
            lease = 0;
            reveal = REVEAL_TICKS;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) return;
        if (lease > 0 && --lease == 0) reveal = REVEAL_TICKS;
        if (reveal > 0) reveal--;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        lease = reveal = 0;
        world = null;
        captureFailed = false;
        capturedTick = Long.MIN_VALUE;
        if (previousWorld != null) {
            previousWorld.m_83930_();
            previousWorld = null;
        }
    }

    @SubscribeEvent
    public static void worldFrame(RenderLevelStageEvent event) {
        // Runs only at AFTER_LEVEL, so the main target holds the finished world image before any
        // GUI is drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        RenderTarget source = minecraft.m_91385_();
        try {
            // After a level change the old snapshot is gone, so a lease running in the new level
            // shows the opaque curtain from render.
            if (world != minecraft.f_91073_) {
                if (previousWorld != null) {
                    previousWorld.m_83930_();
                    previousWorld = null;
                }
                world = minecraft.f_91073_;
                captureFailed = false;
                capturedTick = Long.MIN_VALUE;
            }
            if (captureFailed) return;
            // 36008/36009: read/draw framebuffer; 16384: color buffer bit; 9729: linear filter.
            if (lease > 0 && previousWorld != null && capturedTick != Long.MIN_VALUE) {
                // While the lease holds, keep showing the captured frame.
                GlStateManager._glBindFramebuffer(36008, previousWorld.f_83920_);
                GlStateManager._glBindFramebuffer(36009, source.f_83920_);
                GlStateManager._glBlitFrameBuffer(0, 0, previousWorld.f_83915_, previousWorld.f_83916_,
                        0, 0, source.f_83915_, source.f_83916_, 16384, 9729);
                return;
            }
            // Nothing is captured while a lease runs without a snapshot. Further frames in the
            // same game tick reuse the capture already taken.
            if (lease > 0 || capturedTick == minecraft.f_91073_.m_46467_()) return;

            // 3840x2160 gives min(0.5, 0.5) → 1920x1080. 2560x1080 gives 0.75 → 1920x810. 1280x720
            // caps at 1.0 and stays unchanged.
            double scale = Math.min(1.0, Math.min(1920.0 / source.f_83915_, 1080.0 / source.f_83916_));
            int width = Math.max(1, (int) (source.f_83915_ * scale));
            int height = Math.max(1, (int) (source.f_83916_ * scale));
            // The target is created once and resized with m_83941_ only when the computed size
            // differs.
            if (previousWorld == null) previousWorld = new TextureTarget(width, height, false, Minecraft.f_91002_);
            else if (previousWorld.f_83915_ != width || previousWorld.f_83916_ != height) {
                previousWorld.m_83941_(width, height, Minecraft.f_91002_);
            }
            GlStateManager._glBindFramebuffer(36008, source.f_83920_);
            GlStateManager._glBindFramebuffer(36009, previousWorld.f_83920_);
            GlStateManager._glBlitFrameBuffer(0, 0, source.f_83915_, source.f_83916_, 0, 0, width, height,
                    16384, 9729);
            // A value other than Long.MIN_VALUE is what both worldFrame and render treat as a
            // valid snapshot.
            capturedTick = minecraft.f_91073_.m_46467_();
        } catch (RuntimeException exception) {
            // From now on only the plain curtain is drawn for this world.
            captureFailed = true;
            LogUtils.getLogger().warn("World-transition image unavailable; using a silent curtain", exception);
        } finally {
            // GuiGraphics assumes the vanilla main target is bound; never leave it redirected to our snapshot.
            source.m_83947_(false);
        }
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        GuiGraphics graphics = event.getGuiGraphics();
        // Opaque only while the lease holds without a snapshot. With a snapshot, the worldFrame
        // blit already covers the view.
        if (lease > 0 && (captureFailed || capturedTick == Long.MIN_VALUE)) {
            graphics.m_280509_(0, 0, width, height, 0xFF08090B);
        } else if (reveal > 0) {
            // A faint pale flash that fades out as the curtain lifts.
            float remaining = Math.max(0.0F, reveal - minecraft.getPartialTick()) / REVEAL_TICKS;
            // Alpha is 46·remaining². At reveal 6 with partial tick 0, remaining is 1 → alpha 46.
            // At reveal 3 with partial 0.5, remaining is 2.5/6 ≈ 0.417 → alpha 7. The low 24 bits
            // hold the pale colour.
            graphics.m_280509_(0, 0, width, height, (int) (46.0F * remaining * remaining) << 24 | 0xE3E9EF);
        }
    }
}
