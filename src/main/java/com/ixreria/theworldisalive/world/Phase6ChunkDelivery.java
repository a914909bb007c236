package com.ixreria.theworldisalive.world;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Implemented on the server's chunk map by a mixin, so Phase6 can send a chunk it held back
 * through the game's own chunk sender.
 */
public interface Phase6ChunkDelivery {
    /**
     * The phase6$ prefix keeps the added method from clashing with the chunk map's own members.
     */
    void phase6$deliver(ServerPlayer player, LevelChunk chunk);
}
