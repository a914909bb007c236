// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Loads the chunks around each player and hands each newly seen chunk to the player once
 * (playerLoadedChunk). The client reads blocks from the level, so a delivery is only recorded.
 */
public class ChunkMap {
    private final ServerLevel f_140133_;
    private final Map<UUID, Set<Long>> seen = new HashMap<>();
    private final Map<UUID, Set<Long>> delivered = new HashMap<>();

    public ChunkMap(ServerLevel level) {
        this.f_140133_ = level;
    }

    private int viewDistance() {
        return f_140133_.m_7654_().m_6846_().m_11312_();
    }

    void tick() {
        int radius = viewDistance();
        Set<UUID> present = new HashSet<>();
        for (ServerPlayer player : f_140133_.m_6907_()) {
            UUID id = player.m_20148_();
            present.add(id);
            int cx = player.m_146902_().f_45578_, cz = player.m_146902_().f_45579_;
            Set<Long> view = new HashSet<>();
            for (int x = cx - radius; x <= cx + radius; x++)
                for (int z = cz - radius; z <= cz + radius; z++) view.add(ChunkPos.m_45589_(x, z));
            Set<Long> before = seen.computeIfAbsent(id, key -> new HashSet<>());
            before.retainAll(view);
            delivered.computeIfAbsent(id, key -> new HashSet<>()).retainAll(view);
            for (long key : view) {
                if (before.add(key)) {
                    ChunkPos pos = new ChunkPos(key);
                    playerLoadedChunk(player, new MutableObject<>(), f_140133_.m_6325_(pos.f_45578_, pos.f_45579_));
                }
            }
        }
        seen.keySet().retainAll(present);
        delivered.keySet().retainAll(present);
    }

    /**
     * Only records the delivery, unlike the game's ChunkMap, which sends the chunk packet to the
     * player here.
     */
    private void playerLoadedChunk(ServerPlayer player, MutableObject<?> packetCache, LevelChunk chunk) {
        delivered.computeIfAbsent(player.m_20148_(), key -> new HashSet<>()).add(chunk.m_7697_().m_45588_());
    }

    /** Biome changes need no packet: the client reads biomes from the level. Marks the chunks as sent. */
    public void m_274524_(List<? extends net.minecraft.world.level.chunk.ChunkAccess> chunks) {
        for (net.minecraft.world.level.chunk.ChunkAccess chunk : chunks) chunk.m_8092_(false);
    }

    /** Whether the chunk has been handed to the player and is still in view. */
    public boolean isDelivered(ServerPlayer player, ChunkPos pos) {
        Set<Long> chunks = delivered.get(player.m_20148_());
        return chunks != null && chunks.contains(pos.m_45588_());
    }

    /** Players that see the chunk (only those at the edge of their view when asked). */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean edgeOnly) {
        int radius = viewDistance();
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : f_140133_.m_6907_()) {
            ChunkPos at = player.m_146902_();
            int distance = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
            if (edgeOnly ? distance == radius : distance <= radius) players.add(player);
        }
        return players;
    }
}
