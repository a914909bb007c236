// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class WaterFluid extends FlowingFluid {
    @Override protected int dropOff() { return 1; }

    @Override protected Block block() { return Blocks.f_49990_; }
}
