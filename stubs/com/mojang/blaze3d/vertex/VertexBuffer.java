// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

/** A buffer "on the GPU": keeps the uploaded vertices; each draw is recorded, nothing is drawn. */
public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    /** Stand-in: one draw of a buffer: how many vertices, with which shader and transform. */
    public record Draw(VertexBuffer buffer, int vertices, ShaderInstance shader, Matrix4f modelView) {}

    private static final List<Draw> DRAWS = new ArrayList<>();
    private static VertexBuffer bound;

    private final Usage usage;
    private BufferBuilder.RenderedBuffer uploaded;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void m_85921_() {
        RenderSystem.assertOnRenderThread();
        if (closed) throw new IllegalStateException("Vertex buffer is closed");
        bound = this;
    }

    public static void m_85931_() { bound = null; }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        if (bound != this) throw new IllegalStateException("Vertex buffer is not bound");
        uploaded = buffer;
    }

    public boolean m_231230_() { return closed; }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (bound != this) throw new IllegalStateException("Vertex buffer is not bound");
        if (shader == null) throw new IllegalArgumentException("No shader");
        DRAWS.add(new Draw(this, uploaded == null ? 0 : uploaded.vertices().size(), shader, new Matrix4f(modelView)));
        m_166882_();
    }

    /**
     * Draws nothing, unlike the game, which issues the element draw here.
     */
    public void m_166882_() { }

    @Override
    public void close() {
        closed = true;
        uploaded = null;
        if (bound == this) bound = null;
    }

    /** Stand-in: the vertices last uploaded (empty before any). */
    public List<BufferBuilder.Vertex> vertices() { return uploaded == null ? List.of() : uploaded.vertices(); }

    /** Stand-in: the buffer draws of the current frame, oldest first (a frame clears them). */
    public static List<Draw> draws() { return DRAWS; }
}
