// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends Block {
    public FireBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** Fire stays on a solid block below or next to something that burns. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60804_(level, below) || nextToBurnable(level, pos);
    }

    /**
     * A tick of the fire: it goes out where it cannot stay, tries to spread into the six blocks
     * around it, and dies down now and then when nothing around it burns.
     */
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!m_7898_(state, level, pos)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            return;
        }
        for (Direction direction : Direction.values()) {
            int chance = direction.m_122434_() == Direction.Axis.Y ? 250 : 300;
            tryCatchFire(level, pos.m_121945_(direction), chance, random, 0, direction.m_122424_());
        }
        if (!nextToBurnable(level, pos) && random.m_188503_(8) == 0) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** The block at pos may catch fire (or burn away) depending on how readily it burns. */
    public void tryCatchFire(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        if (random.m_188503_(chance) >= burnOdds(level.m_8055_(pos))) return;
        BlockState next = random.m_188503_(age + 10) < 5 ? Blocks.f_50083_.m_49966_() : Blocks.f_50016_.m_49966_();
        level.m_7731_(pos, next, 3);
    }

    /** Whether any of the six blocks around pos burns. */
    public static boolean nextToBurnable(LevelReader level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (burnOdds(level.m_8055_(pos.m_121945_(direction))) > 0) return true;
        }
        return false;
    }

    /** How readily a block burns away (0 = not at all). */
    private static int burnOdds(BlockState state) {
        // Burn odds come from tags and id endings here, unlike the game, which looks each block up
        // in a table of burn odds that mods extend through Forge's getFlammability.
        String id = state.getBlock().id;
        if (state.m_204336_(BlockTags.f_13106_)) return 5;
        if (id.endsWith("_planks") || id.endsWith("_fence")) return 20;
        if (state.m_204336_(BlockTags.f_13035_) || id.endsWith("_wool")) return 60;
        if (state.m_204336_(BlockTags.f_13041_) || id.endsWith("grass")) return 100;
        return 0;
    }
}
