// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint of each block that has one; -1 for the others. */
public class BlockColors {
    private final Map<Block, BlockColor> colors = new HashMap<>();

    {
        // Only water is tinted here; the game also tints grass and leaves.
        m_92589_((state, level, pos, tint) -> level instanceof net.minecraft.world.level.BlockAndTintGetter tints && pos != null
            ? net.minecraft.client.renderer.BiomeColors.getAverageWaterColor(tints, pos) : -1, net.minecraft.world.level.block.Blocks.f_49990_);
    }

    public void m_92589_(BlockColor color, Block... blocks) {
        for (Block block : blocks) colors.put(block, color);
    }

    public int m_92577_(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = colors.get(state.m_60734_());
        return color == null ? -1 : color.m_92566_(state, level, pos, tintIndex);
    }

    /** Stand-in: whether the block has a tint. */
    public boolean tinted(Block block) { return colors.containsKey(block); }
}
