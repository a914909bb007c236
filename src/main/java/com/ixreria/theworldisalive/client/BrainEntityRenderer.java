/*
 * Draws each brain entity by scaling and animating the pose and handing it to BrainMesh, which
 * draws the shared mesh itself rather than through the supplied buffers. The visibility test sizes
 * its frustum box from the mesh's padded radius times the entity's visual scale.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.BrainEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/** Renders every brain entity from one cached, gently animated GLB mesh. */
public final class BrainEntityRenderer extends EntityRenderer<BrainEntity> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("theworldisalive", "textures/entity/brain.png");

    public BrainEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 2.15F;
        f_114478_ = 0.7F;
    }

    @Override
    public boolean m_5523_(BrainEntity entity, Frustum frustum, double x, double y, double z) {
        if (!entity.m_6000_(x, y, z)) {
            return false;
        }
        // A cube around the entity is used rather than its hitbox, so a large scaled mesh is not
        // culled while still on screen; radius 1.05 at scale 2 gives half-size 2.1. This call may
        // trigger the mesh load.
        double renderedRadius = BrainMesh.renderRadius() * entity.visualScale();
        return frustum.m_113029_(new AABB(
                entity.m_20185_() - renderedRadius,
                entity.m_20186_() - renderedRadius,
                entity.m_20189_() - renderedRadius,
                entity.m_20185_() + renderedRadius,
                entity.m_20186_() + renderedRadius,
                entity.m_20189_() + renderedRadius
        ));
    }

    @Override
    public void m_7392_(BrainEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        // Tick count plus partial tick keeps the animation smooth between ticks.
        float time = entity.f_19797_ + partialTick;

        // Slow breathing pulse with a matching vertical lift.
        float breath = 1.0F + 0.022F * (float) Math.sin(time * 0.105F);
        float lift = 0.018F * (float) Math.sin(time * 0.105F);

        poseStack.m_85836_();
        float size = entity.visualScale();
        // Scale is applied before the lift, so the lift is measured in scaled units.
        poseStack.m_85841_(size, size, size);
        poseStack.m_85837_(0.0, lift, 0.0);
        // The vertical stretch amplifies the pulse by 1.35 around a 0.985 base: breath 1.022 gives
        // 1.0147 and 0.978 gives 0.9553. One cycle lasts about 60 ticks (2π/0.105).
        poseStack.m_85841_(breath, 0.985F + (breath - 1.0F) * 1.35F, breath);
        BrainMesh.render(poseStack);
        poseStack.m_85849_();

        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(BrainEntity entity) {
        return TEXTURE;
    }
}
