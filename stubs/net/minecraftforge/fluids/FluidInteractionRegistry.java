// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

/** What happens where two fluids meet. */
public final class FluidInteractionRegistry {
    private FluidInteractionRegistry() {}

    /**
     * Lava touching water (beside or above it) hardens: a source into obsidian, flowing lava into
     * cobblestone. Returns whether that happened, in which case the lava does not flow.
     */
    public static boolean canInteract(Level level, BlockPos pos) {
        FluidState here = level.m_8055_(pos).m_60819_();
        // Forge also turns lava over soul soil beside blue ice into basalt.
        if (!here.m_205070_(FluidTags.f_13132_)) return false;
        for (Direction direction : Direction.values()) {
            if (direction == Direction.DOWN) continue;
            if (level.m_8055_(pos.m_121945_(direction)).m_60819_().m_205070_(FluidTags.f_13131_)) {
                level.m_7731_(pos, (here.m_76170_() ? Blocks.f_50080_ : Blocks.f_50652_).m_49966_(), 3);
                return true;
            }
        }
        return false;
    }
}
