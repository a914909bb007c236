// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** One buffer per render type; ending a batch records what would have been drawn. */
    class BufferSource implements MultiBufferSource {
        public record Batch(RenderType type, List<BufferBuilder.Vertex> vertices) {}

        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();
        private final List<Batch> drawn = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Unlike the game, each type keeps its own buffer, so no type ends another's batch.
            return buffers.computeIfAbsent(type, t -> new BufferBuilder());
        }

        public void m_109912_(RenderType type) {
            BufferBuilder buffer = buffers.remove(type);
            if (buffer == null || buffer.vertices().isEmpty()) return;
            type.m_110185_();
            drawn.add(new Batch(type, buffer.take()));
            type.m_110188_();
        }

        public void m_109911_() {
            for (RenderType type : List.copyOf(buffers.keySet())) m_109912_(type);
        }

        /** Stand-in: the batches drawn in the current frame, oldest first (a frame clears them). */
        public List<Batch> drawn() { return drawn; }
    }
}
