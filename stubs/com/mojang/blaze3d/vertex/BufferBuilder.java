// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Records the vertices written to it; nothing is uploaded or drawn. */
public class BufferBuilder implements VertexConsumer {
    public record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                         float nx, float ny, float nz) {}

    /** What end() hands to a VertexBuffer: the vertices of one begin..end, in their mode and format. */
    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<Vertex> vertices) {}

    private final List<Vertex> vertices = new ArrayList<>();
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private float x, y, z, u, v, nx, ny, nz;
    private int color = -1, overlay, light;

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        Vector4f p = pose.transform(new Vector4f(x, y, z, 1.0F));
        this.x = p.x;
        this.y = p.y;
        this.z = p.z;
        return this;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        nx = x;
        ny = y;
        nz = z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        this.overlay = overlay;
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int light) {
        this.light = light;
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        Vector3f n = normal.transform(new Vector3f(x, y, z));
        nx = n.x;
        ny = n.y;
        nz = n.z;
        return this;
    }

    @Override
    public void m_5752_() {
        // Records every attribute whatever the format, and any not set keeps the previous vertex's
        // value; the game writes only the format's elements and throws when a vertex was left
        // unfilled.
        vertices.add(new Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz));
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (this.mode != null) throw new IllegalStateException("Already building!");
        this.mode = mode;
        this.format = format;
        vertices.clear();
    }

    public RenderedBuffer m_231175_() {
        if (mode == null) throw new IllegalStateException("Not building!");
        RenderedBuffer out = new RenderedBuffer(mode, format, take());
        mode = null;
        return out;
    }

    /** Stand-in: the vertices ended so far. */
    public List<Vertex> vertices() { return vertices; }

    /** Stand-in: hands back the recorded vertices and starts empty. */
    public List<Vertex> take() {
        List<Vertex> out = List.copyOf(vertices);
        vertices.clear();
        return out;
    }
}
