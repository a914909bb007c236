/*
 * A block that holds a GiantHandBlockEntity and draws no model of its own. On the server it hands
 * that entity a ticker that runs GiantHandBlockEntity.serverTick.
 */
package com.nortevio.carasdelentorno.world;

import com.nortevio.carasdelentorno.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class GiantHandAnchorBlock extends BaseEntityBlock {
    public GiantHandAnchorBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(final BlockState state) {
        // INVISIBLE means the world draws no block model at the anchor's position.
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(final BlockPos pos, final BlockState state) {
        // Each placed anchor gets a fresh GiantHandBlockEntity at its own position.
        return new GiantHandBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(final Level level, final BlockState state, final BlockEntityType<T> type) {
        // No ticker is given when level.f_46443_ is true. Otherwise m_152132_ compares the
        // requested type with GIANT_HAND and gets a lambda that passes every tick to serverTick.
        return level.f_46443_ ? null : GiantHandAnchorBlock.m_152132_(
                type,
                ModBlockEntities.GIANT_HAND.get(),
                (entityLevel, pos, blockState, handAnchor) -> GiantHandBlockEntity.serverTick(entityLevel, pos, blockState, handAnchor)
        );
    }
}
