/*
 * Connects server and player events to the Red World. Before start, Part2World may install its
 * world; once started, it places the spawn. Each loaded server chunk goes to
 * RedWorld.corruptChunk, which does nothing until corruption is active. Players who join while it
 * is active get a screen effect.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.network.RitualNetwork;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** Event wiring for the Red World: part 2 world setup and chunk corruption. */
@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class RedWorldEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    private RedWorldEvents() {
    }

    @SubscribeEvent
    public static void serverAboutToStart(ServerAboutToStartEvent event) {
        Part2World.installIfNew(event.getServer());
    }

    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        // Spawn placement and the logged spawn both use this level, the one the server returns
        // here.
        ServerLevel level = event.getServer().m_129783_();
        Part2World.placeSpawn(level);
        LOGGER.info("Effective spawn: {}", level.m_220360_());
    }

    @SubscribeEvent
    public static void chunkLoad(ChunkEvent.Load event) {
        // Corrupts each chunk as it loads.
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            RedWorld.corruptChunk(level, chunk.m_7697_());
        }
    }

    @SubscribeEvent
    public static void playerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Reads the active flag of the player's current level, so a player who joins in another
        // level gets the effect only if that level's data is active.
        if (event.getEntity() instanceof ServerPlayer player
                && player.m_9236_() instanceof ServerLevel level
                && RedWorldData.get(level).isActive()) {
            RitualNetwork.sendScreenFx(player, 0, 0, 48000);
        }
    }
}
