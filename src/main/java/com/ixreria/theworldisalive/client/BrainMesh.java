/*
 * Loads the brain mesh lazily into one shared GPU vertex buffer on the first call to renderRadius
 * or render, and draws it with the pose stack's matrix. The static buffer, failure flag and radius
 * are shared by every caller. After a failed load nothing is retried until discard, which closes
 * the buffer and resets all three so the next call loads again.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.util.GlbModel;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Owns the client-side GPU buffer for the brain GLB mesh.
 */
public final class BrainMesh {
    private static final int MAGIC = 1213355057;
    private static final int FLOATS_PER_VERTEX = 8;
    private static final int MAX_VERTICES = 1_000_000;
    private static final int MAX_INDICES = 3_000_000;
    private static final ResourceLocation MESH =
            new ResourceLocation("theworldisalive", "mesh/brain.glb");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("theworldisalive", "textures/entity/brain.png");

    /**
     * Null until the first successful load and again after discard.
     */
    private static VertexBuffer vertexBuffer;
    /**
     * Set after a load error so the resource is not re-read on every frame.
     */
    private static boolean loadFailed;
    /**
     * Largest vertex distance from the model origin, or 0 when nothing is loaded.
     */
    private static float radius;

    /** Returns the padded rendered radius used for frustum culling. */
    public static float renderRadius() {
        ensureLoaded();
        // Pads by 3% plus 0.02; radius 1 gives 1.05, and a failed load gives 0.02.
        return radius * 1.03F + 0.02F;
    }

    private BrainMesh() { }

    /** Renders the uploaded model with one of the game's built-in shaders. */
    public static void render(PoseStack poseStack) {
        RenderSystem.assertOnRenderThread();
        ensureLoaded();
        if (vertexBuffer == null || vertexBuffer.m_231230_()) {
            return;
        }

        RenderSystem.enableDepthTest();
        // Culling is turned off so faces draw from both sides; the outer finally turns it back on.
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        try {
            RenderSystem.setShader(GameRenderer::m_172838_);
            RenderSystem.setShaderTexture(0, TEXTURE);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

            ShaderInstance shader = RenderSystem.getShader();
            // With no shader the method returns early, but the outer finally still restores the
            // color and culling.
            if (shader == null) {
                return;
            }
            // The bind is paired with the unbind in the inner finally, so a failed draw does not
            // leave the buffer bound.
            vertexBuffer.m_85921_();
            try {
                vertexBuffer.m_253207_(
                        poseStack.m_85850_().m_252922_(),
                        RenderSystem.getProjectionMatrix(),
                        shader
                );
            } finally {
                VertexBuffer.m_85931_();
            }
        } finally {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableCull();
        }
    }

    private static void ensureLoaded() {
        if (vertexBuffer != null || loadFailed) {
            return;
        }
        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(MESH)) {
            // Only the first mesh in the file is used.
            GlbModel.Mesh source = GlbModel.read(raw).mesh(0);
            float[] vertices = source.vertices();
            upload(vertices, source.indices());

            radius = 0.0F;
            // Vertices are interleaved at 8 floats each with position first, so the loop steps by
            // 8 and reads x, y, z; a vertex at (0.3, 0.4, 0) gives 0.5.
            for (int index = 0; index < vertices.length; index += FLOATS_PER_VERTEX) {
                radius = Math.max(radius, (float) Math.sqrt(
                        vertices[index] * vertices[index]
                                + vertices[index + 1] * vertices[index + 1]
                                + vertices[index + 2] * vertices[index + 2]
                ));
            }
        } catch (IOException | RuntimeException exception) {
            loadFailed = true;
            System.err.println("Unable to load the brain mesh: " + exception.getMessage());
        }
    }

    private static void upload(float[] vertices, int[] indices) {
        vertexBuffer = IndexedMeshBuffer.create(vertices, indices);
    }

    /**
     * Closes the GPU buffer and clears the failure flag and radius, so the next call reloads from
     * the resource.
     */
    public static void discard() {
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        loadFailed = false;
        radius = 0.0F;
    }
}
