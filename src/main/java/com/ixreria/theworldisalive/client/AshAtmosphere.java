/*
 * Keeps a client-side lease on the ash atmosphere that is renewed by server packets. `receive`
 * records the server's day, rain and thunder values and, while active, arms a 100-tick lease. Each
 * unpaused client tick then counts the lease down and writes fixed values into the level. `clear`
 * runs when the lease expires, the level changes, the player logs out or an inactive packet
 * arrives; it writes the recorded server values back and resets the shared
 * `RitualScreenFx.ashWorld` flag.
 */
package com.ixreria.theworldisalive.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only atmosphere state. It owns no server-side decisions. */
@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class AshAtmosphere {
    private static ClientLevel world;
    private static long day;
    private static float rain;
    private static float thunder;
    private static int lease;

    public static void receive(boolean active, long serverDay, float serverRain, float serverThunder) {
        // A packet for a different level first drops the old state; `clear` skips the write-back
        // then, because the stored world no longer matches the current one.
        if (world != Minecraft.m_91087_().f_91073_) clear();
        world = Minecraft.m_91087_().f_91073_;
        day = serverDay;
        rain = serverRain;
        thunder = serverThunder;
        // An inactive packet still stores the server values first, so `clear` writes exactly those
        // values into the level straight away.
        if (!active) {
            clear();
            return;
        }
        // The lease is counted in unpaused client ticks; without a fresh active packet within 100
        // of them, the atmosphere ends by itself.
        lease = 100;
        RitualScreenFx.ashWorld = true;
    }

    private static void clear() {
        // The write-back happens only if the level is still the one the values came from, and the
        // finale is not active.
        if (world != null && world == Minecraft.m_91087_().f_91073_ && !FinaleAtmosphere.active()) {
            world.m_104746_(day);
            world.m_46734_(rain);
            world.m_46707_(thunder);
        }
        world = null;
        lease = 0;
        RitualScreenFx.ashWorld = false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The tick is skipped while the game is paused, so a pause never uses up the lease.
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_() || lease == 0) return;
        // A changed level ends the lease at once. Otherwise the decrement that reaches zero ends
        // it on that tick, so a fresh lease of 100 gives 99 overriding ticks.
        if (world != Minecraft.m_91087_().f_91073_ || --lease == 0) {
            clear();
            return;
        }
        // The lease still runs down while the finale atmosphere is active,
        // but it must not overwrite the finale's weather and time.
        if (world != null && !FinaleAtmosphere.active()) {
            world.m_104746_(6000L);
            world.m_46734_(0.0F);
            world.m_46707_(0.0F);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    private AshAtmosphere() {}
}
