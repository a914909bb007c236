// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Picks the biome of a 4x4x4 cell, by quart coordinates. */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> m_203406_(int x, int y, int z, Climate.Sampler sampler);
}
