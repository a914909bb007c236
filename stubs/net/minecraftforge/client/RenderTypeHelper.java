// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class RenderTypeHelper {
    /** The entity render type drawing a chunk layer's blocks: the blocks atlas, cut out. */
    public static RenderType getEntityRenderType(RenderType chunkType, boolean cull) {
        // Both arguments ignored, unlike Forge.
        return RenderType.m_110458_(TextureAtlas.f_118259_);
    }

    private RenderTypeHelper() {}
}
