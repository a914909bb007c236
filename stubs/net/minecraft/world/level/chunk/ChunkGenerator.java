// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** The flat generator: answers from the generated terrain, ignoring later edits. */
public class ChunkGenerator {
    private final Terrain terrain;

    public interface Terrain {
        BlockState at(int x, int y, int z);
    }

    public ChunkGenerator(Terrain terrain) {
        this.terrain = terrain;
    }

    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        for (int y = height.m_151558_() - 1; y >= height.m_141937_(); y--) {
            if (type.blocks(terrain.at(x, y, z))) return y + 1;
        }
        return height.m_141937_();
    }
}
