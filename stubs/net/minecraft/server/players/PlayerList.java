// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players logged in to the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 4;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    @Nullable
    public ServerPlayer byName(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equals(name)) return player;
        return null;
    }

    public int m_11312_() {
        return viewDistance;
    }

    public void setViewDistance(int chunks) {
        viewDistance = Math.max(1, chunks);
    }

    /** Puts the player at the overworld spawn and posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        moveToSpawn(player, level);
        players.add(player);
        level.addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Posts PlayerLoggedOutEvent and takes the player out of its level. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_284548_().removeEntity(player);
        players.remove(player);
    }

    /** Brings the player back at the overworld spawn (the same player object) and posts PlayerRespawnEvent. */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        ServerLevel spawnLevel = server.m_129783_();
        player.m_284548_().removeEntity(player);
        player.m_284535_(spawnLevel);
        player.m_146912_();
        player.f_20919_ = 0;
        player.m_21153_(player.m_21233_());
        moveToSpawn(player, spawnLevel);
        spawnLevel.addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    private static void moveToSpawn(ServerPlayer player, ServerLevel level) {
        BlockPos spawn = level.m_220360_();
        int top = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, spawn.m_123341_(), spawn.m_123343_());
        // Like the game, players arrive on the surface of the spawn column, not in the air above it.
        player.m_7678_(spawn.m_123341_() + 0.5, top, spawn.m_123343_() + 0.5, level.spawnAngle(), 0.0F);
    }
}
