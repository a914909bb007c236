// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;

public class LavaFluid extends FlowingFluid {
    /**
     * Always 2 here; the game uses 1 in ultra-warm dimensions.
     */
    @Override protected int dropOff() { return 2; }

    @Override protected Block block() { return Blocks.f_49991_; }

    /** A random tick of lava: it may light a fire in an air cell beside or just above it, next to something that burns. */
    public void randomTick(Level level, BlockPos pos, FluidState state, RandomSource random) {
        for (int attempt = 0; attempt < 3; attempt++) {
            BlockPos target = pos.m_7918_(random.m_188503_(3) - 1, random.m_188503_(2), random.m_188503_(3) - 1);
            if (level.m_8055_(target).m_60795_() && FireBlock.nextToBurnable(level, target)) {
                level.m_7731_(target, Blocks.f_50083_.m_49966_(), 3);
                return;
            }
        }
    }
}
