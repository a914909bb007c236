// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_86008_(int overlay);

    VertexConsumer m_85969_(int light);

    VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z);

    void m_5752_();

    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_5601_(float x, float y, float z);

    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default void m_85987_(PoseStack.Pose pose, net.minecraft.client.renderer.block.model.BakedQuad quad,
                          float red, float green, float blue, int light, int overlay) {
        float[] p = quad.positions(), uv = quad.uvs();
        var n = quad.m_111306_();
        for (int i = 0; i < 4; i++) {
            m_252986_(pose.m_252922_(), p[i * 3], p[i * 3 + 1], p[i * 3 + 2]).m_85950_(red, green, blue, 1.0F)
                .m_7421_(uv[i * 2], uv[i * 2 + 1]).m_86008_(overlay).m_85969_(light)
                .m_252939_(pose.m_252943_(), n.getStepX(), n.getStepY(), n.getStepZ()).m_5752_();
        }
    }

    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z).m_85950_(red, green, blue, alpha).m_7421_(u, v).m_86008_(overlay).m_85969_(light)
            .m_5601_(nx, ny, nz).m_5752_();
    }
}
