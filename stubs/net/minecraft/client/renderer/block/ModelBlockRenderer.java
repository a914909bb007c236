// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Writes a model's faces to a vertex consumer; tinted faces take the colour given, the others white. */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int light, int overlay, ModelData data,
                            RenderType renderType) {
        RandomSource random = RandomSource.m_216335_(42L);
        // The game reseeds the random with 42 before each side; here one random, never reseeded,
        // serves all sides.
        for (Direction side : Direction.values()) put(pose, consumer, model, state, side, random, red, green, blue, light, overlay);
        put(pose, consumer, model, state, null, random, red, green, blue, light, overlay);
    }

    private static void put(PoseStack.Pose pose, VertexConsumer consumer, BakedModel model, BlockState state,
                            Direction side, RandomSource random, float red, float green, float blue, int light,
                            int overlay) {
        for (BakedQuad quad : model.m_213637_(state, side, random)) {
            float r = quad.m_111304_() ? red : 1.0F, g = quad.m_111304_() ? green : 1.0F, b = quad.m_111304_() ? blue : 1.0F;
            consumer.m_85987_(pose, quad, r, g, b, light, overlay);
        }
    }
}
