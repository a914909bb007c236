// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The chunks of a server level: loaded ones, the generator, and the map that sends them to players. */
public class ServerChunkCache {
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
        this.generator = new ChunkGenerator(level::generatedAt);
        this.randomState = new RandomState(level.m_7328_());
    }

    /** The chunk if it is loaded, else null. */
    @Nullable
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.loadedChunk(chunkX, chunkZ);
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public RandomState m_214994_() {
        return randomState;
    }

    void tick() {
        f_8325_.tick();
    }
}
