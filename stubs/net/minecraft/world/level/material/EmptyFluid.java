// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyFluid extends Fluid {
    private final FluidState state = new FluidState(this, 0, false);

    @Override public FluidState m_76145_() { return state; }

    @Override protected BlockState createLegacyBlock(FluidState state) { return Blocks.f_50016_.m_49966_(); }
}
