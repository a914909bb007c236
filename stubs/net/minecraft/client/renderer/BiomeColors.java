// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Biome tints of blocks. */
public class BiomeColors {
    /** The water tint at a position: every biome of this host has the usual water colour. */
    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        // Fixed here; the game averages nearby biomes.
        return 0x3F76E4;
    }
}
