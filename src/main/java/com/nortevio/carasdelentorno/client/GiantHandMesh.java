/*
 * Loads a hand mesh from a GLB resource into a GPU vertex buffer on first use and draws it with a
 * fixed stone texture, tinted by a brightness value. render must run on the render thread; it
 * calls ensureLoaded, which reads mesh 0 once and, on any failure, sets loadFailed so later frames
 * skip drawing without retrying. discard closes the buffer and clears loadFailed, so the next
 * render loads again, and calls made off the render thread are queued onto it. All state sits in
 * static fields shared by every caller.
 */
package com.nortevio.carasdelentorno.client;

import com.ixreria.theworldisalive.client.IndexedMeshBuffer;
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
import net.minecraft.util.Mth;

public final class GiantHandMesh {
    private static final int MAGIC = 1195920689;
    private static final int FLOATS_PER_VERTEX = 8;
    private static final int MAX_VERTICES = 1_000_000;
    private static final int MAX_INDICES = 3_000_000;

    private static final ResourceLocation MESH =
            new ResourceLocation("theworldisalive", "mesh/giant_ruined_hand.glb");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("minecraft", "textures/block/deepslate.png");

    /**
     * Null before the first successful load and after discard.
     */
    private static VertexBuffer vertexBuffer;
    private static boolean loadFailed;

    private GiantHandMesh() {
    }

    public static void render(PoseStack pose, float environmentalBrightness) {
        // Default tint is a slightly blue grey applied over the deepslate texture.
        render(pose, environmentalBrightness, 0.72F, 0.76F, 0.78F);
    }

    public static void render(PoseStack pose,
                              float environmentalBrightness,
                              float redMultiplier,
                              float greenMultiplier,
                              float blueMultiplier) {
        RenderSystem.assertOnRenderThread();
        ensureLoaded();
        if (vertexBuffer == null || vertexBuffer.m_231230_()) {
            return;
        }
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::m_172838_);
        RenderSystem.setShaderTexture(0, TEXTURE);
        // The brightness is bounded again here, so callers other than the renderer get the same
        // 0.18 floor.
        float light = Mth.m_14036_(environmentalBrightness, 0.18F, 1.0F);
        RenderSystem.setShaderColor(
                redMultiplier * light,
                greenMultiplier * light,
                blueMultiplier * light,
                1.0F
        );

        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            return;
        }
        vertexBuffer.m_85921_();
        vertexBuffer.m_253207_(pose.m_85850_().m_252922_(), RenderSystem.getProjectionMatrix(), shader);
        VertexBuffer.m_85931_();
        // Shader colour is global render state, so it is set back to white after drawing;
        // otherwise later draws would keep this tint.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void ensureLoaded() {
        if (vertexBuffer != null || loadFailed) {
            return;
        }
        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(MESH)) {
            GlbModel.Mesh mesh = GlbModel.read(raw).mesh(0);
            float[] vertices = mesh.vertices();
            upload(vertices, mesh.indices());
        } catch (IOException | RuntimeException exception) {
            loadFailed = true;
            System.err.println("Unable to load giant_ruined_hand.glb: " + exception.getMessage());
        }
    }

    private static void upload(float[] vertices, int[] indices) {
        vertexBuffer = IndexedMeshBuffer.create(vertices, indices);
    }

    public static void discard() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(GiantHandMesh::discardOnRenderThread);
        } else {
            discardOnRenderThread();
        }
    }

    private static void discardOnRenderThread() {
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        // Clearing the flag lets the next render attempt a fresh load, e.g. after resources
        // change.
        loadFailed = false;
    }
}
