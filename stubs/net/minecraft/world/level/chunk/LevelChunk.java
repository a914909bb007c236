// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * A loaded 16x16 column of a level. It keeps the blocks set in it, in 16x16x16 sections made
 * on first write; a cell never written is the level's generated terrain.
 */
public class LevelChunk extends ChunkAccess {
    private static final int SECTIONS = (Level.MAX_Y - Level.MIN_Y) >> 4;
    private final Level level;
    private final BlockState[][] sections = new BlockState[SECTIONS][];
    private final int[] top = new int[256];

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
        Arrays.fill(top, Level.MIN_Y);
    }

    public Level m_62953_() {
        return level;
    }

    /** The block written at these world coordinates, or null when the generated terrain is there. */
    @Nullable
    public BlockState stored(int x, int y, int z) {
        int section = (y - Level.MIN_Y) >> 4;
        if (section < 0 || section >= SECTIONS || sections[section] == null) return null;
        return sections[section][index(x, y, z)];
    }

    public void store(int x, int y, int z, BlockState state) {
        int section = (y - Level.MIN_Y) >> 4;
        if (section < 0 || section >= SECTIONS) return;
        if (sections[section] == null) sections[section] = new BlockState[4096];
        sections[section][index(x, y, z)] = state;
        int column = (z & 15) << 4 | (x & 15);
        if (!state.m_60795_() && y > top[column]) top[column] = y;
        m_8092_(true);
    }

    /** The highest y ever given a non-air block in this column (a start for height searches). */
    public int top(int x, int z) {
        return top[(z & 15) << 4 | (x & 15)];
    }

    /** Three random cells of every section holding written blocks: the random ticks of one game tick. */
    public void randomTicks(net.minecraft.util.RandomSource random, java.util.function.Consumer<BlockPos> tick) {
        // This always ticks three cells per section holding written blocks. The game takes the
        // count from the randomTickSpeed rule and skips sections without randomly ticking blocks.
        for (int section = 0; section < SECTIONS; section++) {
            if (sections[section] == null) continue;
            for (int i = 0; i < 3; i++) {
                int cell = random.m_188503_(4096);
                tick.accept(new BlockPos(pos.m_45604_() + (cell & 15), Level.MIN_Y + (section << 4) + (cell >> 8), pos.m_45605_() + (cell >> 4 & 15)));
            }
        }
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return level.blockEntitiesIn(pos.f_45578_, pos.f_45579_);
    }

    public FluidState getFluidState(int x, int y, int z) {
        return level.m_8055_(new BlockPos(x, y, z)).m_60819_();
    }

    public FluidState m_6425_(BlockPos pos) {
        return getFluidState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }
}
