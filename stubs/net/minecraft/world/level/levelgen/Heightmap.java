// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** Which blocks count as the top of a column. */
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        public boolean blocks(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> !state.m_60795_();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> state.m_280555_();
                case MOTION_BLOCKING -> state.m_280555_() || !state.m_60819_().m_76178_();
                case MOTION_BLOCKING_NO_LEAVES -> (state.m_280555_() || !state.m_60819_().m_76178_())
                        && !(state.m_60734_() instanceof LeavesBlock);
            };
        }
    }
}
