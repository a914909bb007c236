// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Builds the registered block-entity renderers and calls the one of each block entity's type in range. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Stand-in: a provider registered for a type (the renderers are built on the next reload). */
    public void register(BlockEntityType<?> type, BlockEntityRendererProvider<?> provider) { providers.put(type, provider); }

    /** Stand-in: builds every registered renderer afresh, as a resource reload does. */
    public void rebuild() {
        renderers.clear();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this);
        providers.forEach((type, provider) -> renderers.put(type, provider.m_173570_(context)));
    }

    /** Stand-in: draws the block entity if its renderer exists and it is within the renderer's range. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> boolean render(T blockEntity, Camera camera, float partialTick, PoseStack poses,
                                                  MultiBufferSource buffers, int light) {
        BlockEntityRenderer<T> renderer = (BlockEntityRenderer<T>) renderers.get(blockEntity.m_58903_());
        if (renderer == null) return false;
        var pos = blockEntity.m_58899_();
        var cam = camera.m_90583_();
        double dx = pos.m_123341_() - cam.f_82479_, dy = pos.m_123342_() - cam.f_82480_, dz = pos.m_123343_() - cam.f_82481_;
        int range = renderer.m_142163_();
        // Range is measured from the block's corner here; the game measures it from the block's
        // centre.
        if (!renderer.m_5932_(blockEntity) && dx * dx + dy * dy + dz * dz > (double) range * range) return false;
        poses.m_85836_();
        poses.m_85837_(dx, dy, dz);
        renderer.m_6922_(blockEntity, partialTick, poses, buffers, light, OverlayTexture.f_118083_);
        poses.m_85849_();
        return true;
    }
}
