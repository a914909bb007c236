package com.ixreria.theworldisalive.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Full-screen flash, camera shake and mood fog. BLOOD FLOOD and finale atmosphere are asked first; the
 * ritual effects apply when neither takes over.
 */
@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class RitualScreenFx {

    /**
     * Remaining flash ticks; counts down once per unpaused tick and drives the overlay alpha.
     */
    private static int flashTicks;
    /**
     * Flash length at start, never below 1, so the alpha division cannot divide by zero.
     */
    private static int flashTotal;
    private static int shakeTicks;
    private static int shakeTotal;
    /**
     * Positive values count down as a tinted mood; -1 marks the red phase, which only ends through
     * its lease or clearMood.
     */
    private static int moodTicks;
    private static int redLease;
    private static ClientLevel moodWorld;
    public static boolean ashWorld;

    public static boolean phaseRed() {
        // During the finale its atmosphere decides; otherwise an ash world suppresses the red phase.
        return FinaleAtmosphere.active() ? FinaleAtmosphere.red() : !ashWorld && moodTicks == -1;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        moodTicks = 0;
        redLease = 0;
        moodWorld = null;
        flashTicks = 0;
        shakeTicks = 0;
        ashWorld = false;
    }

    private RitualScreenFx() {}

    /**
     * Durations are in client ticks; a mood of -1 starts the red phase instead of a timed tint.
     */
    public static void begin(int flash, int shake, int mood) {
        flashTicks = flash;
        flashTotal = Math.max(1, flash);
        shakeTicks = shake;
        shakeTotal = Math.max(1, shake);
        moodTicks = mood;
        // A red mood (-1) only lasts for a bounded lease of ticks, so the screen cannot stay red for the
        // rest of the session.
        redLease = mood == -1 ? 100 : 0;
        // Binds the effects to the current level so tick() can drop them when the level changes.
        moodWorld = Minecraft.m_91087_().f_91073_;
    }

    /** Ends the current mood and its red lease. */
    public static void clearMood() {
        moodTicks = 0;
        redLease = 0;
    }

    /** One central mood-color path (blood flood, finale, ash, red phase, then temporary mood tint). */
    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor e) {
        if (BloodFloodClient.fogColor(e)) return;
        if (FinaleAtmosphere.fog(e)) return;
        if (ashWorld) {
            e.setRed(0.55F);
            e.setGreen(0.64F);
            e.setBlue(0.76F);
            return;
        }
        if (phaseRed()) {
            e.setRed(0.012F);
            e.setGreen(0.003F);
            e.setBlue(0.009F);
            return;
        }
        if (moodTicks <= 0) return;
        // Blends 35% of the way from the computed fog color toward a dark red; for example a red
        // of 0.8 becomes 0.8 + 0.35 * (0.40 - 0.8) = 0.66.
        e.setRed(Mth.m_14179_(0.35F, e.getRed(), 0.40F));
        e.setGreen(Mth.m_14179_(0.35F, e.getGreen(), 0.05F));
        e.setBlue(Mth.m_14179_(0.35F, e.getBlue(), 0.06F));
    }

    @SubscribeEvent
    public static void ashFog(ViewportEvent.RenderFog e) {
        if (FinaleAtmosphere.active()) return;
        // Preserve water, underwater and lava fog; Ash only changes terrain fog in open air.
        if (!ashWorld
                || e.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || e.getCamera().m_167685_() != FogType.NONE) return;
        e.setNearPlaneDistance(12F);
        e.setFarPlaneDistance(Math.min(144F, e.getFarPlaneDistance()));
        // Cancelling is what makes the new plane distances take effect.
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post e) {
        int w = Minecraft.m_91087_().m_91268_().m_85445_();
        int h = Minecraft.m_91087_().m_91268_().m_85446_();
        if (flashTicks > 0) {
            float t = Minecraft.m_91087_().getPartialTick();
            // Partial tick gives a smooth fade between ticks; with 10 of 20 ticks left and t = 0.5
            // the alpha base is 9.5 / 20 = 0.475.
            float a = Math.max(0F, flashTicks - t) / flashTotal;
            a = Mth.m_14036_(a, 0F, 1F);
            // Smoothstep fade of the white flash.
            a *= a * (3F - 2F * a);
            int alpha = (int) (a * 255F);
            // Packs the alpha into the top byte of an opaque white ARGB color.
            int col = (alpha << 24) | 0xFFFFFF;
            e.getGuiGraphics().m_280509_(0, 0, w, h, col);
        }
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles e) {
        if (shakeTicks <= 0) return;
        // World time plus partial tick gives a continuous phase; with no level the sway falls back
        // to partial tick alone.
        float t = (float) (Minecraft.m_91087_().f_91073_ == null ? 0
                : Minecraft.m_91087_().f_91073_.m_46467_()) + (float) e.getPartialTick();
        // Amplitude shrinks linearly to zero as the shake runs out, at most 3.4 degrees of yaw.
        float amp = (float) shakeTicks / shakeTotal * 3.4F;
        e.setYaw(e.getYaw() + Mth.m_14031_(t * 1.7F) * amp);
        e.setPitch(e.getPitch() + Mth.m_14031_(t * 2.3F) * amp * .65F);
        e.setRoll(e.getRoll() + Mth.m_14031_(t * 1.1F) * amp * .5F);
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // A level switch, including leaving to the menu, drops every effect before the pause check
        // so stale effects never carry over.
        if (mc.f_91073_ != moodWorld) { clearMood(); flashTicks = 0; shakeTicks = 0; moodWorld = mc.f_91073_; }
        // While paused, no counter or lease advances.
        if (mc.m_91104_()) return;
        // The 100-tick lease is spent one tick at a time and clears the red mood when it runs out.
        if (moodTicks == -1 && --redLease <= 0) clearMood();
        if (flashTicks > 0) flashTicks--;
        if (shakeTicks > 0) shakeTicks--;
        if (moodTicks > 0) moodTicks--;
    }
}
