/*
 * Draws the falling tree entity as separate block models, tilted by the entity's fall direction
 * and its interpolated fall angle. It walks a fixed 5x8x5 grid and asks the entity's static trunk
 * and leaves tests which cells hold a block.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.LastTreeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Renders the falling tree block by block from Minecraft's block atlas. */
public final class LastTreeRenderer extends EntityRenderer<LastTreeEntity> {
    public LastTreeRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void m_7392_(LastTreeEntity tree, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Rotates first about one axis by the negated fall yaw and then about another by the
        // negated angle for this partial tick, so every block below tips together around the
        // entity's origin.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-tree.fallYaw()));
        pose.m_252781_(Axis.f_252403_.m_252977_(-tree.renderAngle(partial)));
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();

        // Scans layers 0 to 7 over x and z from -2 to 2, 200 cells in all; cells that are neither
        // trunk nor leaves are skipped.
        for (int y = 0; y <= 7; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    boolean trunk = LastTreeEntity.trunk(x, y, z);
                    boolean leaf = LastTreeEntity.leaves(x, y, z);
                    if (!trunk && !leaf) continue;
                    pose.m_85836_();
                    // Shifting by -0.5 on x and z centres each one-block model on its grid cell,
                    // so cell (0, y, 0) spans -0.5 to 0.5 around the rotation axis.
                    pose.m_85837_(x - 0.5, y, z - 0.5);
                    // A cell that passes both tests is drawn as trunk, and leaves get the
                    // LeavesBlock property set to true.
                    BlockState state = trunk
                            ? Blocks.f_49999_.m_49966_()
                            : Blocks.f_50050_.m_49966_()
                                .m_61124_(LeavesBlock.f_54419_, true);
                    dispatcher.m_110912_(state, pose, buffers, light,
                            OverlayTexture.f_118083_);
                    pose.m_85849_();
                }
            }
        }
        pose.m_85849_();
        super.m_7392_(tree, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(LastTreeEntity tree) {
        // The blocks are drawn from the block atlas, so that is the texture reported.
        return TextureAtlas.f_118259_;
    }
}
