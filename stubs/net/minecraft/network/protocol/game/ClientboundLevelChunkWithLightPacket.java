// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

/** A whole chunk sent to a client. */
public final class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) { this.chunk = chunk; }

    public LevelChunk chunk() { return chunk; }
}
