// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    /** Position, colour, texture, overlay, light and normal: what an entity-style vertex carries. */
    public static final VertexFormat f_85812_ =
        new VertexFormat(List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    /** Position, texture, colour and normal: what the mod's uploaded meshes carry. */
    public static final VertexFormat f_85822_ = new VertexFormat(List.of("Position", "UV0", "Color", "Normal"));
}
