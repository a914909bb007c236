package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.network.RitualNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The red phase atmosphere: a saved server-wide switch that keeps every client's red mood alive. */
@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class PhaseRedMood extends SavedData {
    /**
     * A client drops the red mood (-1) after a 100-tick lease, so it is renewed every 40 ticks,
     * which also covers players who log in or change dimension meanwhile.
     */
    private static final int RENEW_TICKS = 40;

    /**
     * Defaults to false until load reads a saved value.
     */
    private boolean red;

    /** Kept in the overworld's storage, so every dimension shares the one switch. */
    private static PhaseRedMood get(ServerLevel level) {
        // Always the overworld's storage, whichever level is passed in.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                PhaseRedMood::load, PhaseRedMood::new, "lookout_red_mood");
    }

    public static void set(ServerLevel level, boolean red) {
        PhaseRedMood data = get(level);
        // Switching off an atmosphere that is already off sends nothing, so another mood (such
        // as the ritual's red tint) is left alone.
        if (!red && !data.red) return;
        data.red = red;
        data.m_77762_();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            // -1 turns the red mood on and 0 ends it. Every player on the server is sent it, not
            // only those in this level.
            RitualNetwork.sendScreenFx(player, 0, 0, red ? -1 : 0);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Only the overworld renews the mood, so it is renewed once per 40 ticks rather than once
        // per dimension. The server-wide player list reaches the other dimensions.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || level.m_46467_() % RENEW_TICKS != 0) return;
        if (!get(level).red) return;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            RitualNetwork.sendScreenFx(player, 0, 0, -1);
        }
    }

    private static PhaseRedMood load(CompoundTag tag) {
        PhaseRedMood data = new PhaseRedMood();
        // A missing flag reads as false.
        data.red = tag.m_128471_("Red");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Red", red);
        return tag;
    }
}
