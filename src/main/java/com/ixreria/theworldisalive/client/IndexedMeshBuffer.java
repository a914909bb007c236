/*
 * Builds a static GPU buffer from an interleaved mesh and draws it through its own element buffer.
 * create first drops unreferenced vertices through IndexedGeometry. It then writes each remaining
 * vertex with white opaque colour into a TRIANGLES BufferBuilder, uploads it, and fills and
 * uploads an element buffer of 16- or 32-bit indices. The draw override issues one indexed draw
 * over all stored indices. close deletes the element buffer before the superclass releases its
 * own. create, the draw override and close each assert they are on the render thread.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.util.IndexedGeometry;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/**
 * Static {@link VertexBuffer} holding only the referenced vertices of a mesh and
 * drawing them through its own element buffer, using 16-bit indices when they fit.
 */
public final class IndexedMeshBuffer extends VertexBuffer {
    /**
     * -1 means no element buffer exists; both draw and close check for it.
     */
    private int elements = -1;
    private int count;
    private int indexType;

    private IndexedMeshBuffer() {
        super(VertexBuffer.Usage.STATIC);
    }

    public static IndexedMeshBuffer create(float[] interleavedVertices, int[] indices) {
        RenderSystem.assertOnRenderThread();
        IndexedGeometry compact = IndexedGeometry.referencedOnly(
                interleavedVertices, indices);
        interleavedVertices = compact.vertices();
        indices = compact.indices();
        // Each vertex takes eight floats: position, texture coordinate and normal, in that order.
        int vertexCount = interleavedVertices.length / 8;
        IndexedMeshBuffer buffer = new IndexedMeshBuffer();
        try {
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85822_);
            for (int offset = 0; offset < interleavedVertices.length; offset += 8) {
                builder.m_5483_(interleavedVertices[offset], interleavedVertices[offset + 1],
                                interleavedVertices[offset + 2]).m_7421_(
                                interleavedVertices[offset + 3], interleavedVertices[offset + 4])
                        .m_6122_(255, 255, 255, 255)
                        .m_5601_(interleavedVertices[offset + 5],
                                interleavedVertices[offset + 6],
                                interleavedVertices[offset + 7])
                        .m_5752_();
            }
            buffer.m_85921_();
            buffer.m_231221_(builder.m_231175_());

            // Unsigned 16-bit indices cover 0 through 65535, which is exactly 65536 vertices. A
            // cast to short keeps the low bits, so index 40000 is stored as -25536 and GL reads it
            // back as 40000.
            boolean use16BitIndices = vertexCount <= 0x10000;
            buffer.indexType = use16BitIndices ? GL11.GL_UNSIGNED_SHORT : GL11.GL_UNSIGNED_INT;
            buffer.count = indices.length;
            // multiplyExact throws on overflow instead of allocating a wrapped size, and that
            // exception is caught below, where the buffer is closed. Native byte order matches
            // what GL reads.
            ByteBuffer data = MemoryUtil.memAlloc(Math.multiplyExact(
                            indices.length, use16BitIndices ? 2 : 4))
                    .order(ByteOrder.nativeOrder());
            try {
                for (int index : indices) {
                    if (use16BitIndices) {
                        data.putShort((short)index);
                    } else {
                        data.putInt(index);
                    }
                }
                data.flip();
                // The element buffer is generated and bound while this buffer is still bound from
                // m_85921_. The outer finally unbinds only after the upload.
                buffer.elements = GlStateManager._glGenBuffers();
                GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER,
                        buffer.elements);
                RenderSystem.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, data,
                        GL15.GL_STATIC_DRAW);
            } finally {
                // glBufferData copies the data, so the native memory is freed whether or not the
                // upload succeeded.
                MemoryUtil.memFree(data);
            }
            return buffer;
        } catch (RuntimeException | Error failure) {
            buffer.close();
            throw failure;
        } finally {
            VertexBuffer.m_85931_();
        }
    }

    public void m_166882_() {
        RenderSystem.assertOnRenderThread();
        // Nothing is drawn after close, or when create never produced an element buffer.
        if (m_231230_() || elements < 0) return;
        RenderSystem.drawElements(VertexFormat.Mode.TRIANGLES.f_166946_, count,
                indexType);
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (elements >= 0) {
            RenderSystem.glDeleteBuffers(elements);
            elements = -1;
        }
        super.close();
    }
}
