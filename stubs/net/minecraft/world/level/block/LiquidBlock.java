// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.fluids.FluidInteractionRegistry;

/** The block form of a fluid: water or lava in the world, its LEVEL saying how much. */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
        m_49959_(m_49966_().m_61124_(LEVEL, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LEVEL);
    }

    public FlowingFluid getFluid() { return fluid; }

    @Override
    public FluidState m_5888_(BlockState state) {
        int level = state.m_61143_(LEVEL);
        if (level == 0) return fluid.m_76068_(false);
        if (level >= 8) return fluid.getFlowing(8, true);
        return fluid.getFlowing(8 - level, false);
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

    /** Placed: meets other fluids first (lava by water hardens), otherwise flows on after a while (water 5 ticks, lava 30). */
    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!FluidInteractionRegistry.canInteract(level, pos) && level instanceof net.minecraft.server.level.ServerLevel server) {
            // Lava always waits 30 ticks here; the game asks the fluid for its delay, which is 10
            // for lava in an ultrawarm dimension such as the Nether.
            server.scheduleFluidTick(pos, fluid instanceof net.minecraft.world.level.material.LavaFluid ? 30 : 5);
        }
    }

    /** A neighbour changed: the same check as on placing. */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!FluidInteractionRegistry.canInteract(level, pos) && level instanceof net.minecraft.server.level.ServerLevel server) {
            server.scheduleFluidTick(pos, fluid instanceof net.minecraft.world.level.material.LavaFluid ? 30 : 5);
        }
    }
}
