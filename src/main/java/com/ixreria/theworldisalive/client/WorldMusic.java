/*
 * Replaces music in the overworld with one track of its own, red or normal, chosen each client
 * tick from the ritual red phase or the biome at the player's position. The sound handler drops
 * every other music-source request while enabled; the tick handler owns the single Track and
 * clears it on logout, outside the overworld or on a level change. Switching type fades the
 * current track out and starts the other only once the old one reports stopped, and a retry
 * countdown later checks that the sound manager still plays the track.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.registry.ModSounds;
import com.ixreria.theworldisalive.world.RedBiome;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client music coordinator. In the overworld, the mod's own fading tracks replace vanilla music requests.
 */
@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class WorldMusic {
    /**
     * Starts almost silent at volume 0.01 with no attenuation, so it sounds the same wherever the
     * player stands.
     */
    private static final class Track extends AbstractTickableSoundInstance {
        final boolean red;
        boolean fading;
        Track(boolean red) {
            super(red ? ModSounds.RED_WORLD.get() : ModSounds.KEY_C418.get(),
                    SoundSource.MUSIC, RandomSource.m_216327_());
            this.red = red;
            f_119578_ = true;
            f_119579_ = 0;
            f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE;
            f_119573_ = .01F;
        }

        @Override public void m_7788_() {
            // Fades in up to 0.75 volume, or out until silent and then stops.
            f_119573_ = Math.max(0F, Math.min(.75F, f_119573_ + (fading ? -.025F : .0125F)));
            if (fading && f_119573_ <= 0F) m_119609_();
        }
        @Override public boolean m_7784_() { return true; }
        void end() { m_119609_(); }
    }

    private static Track track;
    private static ClientLevel world;
    /**
     * Ticks left before checking that the sound manager still plays the track; once it reaches
     * zero the check runs every tick.
     */
    private static int retry;

    private static boolean enabled() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91074_ != null
                && mc.f_91073_.m_46472_() == Level.f_46428_;
    }

    @SubscribeEvent public static void sound(PlaySoundEvent event) {
        // Only music requests that are not this class's own Track are cancelled, so the mod's
        // tracks get through.
        if (enabled() && event.getSound() != null
                && event.getSound().m_8070_() == SoundSource.MUSIC
                && !(event.getSound() instanceof Track)) event.setSound(null);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Ends any current track and resets level and retry, so the next enabled tick starts fresh.
     */
    private static void clear() {
        if (track != null) {
            track.end();
            Minecraft.m_91087_().m_91106_().m_120399_(track);
        }
        track = null;
        world = null;
        retry = 0;
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (!enabled()) { clear(); return; }
        // A different level object means a new world or level load, so the old track is dropped.
        if (world != mc.f_91073_) { clear(); world = mc.f_91073_; }
        if (mc.m_91104_()) return;

        boolean eventRed = RitualScreenFx.phaseRed();
        // In the sanctuary or an ash world, red biomes do not switch to red music.
        boolean red = eventRed || (!FinaleAtmosphere.sanctuary()
                && !RitualScreenFx.ashWorld
                && mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203565_(RedBiome.KEY));
        if (track != null && track.red != red) {
            // Fade the wrong track out first; a new one starts once it has stopped.
            track.fading = true;
            // While the old track is still fading, the return skips the playing check and the
            // start logic below.
            if (track.m_7801_()) {
                mc.m_91106_().m_120399_(track);
                track = null;
                retry = 0;
            }
            return;
        }
        // After the countdown, a track the sound manager no longer reports as playing is ended and
        // dropped, so the code below starts a fresh one in the same tick.
        if (track != null && --retry <= 0 && !mc.m_91106_().m_120403_(track)) {
            track.end();
            track = null;
        }
        // Clears fading when red flipped back before the old track had stopped, so that track
        // fades back in.
        if (track != null) track.fading = false;

        // A track starts only when the music volume option is above zero; with music muted nothing
        // is created and this check repeats each tick.
        if (track == null && mc.f_91066_.m_92147_(SoundSource.MUSIC) > 0F) {
            mc.m_91397_().m_120186_(); // stops any vanilla music
            track = new Track(red);
            mc.m_91106_().m_120367_(track);
            // Gives the sound manager 100 ticks before the first playing check.
            retry = 100;
        }
    }

    /** Name of the current track, or "silent" when none plays. */
    public static String state() {
        return track == null ? "silent" : track.red ? "red_world" : "key_c418";
    }

    private WorldMusic() {}
}
