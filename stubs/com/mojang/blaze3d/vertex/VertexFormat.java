// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    public enum Mode { QUADS }

    private final List<String> elements;

    public VertexFormat(List<String> elements) { this.elements = List.copyOf(elements); }

    /** Stand-in: the element names in vertex order. */
    public List<String> elements() { return elements; }
}
