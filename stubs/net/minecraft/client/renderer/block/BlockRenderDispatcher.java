// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Draws block models: a single block into an entity buffer, or one in place in a level. */
public class BlockRenderDispatcher {
    private final BlockModelShaper shaper = new BlockModelShaper();
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockModelShaper m_110907_() { return shaper; }

    public ModelBlockRenderer m_110937_() { return modelRenderer; }

    public BakedModel m_110910_(BlockState state) { return shaper.m_110893_(state); }

    public void m_110912_(BlockState state, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        if (state.m_60795_()) return;
        BakedModel model = m_110910_(state);
        int tint = Minecraft.m_91087_().m_91298_().m_92577_(state, null, null, 0);
        float r = tint == -1 ? 1.0F : (tint >> 16 & 255) / 255.0F;
        float g = tint == -1 ? 1.0F : (tint >> 8 & 255) / 255.0F;
        float b = tint == -1 ? 1.0F : (tint & 255) / 255.0F;
        for (RenderType type : model.getRenderTypes(state, RandomSource.m_216335_(42L), ModelData.EMPTY)) {
            modelRenderer.renderModel(poses.m_85850_(), buffers.m_6299_(RenderTypeHelper.getEntityRenderType(type, false)),
                state, model, r, g, b, light, overlay, ModelData.EMPTY, type);
        }
    }

    public void m_234355_(BlockState state, BlockPos pos, BlockGetter level, PoseStack poses, VertexConsumer consumer,
                          boolean checkSides, RandomSource random) {
        BakedModel model = m_110910_(state);
        int tint = Minecraft.m_91087_().m_91298_().m_92577_(state, level, pos, 0);
        float r = tint == -1 ? 1.0F : (tint >> 16 & 255) / 255.0F;
        float g = tint == -1 ? 1.0F : (tint >> 8 & 255) / 255.0F;
        float b = tint == -1 ? 1.0F : (tint & 255) / 255.0F;
        // Every face is written at full light, 0xF000F0 (block 15 << 4 plus sky 15 << 20), with a
        // fixed overlay, and checkSides and random go unused. The game lights each face from the
        // level and skips hidden faces when checkSides is set.
        modelRenderer.renderModel(poses.m_85850_(), consumer, state, model, r, g, b, 0xF000F0,
            net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, ModelData.EMPTY, ItemBlockRenderTypes.m_109282_(state));
    }
}
