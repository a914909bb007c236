// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    /** How vertices join into primitives; f_166946_ is the GL primitive it is drawn as. */
    public enum Mode {
        TRIANGLES(4), QUADS(4);

        public final int f_166946_;

        Mode(int glMode) { this.f_166946_ = glMode; }
    }

    private final List<String> elements;

    public VertexFormat(List<String> elements) { this.elements = List.copyOf(elements); }

    /** Bytes a vertex takes: position 12, colour 4, texture 8, overlay and light 4 each, normal 4 (padded). */
    public int m_86020_() {
        int size = 0;
        for (String element : elements) {
            size += switch (element) {
                case "Position" -> 12;
                case "UV0" -> 8;
                default -> 4;
            };
        }
        return size;
    }

    /** Stand-in: the element names in vertex order. */
    public List<String> elements() { return elements; }
}
