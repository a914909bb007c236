/*
 * Draws a camouflaged statue entity in one of two ways, chosen by its statue animation. In
 * CAMOUFLAGE it draws a full block model on the statue's block cell, with the copied state chosen
 * from neighbouring blocks by visualCamouflageState and its scoreCandidate votes. Any other
 * animation draws the human statue model turned by yaw, using the elapsed animation seconds and
 * the entity's camouflage colour. Each path ends with the inherited render call.
 */
package com.nortevio.carasdelentorno.client;

import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CamouflagedStatueRenderer extends EntityRenderer<CamouflagedStatueEntity> {

    public CamouflagedStatueRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.35f;
    }

    @Override
    public void m_7392_(
            CamouflagedStatueEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        // A CAMOUFLAGE animation selects the block-copy branch below.
        HumanStatueAnimation animation = entity.getStatueAnimation();
        BlockState visualState = entity.getCamouflageBlockState();

        if (animation == HumanStatueAnimation.CAMOUFLAGE) {
            BlockPos blockPos = entity.m_20183_();
            BlockState worldState = entity.m_9236_().m_8055_(blockPos);
            // If m_60795_ is false for the world block at the statue's own cell, no block copy is
            // drawn and only the inherited render runs.
            if (!worldState.m_60795_()) {
                super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
                return;
            }
            // The entity's stored camouflage state is only a fallback here, used when no neighbour
            // casts a vote.
            visualState = visualCamouflageState(entity, blockPos, visualState);

            poseStack.m_85836_();
            Vec3 renderPosition = entity.m_20318_(partialTick);
            // The pose origin sits at the entity's position for this partial tick, so subtracting
            // it moves drawing to the block corner. For example, an entity at (10.5, 64, 3.5) on
            // block (10, 64, 3) gives an offset of (-0.5, 0, -0.5).
            poseStack.m_85837_(
                    blockPos.m_123341_() - renderPosition.f_82479_,
                    blockPos.m_123342_() - renderPosition.f_82480_,
                    blockPos.m_123343_() - renderPosition.f_82481_
            );
            // The random source is seeded from a value computed from the state and the position,
            // so the same seed is produced every frame for an unchanged state and cell.
            Minecraft.m_91087_().m_91289_().m_234355_(
                    visualState,
                    entity.m_20183_(),
                    entity.m_9236_(),
                    poseStack,
                    buffer.m_6299_(ItemBlockRenderTypes.m_109282_(visualState)),
                    false,
                    RandomSource.m_216335_(visualState.m_60726_(entity.m_20183_()))
            );
            poseStack.m_85849_();
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }

        // Elapsed ticks plus partialTick, clamped at zero and divided by 20. With level time 1040,
        // start tick 1000 and partialTick 0.5, this gives 40.5 / 20 = 2.025 seconds. A start tick
        // in the future yields 0.
        float animationSeconds = Math.max(
                0.0f,
                entity.m_9236_().m_46467_() - entity.getStatueAnimationStartTick() + partialTick
        ) / 20.0f;
        int color = entity.getCamouflageColor();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - entityYaw));
        HumanStatueModel.render(poseStack, animation, animationSeconds, color, null, 1.0f);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    // Snow beside the statue wins outright; otherwise the best-scoring nearby block is used.
    private static BlockState visualCamouflageState(
            CamouflagedStatueEntity entity,
            BlockPos pos,
            BlockState fallback
    ) {
        // The four horizontal neighbours are checked in Direction.Plane.HORIZONTAL order, and the
        // first match is returned with its exact state.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState contact = entity.m_9236_().m_8055_(pos.m_121945_(direction));
            if (contact.m_60713_(Blocks.f_50125_)) {
                return contact;
            }
        }

        // Votes are weighted by position: the block below counts 8, each side counts 4 and each
        // block below a side counts 2. The same state seen at several positions sums its votes.
        Map<BlockState, Integer> votes = new HashMap<>();
        scoreCandidate(entity, pos.m_7495_(), 8, votes);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(direction);
            scoreCandidate(entity, side, 4, votes);
            scoreCandidate(entity, side.m_7495_(), 2, votes);
        }

        // With no votes, the fallback is returned. Because the comparison is strict, ties go to
        // whichever state the HashMap iterates first.
        BlockState best = fallback;
        int bestScore = Integer.MIN_VALUE;
        for (Map.Entry<BlockState, Integer> entry : votes.entrySet()) {
            if (entry.getValue() > bestScore) {
                bestScore = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    private static void scoreCandidate(
            CamouflagedStatueEntity entity,
            BlockPos pos,
            int baseScore,
            Map<BlockState, Integer> votes
    ) {
        BlockState state = entity.m_9236_().m_8055_(pos);
        // A state that is m_60795_, has a render shape other than MODEL, is m_155947_, or has a
        // fluid state that is not m_76178_ casts no vote.
        if (state.m_60795_()
                || state.m_60799_() != RenderShape.MODEL
                || state.m_155947_()
                || !state.m_60819_().m_76178_()) {
            return;
        }
        // When m_60838_ is false the vote gains 8, and an f_50125_ state gains 4. For example,
        // stone below with m_60838_ true scores 8, while dirt on two sides with m_60838_ false
        // scores 2 × (4 + 8) = 24, so dirt wins.
        int solidity = state.m_60838_(entity.m_9236_(), pos) ? 0 : 8;
        int stackBonus = state.m_60713_(Blocks.f_50125_) ? 4 : 0;
        votes.merge(state, baseScore + solidity + stackBonus, Integer::sum);
    }

    @Override
    public ResourceLocation m_5478_(CamouflagedStatueEntity entity) {
        return HumanStatueMesh.TEXTURE;
    }
}
