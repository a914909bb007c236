// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.registries.ForgeRegistries;

/** Every block state's model is a full cube textured with the sprite "block/<block name>". */
public class BlockModelShaper {
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    /**
     * Built on first request and cached per state; the game looks models up in a map filled when
     * models bake.
     */
    public synchronized BakedModel m_110893_(BlockState state) { return models.computeIfAbsent(state, BlockModelShaper::cube); }

    private static BakedModel cube(BlockState state) {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // An unregistered block gets the sprite minecraft:block/missingno.
        if (key == null) key = new ResourceLocation("minecraft", "missingno");
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_)
            .apply(new ResourceLocation(key.m_135827_(), "block/" + key.m_135815_()));
        // Tint index is 0 if the block colours call the block tinted, else -1; the game reads each
        // face's tint index from the model file.
        int tint = Minecraft.m_91087_().m_91298_().tinted(state.m_60734_()) ? 0 : -1;
        Map<Direction, List<BakedQuad>> faces = new HashMap<>();
        for (Direction side : Direction.values()) faces.put(side, List.of(face(side, sprite, tint)));
        return new BakedModel() {
            @Override
            public List<BakedQuad> m_213637_(BlockState s, Direction side, RandomSource random) {
                return side == null ? List.of() : faces.get(side);
            }

            @Override
            public TextureAtlasSprite m_6160_() { return sprite; }

            @Override
            public List<RenderType> getRenderTypes(BlockState s, RandomSource random, ModelData data) {
                return List.of(ItemBlockRenderTypes.m_109282_(s));
            }
        };
    }

    /** The face of the unit cube on a side: its plane, and the other two axes running over 0..1. */
    private static BakedQuad face(Direction side, TextureAtlasSprite sprite, int tint) {
        int[] normal = {side.getStepX(), side.getStepY(), side.getStepZ()};
        int axis = normal[0] != 0 ? 0 : normal[1] != 0 ? 1 : 2;
        int a = (axis + 1) % 3, b = (axis + 2) % 3;
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        float[] xyz = new float[12], uv = new float[8];
        for (int i = 0; i < 4; i++) {
            float[] p = new float[3];
            p[axis] = normal[axis] > 0 ? 1.0F : 0.0F;
            p[a] = corners[i][0];
            p[b] = corners[i][1];
            System.arraycopy(p, 0, xyz, i * 3, 3);
            uv[i * 2] = corners[i][0] == 0 ? sprite.m_118409_() : sprite.m_118410_();
            uv[i * 2 + 1] = corners[i][1] == 0 ? sprite.m_118411_() : sprite.m_118412_();
        }
        return new BakedQuad(xyz, uv, tint, side, sprite);
    }
}
