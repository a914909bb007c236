// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    /** The faces on one side (or the unculled ones for a null side). */
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    TextureAtlasSprite m_6160_();

    List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data);
}
