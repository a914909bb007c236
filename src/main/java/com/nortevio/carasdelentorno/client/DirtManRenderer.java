/*
 * Renders a statue entity as a skinned glTF mesh that takes its look from the camouflage block.
 * The first available action is picked in a fixed order, the pose bounds are scaled to a height of
 * 2.7, and the mesh is sunk into the ground while it emerges and turned by interpolated body yaw.
 * It is tinted with the block colour dimmed by light, and its texture path is built from a lookup
 * chain on the camouflage state.
 */
package com.nortevio.carasdelentorno.client;

import com.ixreria.theworldisalive.client.SkinnedMesh;
import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/** Dirt Man: skinned mesh tinted and textured like its camouflage block. */
public final class DirtManRenderer extends EntityRenderer<CamouflagedStatueEntity> {
    private static final ResourceLocation MESH =
            new ResourceLocation("theworldisalive", "mesh/dirt_man.glb");
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("theworldisalive", "textures/entity/dirt_man.png");
    private static final float TARGET_HEIGHT = 2.7f;
    private static final float BURIED = 2.9f;

    public DirtManRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(
            CamouflagedStatueEntity entity,
            float yaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffer,
            int light
    ) {
        // The mesh is looked up every frame. On null nothing is drawn, since this renderer never
        // calls the inherited render.
        SkinnedMesh mesh = SkinnedMesh.load(MESH);
        if (mesh == null) return;

        // Only weeping angels use their emerge progress; every other statue is drawn fully
        // emerged.
        float emerge = entity.isWeepingAngel() ? entity.emergeProgress() : 1.0f;
        String action = mesh.hasAction("player_grab") ? "player_grab"
                : mesh.hasAction("mutant-walk") ? "mutant-walk"
                : "Mutant_idle";
        float[] bb = mesh.poseBounds(action);
        // For example, with bb[1] = 1.8 and bb[2] = 0.6, scaleY = 1.5 and 1.1 / 0.6 ≈ 1.83. The
        // horizontal scale is then 1.83, and it never falls below scaleY.
        float scaleY = TARGET_HEIGHT / bb[1];
        float scaleXZ = Math.max(scaleY, 1.1f / bb[2]);

        pose.m_85836_();
        // The bb[0] term lifts the scaled bounds onto the origin. At emerge 0 the mesh sinks 2.9
        // blocks, more than its 2.7 height; at emerge 0.5 it sinks 1.45.
        pose.m_85837_(0, -BURIED * (1f - emerge) - bb[0] * scaleY, 0);
        // The yaw is interpolated between f_20884_ and f_20883_ by partialTick.
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - Mth.m_14189_(
                partialTick, entity.f_20884_, entity.f_20883_)));
        pose.m_85841_(scaleXZ, scaleY, scaleXZ);
        float seconds = entity.grabPoseSeconds(partialTick);

        BlockState camouflage = entity.getCamouflageBlockState();
        // The block colour uses tint index 0 at the block below the entity; a result of -1 becomes
        // white.
        int tint = Minecraft.m_91087_().m_91298_()
                .m_92577_(camouflage, entity.m_9236_(), entity.m_20183_().m_7495_(), 0);
        if (tint == -1) tint = 0xFFFFFF;
        // The brighter of the two light components maps onto 0.35 to 1.0. Light 15 gives 1.0,
        // light 0 gives 0.35 and light 7 gives about 0.65.
        float ambience = 0.35f + 0.65f * Math.max(
                LightTexture.m_109883_(light),
                LightTexture.m_109894_(light)) / 15f;
        // Each 8-bit colour channel of the tint is scaled to the 0 to 1 range and multiplied by
        // the ambience.
        mesh.render(pose, m_5478_(entity), action, seconds, true,
                ((tint >> 16) & 0xFF) / 255f * ambience,
                ((tint >> 8) & 0xFF) / 255f * ambience,
                (tint & 0xFF) / 255f * ambience);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(CamouflagedStatueEntity entity) {
        ResourceLocation source = Minecraft.m_91087_().m_91289_().m_110907_()
                .m_110893_(entity.getCamouflageBlockState()).m_6160_().m_245424_().m_246162_();
        // The source location's path is wrapped as textures/<path>.png under the same namespace.
        return new ResourceLocation(source.m_135827_(), "textures/" + source.m_135815_() + ".png");
    }
}
