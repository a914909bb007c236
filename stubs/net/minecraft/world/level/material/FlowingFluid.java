// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A fluid with a source form and flowing forms of 1..7 (8 when falling), as water and lava have.
 * Each tick of a cell spreads it one step; the placed cells tick in turn when the level schedules them.
 */
public abstract class FlowingFluid extends Fluid {
    private final FluidState source = new FluidState(this, 8, false);
    private final FluidState fallingSource = new FluidState(this, 8, true);
    private final FluidState[] flowing = new FluidState[9];
    private final FluidState[] falling = new FluidState[9];

    protected FlowingFluid() {
        for (int amount = 1; amount <= 8; amount++) {
            flowing[amount] = new FluidState(this, amount, false, false);
            falling[amount] = new FluidState(this, amount, true, false);
        }
    }

    /** getSource: the full, still state of this fluid. */
    public FluidState m_76068_(boolean isFalling) { return isFalling ? fallingSource : source; }

    /** A flowing state holding amount (1..8). */
    public FluidState getFlowing(int amount, boolean isFalling) { return (isFalling ? falling : flowing)[amount]; }

    @Override public FluidState m_76145_() { return source; }

    /** How much less fluid each step sideways carries. */
    protected abstract int dropOff();

    protected abstract Block block();

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = state.m_76170_() ? 0 : state.isFalling() ? 8 : 8 - state.m_76186_();
        return block().m_49966_().m_61124_(LiquidBlock.LEVEL, level);
    }

    /** Spreads the fluid at pos one step: down when it can, otherwise (or from a source) sideways. */
    public void tick(Level level, BlockPos pos, FluidState state) {
        // Flowing cells never dry up or turn into sources here, and sideways flow fills every open
        // side. The game does both and steers flow toward the nearest drop.
        if (level.f_46443_) return;
        FluidState here = level.m_8055_(pos).m_60819_();
        if (here.m_76152_() != this) return;
        BlockPos below = pos.m_7495_();
        boolean fell = canFlowInto(level, below, 8, true);
        if (fell) level.m_7731_(below, getFlowing(8, true).m_76188_(), 3);
        if (fell && !here.m_76170_()) return;
        int next = (here.isFalling() ? 8 : here.m_76186_()) - dropOff();
        if (next <= 0) return;
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos side = pos.m_121945_(direction);
            if (canFlowInto(level, side, next, false)) level.m_7731_(side, getFlowing(next, false).m_76188_(), 3);
        }
    }

    private boolean canFlowInto(Level level, BlockPos pos, int amount, boolean isFalling) {
        BlockState target = level.m_8055_(pos);
        FluidState there = target.m_60819_();
        if (!there.m_76178_()) {
            if (there.m_76152_() != this || there.m_76170_()) return false;
            return isFalling ? !there.isFalling() : !there.isFalling() && there.m_76186_() < amount;
        }
        return target.m_60795_() || target.m_247087_();
    }
}
