/*
 * Renders the entity as the game's grass block model, tinted for the biome, with the eye mesh
 * drawn on top. Entity yaw and the root animation are applied to one shared pose. The block is
 * drawn only while rolling or partly risen; the eyes are always attempted, and renderEyes handles
 * the buried case. The shadow radius follows the rise, and the texture location reports the eye
 * texture.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.GrassBlockEyesEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Reuses Minecraft's block-model textures for the grass block, then renders
 * its real GLB vertices for the eyes under the root-bone animation.
 */
public final class GrassBlockEyesRenderer extends EntityRenderer<GrassBlockEyesEntity> {
	public GrassBlockEyesRenderer(EntityRendererProvider.Context context) {
		super(context);
		// Starting shadow radius; each render call sets it again.
		this.f_114477_ = 0.5F;
	}

	@Override
	public void m_7392_(GrassBlockEyesEntity entity, float yaw, float partialTick,
			PoseStack stack, MultiBufferSource buffers, int packedLight) {
		// While resting, the shadow shrinks with how far the block has risen.
		this.f_114477_ = entity.isRolling() ? 0.5F : 0.5F * entity.bodyRise(partialTick);
		stack.m_85836_();
		stack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
		// The root animation goes on the outer pose, so the block and the eyes move together.
		GrassBlockEyesModel.applyRootAnimation(stack, entity, partialTick);

		BlockState grass = Blocks.f_50440_.m_49966_();
		// When resting at rise 0 the body is fully sunk, so the block is skipped and only the eyes
		// are drawn.
		if (entity.isRolling() || entity.bodyRise(partialTick) > 0.0F) {
			stack.m_85836_();
			// The block model spans 0 to 1, so shifting by -0.5 centres it on the entity's x and
			// z.
			stack.m_85837_(-0.5D, 0.0D, -0.5D);
			Minecraft minecraft = Minecraft.m_91087_();
			BakedModel model = minecraft.m_91289_().m_110910_(grass);
			// The tint is packed RGB; for example, 0x79C05A gives red 121/255, about 0.47, green
			// 192/255, about 0.75, and blue 90/255, about 0.35.
			int tint = minecraft.m_91298_().m_92577_(grass, entity.m_9236_(), entity.m_20183_(), 0);
			float red = ((tint >> 16) & 255) / 255.0F;
			float green = ((tint >> 8) & 255) / 255.0F;
			float blue = (tint & 255) / 255.0F;
			ModelData modelData = ModelData.EMPTY;
			// The random source is seeded from the block state's seed at the entity position, so
			// the chosen render types stay stable at one position.
			for (RenderType chunkType : model.getRenderTypes(grass,
				RandomSource.m_216335_(grass.m_60726_(entity.m_20183_())), modelData)) {
				minecraft.m_91289_().m_110937_().renderModel(stack.m_85850_(),
					buffers.m_6299_(RenderTypeHelper.getEntityRenderType(chunkType, false)),
					grass, model, red, green, blue, packedLight,
					OverlayTexture.f_118083_, modelData, chunkType);
			}
			stack.m_85849_();
		}
		GrassBlockEyesModel.renderEyes(stack, entity, partialTick);
		stack.m_85849_();
		// The base class call runs after the pose is restored, so anything it draws is not moved
		// by the yaw or the root animation.
		super.m_7392_(entity, yaw, partialTick, stack, buffers, packedLight);
	}

	@Override
	public ResourceLocation m_5478_(GrassBlockEyesEntity entity) {
		return GrassBlockEyesMesh.TEXTURE;
	}
}
