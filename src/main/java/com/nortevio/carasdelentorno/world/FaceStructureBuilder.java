/*
 * Builds a face from a surface origin. It validates a core position 30 blocks behind the surface,
 * has FaceGeometry prepare the surface, and collects every position the chosen head model will
 * touch. It then records those positions' current block states, places the face core block and
 * passes the record to its block entity for later restoration. It returns the core position, or
 * null when any step rejects the site.
 */
package com.nortevio.carasdelentorno.world;

import com.nortevio.carasdelentorno.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/// Places a face structure. The original state of every affected position is
/// recorded first so the terrain can be restored later.
public final class FaceStructureBuilder {
    private static final int CORE_DEPTH = 30;

    private FaceStructureBuilder() {}

    @Nullable
    public static BlockPos place(ServerLevel level, BlockPos surfaceOrigin, Direction facing,
            FaceType type, int modelVariant) {
        // Only horizontal facings are accepted.
        if (!facing.m_122434_().m_122479_()) return null;
        BlockPos corePos = surfaceOrigin.m_5484_(facing.m_122424_(), CORE_DEPTH);
        if (!level.m_46739_(corePos) || !level.m_46805_(corePos)) return null;
        BlockState original = level.m_8055_(corePos);
        // A block entity or an unbreakable block at the core position rejects the site, since the
        // core would overwrite it.
        if (original.m_155947_()
                || original.m_60800_(level, corePos) < 0.0F) return null;

        // There are two models, so the variant is reduced to 0 or 1.
        modelVariant &= 1;
        FaceGeometry.PreparedFace prepared = FaceGeometry.prepare(
                level, surfaceOrigin, facing, type, modelVariant);
        if (prepared == null) return null;

        Set<BlockPos> affectedSet = ConvertedHeadModel.forVariant(modelVariant)
                .affectedPositions(level, surfaceOrigin, facing, prepared.modelBaseDepth(), type);
        // Removing and then appending keeps the core in the list exactly once, as the last entry.
        affectedSet.remove(corePos);
        List<BlockPos> affected = new ArrayList<>(affectedSet);
        affected.add(corePos);

        long[] positions = new long[affected.size()];
        int[] states = new int[affected.size()];
        for (int i = 0; i < affected.size(); i++) {
            BlockPos pos = affected.get(i);
            positions[i] = pos.m_121878_();
            // Each entry pairs a packed position with a global block state id at the same index.
            states[i] = Block.m_49956_(level.m_8055_(pos));
        }

        BlockState core = ModBlocks.FACE_CORE.get().m_49966_()
                .m_61124_(FaceCoreBlock.FACING, facing);
        // Flag 3 updates neighbours and sends the change to clients.
        if (!level.m_7731_(corePos, core, 3)) return null;
        if (!(level.m_7702_(corePos) instanceof FaceCoreBlockEntity model)) {
            // If no face core block entity appeared, the original block is put back so nothing is
            // left half-built.
            level.m_7731_(corePos, original, 3);
            return null;
        }

        model.initialize(type, modelVariant, prepared.surfaceProfile(),
                prepared.modelBaseDepth(), CORE_DEPTH, positions, states);
        return corePos;
    }
}
