package com.nortevio.carasdelentorno.world;

import com.nortevio.carasdelentorno.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Stone core buried behind a face; its block entity builds, turns and animates the face. It
 * faces the way the face looks, and only the server gets a ticker.
 */
public final class FaceCoreBlock extends BaseEntityBlock {
    /** Horizontal direction the face looks toward. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public FaceCoreBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public RenderShape m_7514_(final BlockState state) {
        // Drawn as its ordinary stone model; the eyes come from the block entity's renderer.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
        return new FaceCoreBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(final Level level, final BlockState state, final BlockEntityType<T> type) {
        // Clients get no ticker; forming, turning and animation run on the server and reach
        // clients through block entity updates.
        return level.f_46443_ ? null : FaceCoreBlock.m_152132_(
                type,
                ModBlockEntities.FACE_CORE.get(),
                (entityLevel, pos, blockState, core) -> FaceCoreBlockEntity.serverTick(entityLevel, pos, blockState, core)
        );
    }
}
