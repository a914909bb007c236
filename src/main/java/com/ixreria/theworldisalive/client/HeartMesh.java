/*
 * Loads the heart model from a GLB resource into an IndexedMeshBuffer and draws it, setting render
 * state for each pass. ensureLoaded runs lazily from every public accessor. On success it also
 * records the largest Z and the largest distance from the origin over the vertex positions. A
 * failed load is remembered, so later calls neither retry nor draw until discard resets
 * everything. The opaque pass writes depth; the gloss pass adds colour at 0.26 alpha and writes no
 * depth.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.util.GlbModel;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Client-side heart mesh drawn by {@link HeartEntityRenderer}. */
public final class HeartMesh {
    private static final int MAGIC = 0x48525431;
    /**
     * Layout of each source vertex: position, texture coordinate, normal, the same order
     * IndexedMeshBuffer reads.
     */
    private static final int FLOATS_PER_VERTEX = 8;

    private static final int MAX_VERTICES = 1_000_000;
    private static final int MAX_INDICES = 3_000_000;
    private static final ResourceLocation MESH = new ResourceLocation(
            "theworldisalive", "mesh/heart.glb");
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "theworldisalive", "textures/entity/heart.png");
    private static final ResourceLocation GLOSS_TEXTURE = new ResourceLocation(
            "theworldisalive", "textures/entity/heart_gloss.png");

    private static VertexBuffer vertexBuffer;
    private static boolean loadFailed;
    private static float maximumZ;
    private static float radius;

    public static float renderRadius() {
        // For example, radius 1.0 and maximumZ 0.5 give 1.5 x 1.37 + 0.55 = 2.605. If the first
        // load fails while reading or uploading, both values are still 0 and the result is 0.55.
        ensureLoaded();
        // Padded bound around the mesh so the pulse and tilt stay inside the culling box.
        return (radius + Math.abs(maximumZ)) * 1.37F + 0.55F;
    }

    public static float maximumZ() {
        RenderSystem.assertOnRenderThread();
        ensureLoaded();
        return maximumZ;
    }

    private HeartMesh() {}

    public static void render(PoseStack poseStack, boolean gloss) {
        RenderSystem.assertOnRenderThread();
        ensureLoaded();
        // Nothing is drawn when loading failed or when the buffer reports m_231230_.
        if (vertexBuffer == null || vertexBuffer.m_231230_()) return;
        // Culling is off, so both sides of every triangle are drawn.
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        if (gloss) {
            RenderSystem.enableBlend();
            // Gloss is added on top of the base colour by source alpha. It leaves depth untouched,
            // so it hides neither itself nor later geometry.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            RenderSystem.depthMask(false);
        } else {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        }
        try {
            RenderSystem.setShader(GameRenderer::m_172838_);
            RenderSystem.setShaderTexture(0, gloss ? GLOSS_TEXTURE : TEXTURE);
            if (gloss) RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.26F);
            else RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            ShaderInstance shader = RenderSystem.getShader();
            // An early return still passes through the outer finally, which resets colour, depth
            // mask, blending and culling.
            if (shader == null) return;

            vertexBuffer.m_85921_();
            try {
                vertexBuffer.m_253207_(
                        poseStack.m_85850_().m_252922_(),
                        RenderSystem.getProjectionMatrix(),
                        shader);
            } finally {
                VertexBuffer.m_85931_();
            }
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }
    }

    private static void ensureLoaded() {
        if (vertexBuffer != null || loadFailed) return;
        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(MESH)) {
            GlbModel.Mesh mesh = GlbModel.read(raw).mesh(0);
            float[] source = mesh.vertices();
            upload(source, mesh.indices());
            // Bounds are computed only after the upload succeeds. Starting maximumZ at
            // -Float.MAX_VALUE lets the first vertex set it.
            maximumZ = -Float.MAX_VALUE;
            radius = 0.0F;
            for (int index = 0; index < source.length; index += FLOATS_PER_VERTEX) {
                maximumZ = Math.max(maximumZ, source[index + 2]);
                radius = Math.max(radius, (float)Math.sqrt(
                        source[index] * source[index]
                                + source[index + 1] * source[index + 1]
                                + source[index + 2] * source[index + 2]));
            }
        } catch (IOException | RuntimeException exception) {
            // This flag stops retries, so a broken resource is read and reported once until
            // discard.
            loadFailed = true;
            System.err.println("Unable to load the heart mesh: " + exception.getMessage());
        }
    }

    private static void upload(float[] vertices, int[] indices) {
        vertexBuffer = IndexedMeshBuffer.create(vertices, indices);
    }

    /**
     * Releases the GPU buffer and resets the bounds and the failure flag, so the next call to any
     * accessor loads the mesh again.
     */
    public static void discard() {
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        loadFailed = false;
        maximumZ = 0.0F;
        radius = 0.0F;
    }

}
