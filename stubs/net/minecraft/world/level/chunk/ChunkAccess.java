// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk column; it keeps its biomes per 4x4x4 cell (absent = plains). */
public abstract class ChunkAccess {
    private static final int LAYERS = (Level.MAX_Y - Level.MIN_Y) >> 2;
    protected final ChunkPos pos;
    private Holder<Biome>[] biomes;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public abstract BlockState m_8055_(BlockPos pos);

    private int cell(int quartX, int quartY, int quartZ) {
        int x = quartX - (pos.f_45578_ << 2), z = quartZ - (pos.f_45579_ << 2);
        int y = Math.max(0, Math.min(LAYERS - 1, quartY - (Level.MIN_Y >> 2)));
        return (y * 4 + (z & 3)) * 4 + (x & 3);
    }

    /** The biome of the cell at these quart (block / 4) coordinates. */
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        Holder<Biome> biome = biomes == null ? null : biomes[cell(quartX, quartY, quartZ)];
        return biome != null ? biome : Biome.holder(Biome.PLAINS);
    }

    /** Sets every cell from the resolver. */
    @SuppressWarnings("unchecked")
    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        if (biomes == null) biomes = new Holder[LAYERS * 16];
        int baseX = pos.f_45578_ << 2, baseZ = pos.f_45579_ << 2, baseY = Level.MIN_Y >> 2;
        for (int y = 0; y < LAYERS; y++)
            for (int z = 0; z < 4; z++)
                for (int x = 0; x < 4; x++)
                    biomes[(y * 4 + z) * 4 + x] = resolver.m_203406_(baseX + x, baseY + y, baseZ + z, sampler);
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}
