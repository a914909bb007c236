// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Render state as last set; the frame loop writes the fog the events decided. */
public class RenderSystem {
    private static final float[] fogColor = {0.0F, 0.0F, 0.0F, 1.0F};
    private static float fogStart;
    private static float fogEnd = 1.0F;

    public static void setShaderFogColor(float red, float green, float blue) {
        fogColor[0] = red;
        fogColor[1] = green;
        fogColor[2] = blue;
        fogColor[3] = 1.0F;
    }

    public static float[] getShaderFogColor() { return fogColor.clone(); }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float getShaderFogEnd() { return fogEnd; }

    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final Map<Integer, ResourceLocation> shaderTextures = new HashMap<>();
    private static final Map<Integer, Integer> bufferSizes = new HashMap<>();
    private static final ConcurrentLinkedQueue<Runnable> renderCalls = new ConcurrentLinkedQueue<>();
    private static volatile Thread renderThread;
    private static Matrix4f projection = new Matrix4f();
    private static ShaderInstance shader;
    private static boolean blend, cull = true, depthTest, depthMask = true;
    private static GlStateManager.SourceFactor blendSource = GlStateManager.SourceFactor.SRC_ALPHA;
    private static GlStateManager.DestFactor blendDest = GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA;

    /** Stand-in: the calling thread becomes the render thread; the render calls queued so far run. */
    public static void initRenderThread() {
        // Draining the queued calls here differs from the game, which replays them each frame, and
        // the game refuses a second initialisation instead of reassigning the thread.
        renderThread = Thread.currentThread();
        Runnable call;
        while ((call = renderCalls.poll()) != null) call.run();
    }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void recordRenderCall(Runnable call) { renderCalls.add(call); }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() { return shaderColor.clone(); }

    /**
     * Applies at once on any thread, where the game queues the change as a render call when it is
     * made off the render thread.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    public static ShaderInstance getShader() { return shader; }

    public static void setShaderTexture(int unit, ResourceLocation texture) { shaderTextures.put(unit, texture); }

    /** Stand-in: the texture bound to a sampler unit (null when none). */
    public static ResourceLocation getShaderTexture(int unit) { return shaderTextures.get(unit); }

    public static void setProjectionMatrix(Matrix4f matrix) { projection = new Matrix4f(matrix); }

    public static Matrix4f getProjectionMatrix() { return projection; }

    /**
     * Does nothing here; the game resets the texture matrix to identity.
     */
    public static void resetTextureMatrix() { }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        blendSource = source;
        blendDest = dest;
    }

    public static void defaultBlendFunc() {
        blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    public static void enableCull() { cull = true; }

    public static void disableCull() { cull = false; }

    public static void enableDepthTest() { depthTest = true; }

    public static void depthMask(boolean write) { depthMask = write; }

    public static void glBufferData(int target, ByteBuffer data, int usage) {
        assertOnRenderThread();
        bufferSizes.put(GlStateManager.boundBuffer(target), data.remaining());
    }

    public static void glDeleteBuffers(int buffer) { bufferSizes.remove(buffer); }

    /**
     * Only checks the thread; the game issues the GL draw.
     */
    public static void drawElements(int mode, int count, int type) { assertOnRenderThread(); }
}
