/*
 * Renders a HeartEntity by drawing HeartMesh directly twice, first an opaque pass and then a
 * slightly larger gloss pass, both under a heartbeat scale. Culling tests a cube around the entity
 * position whose half-size is HeartMesh.renderRadius, multiplied by visualScale for decorative
 * hearts.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.HeartEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public final class HeartEntityRenderer extends EntityRenderer<HeartEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "theworldisalive", "textures/entity/heart.png");

    public HeartEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.38F;
        this.f_114478_ = 0.8F;
    }

    @Override
    public boolean m_5523_(HeartEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // When the entity's own m_6000_ check returns false, the frustum test is skipped entirely.
        if (!entity.m_6000_(x, y, z)) return false;
        double radius = HeartMesh.renderRadius()
                * (entity.isDecorative() ? entity.visualScale() : 1.0F);
        return frustum.m_113029_(new AABB(entity.m_20185_() - radius,
                entity.m_20186_() - radius,
                entity.m_20189_() - radius,
                entity.m_20185_() + radius,
                entity.m_20186_() + radius,
                entity.m_20189_() + radius));
    }

    @Override
    public void m_7392_(HeartEntity entity, float yaw, float partialTicks,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // Small heartbeat pulse built from two harmonics.
        float age = entity.f_19797_ + partialTicks;
        // Two sines run at 0.28 and 0.56 per tick, the second twice as fast. The scale stays
        // within 1 plus or minus 0.046; for example, it is exactly 1.0 at age 0.
        float primary = 0.032F * (float)Math.sin(age * 0.28F);
        float second = 0.014F * (float)Math.sin(age * 0.56F);
        float scale = 1.0F + primary + second;
        pose.m_85836_();
        if (entity.isDecorative()) {
            pose.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
            float visualScale = entity.visualScale();
            pose.m_85841_(visualScale, visualScale, visualScale);
        }
        // When m_146909_ is above 45, the heart is lifted, rotated 90 degrees and enlarged by
        // 1.30. The lift uses the mesh's largest Z times the same 1.30 and the pulse, so it
        // follows the scaled mesh.
        if (entity.m_146909_() > 45.0F) {
            double clearing = 0.015 + HeartMesh.maximumZ() * 1.30 * scale;
            pose.m_85837_(0.0, clearing, -0.50);
            pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            pose.m_85841_(1.30F, 1.30F, 1.30F);
        }
        pose.m_85837_(0.0, 0.015, 0.0);
        pose.m_85841_(scale, scale, scale);
        HeartMesh.render(pose, false);
        // The gloss pass is scaled 0.4 percent larger, on top of the pulse, so it sits just
        // outside the base surface.
        pose.m_85841_(1.004F, 1.004F, 1.004F);
        HeartMesh.render(pose, true);
        // The pose is popped before super is called, so the superclass sees the stack as it was
        // passed in.
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(HeartEntity entity) {
        return TEXTURE;
    }
}
