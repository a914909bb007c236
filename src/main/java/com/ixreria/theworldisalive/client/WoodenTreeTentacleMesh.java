/*
 * Draws a guts entity's tree attack as a chain of boxes, each a stretched copy of one block
 * model's quads, laid between successive points of a spine computed by TreeAttackMotion. load
 * fetches the model for that block's default state and rebuilds the shaded quad list only when the
 * model object differs from the cached one, and resetForResourceReload forces the next render to
 * rebuild. render walks the spine from progress 0 to the current length, sizing each copy to span
 * its segment plus the local radius.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.GutsEntity;
import com.ixreria.theworldisalive.util.TreeAttackMotion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Wooden tentacle built from stretched copies of a baked block model, cached until the model changes. */
public final class WoodenTreeTentacleMesh {
    /**
     * Pairs each quad with a fixed brightness multiplier chosen from its facing.
     */
    private record ShadedQuad(BakedQuad quad, float shade) {}
    private static BakedModel cachedModel;
    private static final List<ShadedQuad> QUADS = new ArrayList<>();

    public static void resetForResourceReload() {
        cachedModel = null;
        QUADS.clear();
    }

    private static void add(List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            // Top faces get full brightness, bottom 0.6, north and south 0.86, east and west 0.76,
            // so the box looks lit by direction.
            float shade = switch (quad.m_111306_()) {
                case UP -> 1F;
                case DOWN -> .6F;
                case NORTH, SOUTH -> .86F;
                default -> .76F;
            };
            QUADS.add(new ShadedQuad(quad, shade));
        }
    }

    private static void load() {
        BlockState state = Blocks.f_49999_.m_49966_();
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        // Identity check: the same model object means QUADS is already built.
        if (model == cachedModel) return;
        cachedModel = model;
        QUADS.clear();
        // A fixed seed keeps the quad selection the same on every rebuild.
        RandomSource random = RandomSource.m_216335_(0L);
        // Unculled quads (null side) first, then the culled quads of each face, so the model's
        // quads from every side are collected.
        add(model.m_213637_(state, null, random));
        for (Direction side : Direction.values()) add(model.m_213637_(state, side, random));
    }

    public static void render(GutsEntity entity, PoseStack poseStack, MultiBufferSource buffers,
                              int light, float partialTick) {
        double age = entity.attackAge(partialTick);
        double emergence = TreeAttackMotion.woodVisibility(age);
        double length = TreeAttackMotion.smooth(age / 120D);
        // Nothing is drawn before the attack starts, while the wood is invisible, or while the
        // length is under 0.015.
        if (age <= 0D || emergence <= 0D || length < .015D) return;
        load();

        CompoundTag spine = entity.treeAttackData();
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // 48 sections within 128 blocks of the camera and 32 beyond; the squared distance is
        // compared with 128 squared, avoiding a square root.
        int sections = entity.m_20182_().m_82557_(eye) < 128D * 128D ? 48 : 32;
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(TextureAtlas.f_118259_));
        double baseWidth = spine.m_128457_("Width");
        Vec3 previous = TreeAttackMotion.woodPoint(spine, age, 0D);
        for (int section = 0; section < sections; section++) {
            // Segment ends are spread evenly along the visible length: with length 0.5 and 32
            // sections the first ends at progress 0.015625.
            double progress = length * (section + 1D) / sections;
            Vec3 next = TreeAttackMotion.woodPoint(spine, age, progress);
            // Radius narrows toward the tip, never below 0.32, then scales with emergence; base
            // width 2 at progress 0.5 gives max(0.32, 2 * 0.61 * 0.5) = 0.61.
            double radius = Math.max(.32D, baseWidth * (1D - progress * .78D) * .5D) * emergence;
            poseStack.m_85836_();
            // The unit block model is moved to the lower corner of the two points, pushed out by
            // the radius on x and z and lowered 0.15 on y.
            poseStack.m_85837_(Math.min(previous.f_82479_, next.f_82479_) - radius,
                    Math.min(previous.f_82480_, next.f_82480_) - .15D,
                    Math.min(previous.f_82481_, next.f_82481_) - radius);
            // Scaling stretches the block to span the segment plus twice the radius horizontally,
            // and 0.6 times emergence more vertically.
            poseStack.m_85841_(
                    (float) (Math.abs(next.f_82479_ - previous.f_82479_) + radius * 2D),
                    (float) (Math.abs(next.f_82480_ - previous.f_82480_) + .60D * emergence),
                    (float) (Math.abs(next.f_82481_ - previous.f_82481_) + radius * 2D));
            PoseStack.Pose pose = poseStack.m_85850_();
            for (ShadedQuad shadedQuad : QUADS) {
                BakedQuad quad = shadedQuad.quad;
                float r = shadedQuad.shade;
                // All colour channels take the facing shade, and the light value is the constant
                // 0xF000F0.
                out.m_85987_(pose, quad, r, r, r,
                        0xF000F0, OverlayTexture.f_118083_);
            }
            poseStack.m_85849_();
            // This segment's end becomes the next one's start, so the boxes join end to end.
            previous = next;
        }
    }

    private WoodenTreeTentacleMesh() {}
}
