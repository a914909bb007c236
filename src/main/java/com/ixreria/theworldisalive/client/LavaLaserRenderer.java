/*
 * Renders a beam as two square, textured prisms that grow upward with an eased rise, scroll their
 * texture and fade out after a fixed age. render derives the height, alpha and scroll from the
 * entity's tick age plus the partial tick. prism then builds each column from four faces, face
 * emits each side twice with opposite winding, and vertex writes one vertex at a fixed light
 * level.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.LavaLaserEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Two scrolling textured columns, spinning in opposite directions, that rise and then fade out. */
public final class LavaLaserRenderer extends EntityRenderer<LavaLaserEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "theworldisalive",
            "textures/entity/lava_mountain_laser.png");
    /**
     * Full beam height, reached once the rise finishes; the texture repeats every TEXTURE_SCALE
     * blocks along it.
     */
    private static final float MAX_HEIGHT = 232.0F;
    private static final float OUTER_RADIUS = 3.6F;
    private static final float CORE_RADIUS = 1.9F;
    private static final float TEXTURE_SCALE = 8.0F;

    public LavaLaserRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(LavaLaserEntity entity, float yaw, float partialTick, PoseStack poses,
                       MultiBufferSource buffers, int packedLight) {
        float age = entity.f_19797_ + partialTick;
        // Rise goes from 0 to 1 over 49 ticks and is eased cubically, so growth is fast at first
        // and slows near the top; at age 24.5 rise is 0.5, eased is 1 - 0.125 = 0.875 and the
        // height is 203.
        float rise = Mth.m_14036_(age / 49.0F, 0.0F, 1.0F);
        float eased = 1.0F - (1.0F - rise) * (1.0F - rise) * (1.0F - rise);
        float height = MAX_HEIGHT * eased;
        // At age 0 the height is 0, so nothing is drawn on the very first instant.
        if (height < 0.05F) return;

        float fadeStart = 349.0F;
        // Alpha stays at 1 up to age 349 and then falls linearly to 0 over the next 40 ticks; age
        // 369 gives 0.5.
        float alpha = age <= fadeStart ? 1.0F
                : Mth.m_14036_(1.0F - (age - fadeStart) / 40.0F, 0.0F, 1.0F);
        float scroll = age * 0.06F;

        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(TEXTURE));
        poses.m_85836_();
        // The wide outer column is orange at 85% of alpha; the narrow core scrolls 1.7 times
        // faster, spins faster in the other direction, is paler and uses full alpha.
        prism(poses, consumer, OUTER_RADIUS, height, scroll, age * 0.35F,
                1.0F, 0.55F, 0.18F, alpha * 0.85F);
        prism(poses, consumer, CORE_RADIUS, height, scroll * 1.7F, -age * 0.6F,
                1.0F, 0.92F, 0.62F, alpha);
        poses.m_85849_();
    }

    private void prism(PoseStack poses, VertexConsumer consumer, float radius, float height,
                       float scroll, float spin, float red, float green, float blue, float alpha) {
        poses.m_85836_();
        poses.m_252781_(Axis.f_252436_.m_252977_(spin));
        Matrix4f matrix = poses.m_85850_().m_252922_();
        Matrix3f normal = poses.m_85850_().m_252943_();
        float v0 = -scroll;
        // v spans height / 8, so a 232-block beam repeats the texture 29 times, and subtracting
        // scroll moves the texture along the column as age grows.
        float v1 = v0 + height / TEXTURE_SCALE;
        // The four faces walk the corners of a square of side 2 * radius centred on the axis.
        face(matrix, normal, consumer, -radius, radius, radius, radius,
                v0, v1, red, green, blue, alpha, height);
        face(matrix, normal, consumer, radius, radius, radius, -radius,
                v0, v1, red, green, blue, alpha, height);
        face(matrix, normal, consumer, radius, -radius, -radius, -radius,
                v0, v1, red, green, blue, alpha, height);
        face(matrix, normal, consumer, -radius, -radius, -radius, radius,
                v0, v1, red, green, blue, alpha, height);
        poses.m_85849_();
    }

    private void face(Matrix4f matrix, Matrix3f normal, VertexConsumer consumer,
                      float x0, float z0, float x1, float z1, float v0, float v1,
                      float red, float green, float blue, float alpha, float height) {
        // The second four vertices repeat the quad in reverse order, so each side shows from both
        // inside and outside.
        vertex(matrix, normal, consumer, x0, 0.0F, z0, 0.0F, v1, red, green, blue, alpha);
        vertex(matrix, normal, consumer, x1, 0.0F, z1, 1.0F, v1, red, green, blue, alpha);
        vertex(matrix, normal, consumer, x1, height, z1, 1.0F, v0, red, green, blue, alpha);
        vertex(matrix, normal, consumer, x0, height, z0, 0.0F, v0, red, green, blue, alpha);
        vertex(matrix, normal, consumer, x0, height, z0, 0.0F, v0, red, green, blue, alpha);
        vertex(matrix, normal, consumer, x1, height, z1, 1.0F, v0, red, green, blue, alpha);
        vertex(matrix, normal, consumer, x1, 0.0F, z1, 1.0F, v1, red, green, blue, alpha);
        vertex(matrix, normal, consumer, x0, 0.0F, z0, 0.0F, v1, red, green, blue, alpha);
    }

    private void vertex(Matrix4f matrix, Matrix3f normal, VertexConsumer consumer,
                        float x, float y, float z, float u, float v,
                        float red, float green, float blue, float alpha) {
        // Every vertex uses the same fixed packed light 15728880 and an upward normal, so the beam
        // does not use the packedLight passed to render.
        consumer.m_252986_(matrix, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(LavaLaserEntity entity) {
        return TEXTURE;
    }
}
