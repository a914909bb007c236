// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;

/** The chunk layer a block draws in: every block is solid on the blocks atlas here. */
public class ItemBlockRenderTypes {
    static final RenderType SOLID = RenderType.m_173215_("solid", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
        2097152, true, false, RenderType.CompositeState.m_110628_()
            .m_173290_(new RenderStateShard.TextureStateShard(TextureAtlas.f_118259_, false, true))
            .m_110691_(true));

    /**
     * The game gives some blocks cutout or translucent layers.
     */
    public static RenderType m_109282_(BlockState state) { return SOLID; }
}
