/*
 * Draws a huge hand model that rises from the ground, winds up, strikes toward an impact centre
 * and sinks back, or, in lift mode, a palm-up hand at the height from
 * GiantHandBlockEntity.palmHeight. Each frame the render entry point reads the block entity's
 * animation age and direction and picks a phase that yields rise, advance and tilt. It then passes
 * the same age to GiantHandScreenShake, draws a ground shadow under the target, and places and
 * draws the shared GiantHandMesh. When a level is present, light is sampled from the world above
 * the target instead of using the light value passed in.
 */
package com.nortevio.carasdelentorno.client;

import com.nortevio.carasdelentorno.world.GiantHandBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class GiantHandBlockEntityRenderer implements BlockEntityRenderer<GiantHandBlockEntity> {
    private static final float MODEL_SCALE = 0.36F;

    /**
     * Rise at the start of emergence and at the end of recession; at this value the shadow's (rise
     * + 14) / 14 ratio is about -2.2, so no shadow is drawn.
     */
    private static final float UNDERGROUND_HEIGHT = -45.0F;
    private static final float PALM_UP_TILT = -90.0F;

    private static final ResourceLocation SHADOW_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/shadow.png");

    public GiantHandBlockEntityRenderer(BlockEntityRendererProvider.Context unused) {
    }

    @Override
    public void m_6922_(GiantHandBlockEntity hand, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        float age = hand.animationAge(partialTick);
        Direction direction = hand.attackDirection();

        // Lift mode skips the phase logic, the ground shadow and the screen shake entirely.
        if (hand.isLiftMode()) {

            renderLift(hand, age, pose, buffers, light);
            return;
        }

        BlockPos target = hand.impactCenter();

        float rise;
        float advance;
        float tilt;
        // Phases by age: emerge below 170, wind-up 170 to 190, strike 190 to 216, hold 216 to 234,
        // recede from 234 on. Each phase's end arguments equal the next phase's start arguments
        // (rise 0/3/8, advance -11/-22/0, tilt 0/45/90), so the hand does not jump between phases.
        if (age < 190.0F) {

            if (age < 170.0F) {
                // Smoothstep rise out of the ground
                float emerge = age / 170.0F;
                // Smoothstep, e.g. age 85 gives 0.5, which stays 0.5, while age 42.5 gives 0.25,
                // which becomes 0.15625, so motion is slow at both ends.
                emerge = emerge * emerge * (3.0F - 2.0F * emerge);
                rise = Mth.m_14179_(emerge, UNDERGROUND_HEIGHT, 0.0F);
                advance = -11.0F;
                tilt = 0.0F;
            } else {
                // Wind-up: pull back and start tilting
                float charge = (age - 170.0F) / 20.0F;
                rise = Mth.m_14179_(charge, 0.0F, 3.0F);
                advance = Mth.m_14179_(charge, -11.0F, -22.0F);
                tilt = Mth.m_14179_(charge, 0.0F, 45.0F);
            }
        } else if (age < 216.0F) {

            float strike = (age - 190.0F) / 26.0F;
            strike = strike * strike * (3.0F - 2.0F * strike);
            rise = Mth.m_14179_(strike, 3.0F, 8.0F);
            advance = Mth.m_14179_(strike, -22.0F, 0.0F);
            tilt = Mth.m_14179_(strike, 45.0F, 90.0F);
        } else if (age < 234.0F) {

            rise = 8.0F + Mth.m_14031_(age * 1.8F) * 0.08F;
            advance = 0.0F;
            tilt = 90.0F;
        } else {

            // Recession starts at 234 (216 plus the 18-unit hold) and spans 34 units, e.g. age 251
            // gives 0.5; the factor passes through m_14036_ with bounds 0 and 1 before the
            // smoothstep.
            float recede = (age - 216.0F - 18.0F) / 34.0F;
            recede = Mth.m_14036_(recede, 0.0F, 1.0F);
            recede = recede * recede * (3.0F - 2.0F * recede);
            rise = Mth.m_14179_(recede, 8.0F, UNDERGROUND_HEIGHT);
            advance = Mth.m_14179_(recede, 0.0F, -6.0F);
            tilt = Mth.m_14179_(recede, 90.0F, 20.0F);
        }

        // A negative advance places the hand back from the target along the attack direction, e.g.
        // -22 at the end of wind-up.
        double dirX = direction.m_122429_() * advance;
        double dirZ = direction.m_122431_() * advance;

        // The pose starts at the block entity, so these differences move the hand and its shadow
        // to the impact centre, which may be a different block.
        double groundOffsetX = target.m_123341_() - hand.m_58899_().m_123341_();
        double groundOffsetY = target.m_123342_() - hand.m_58899_().m_123342_();
        double groundOffsetZ = target.m_123343_() - hand.m_58899_().m_123343_();

        // Only the emergence phase adds this tremble to the first rotation angle.
        float tremble = age < 170.0F
                ? Mth.m_14031_(age * 0.11F) * 2.2F : 0.0F;

        int renderLight = light;
        if (hand.m_58904_() != null) {

            // Light is sampled at target.m_6630_(6) and replaces the incoming light for both the
            // shadow and the mesh brightness.
            renderLight = LevelRenderer.m_109541_(hand.m_58904_(), target.m_6630_(6));
        }
        int blockLight = LightTexture.m_109883_(renderLight);
        int skyLight = LightTexture.m_109894_(renderLight);
        // With a maximum light of 15 the ratio is 17.5 / 17.5 = 1; with 0 it is about 0.143, below
        // the 0.18 lower bound passed in.
        float environmentalBrightness = Mth.m_14036_((Math.max(blockLight, skyLight) + 2.5F) / 17.5F, 0.18F, 1.0F);
        // Called every frame outside lift mode; GiantHandScreenShake ignores ages of 190 and
        // above, so the strike and recession produce no shake.
        GiantHandScreenShake.observe(target, age);
        renderGroundShadow(pose, buffers, groundOffsetX, groundOffsetY, groundOffsetZ, rise, renderLight);

        pose.m_85836_();
        pose.m_85837_(0.5D + groundOffsetX + dirX, groundOffsetY + rise, 0.5D + groundOffsetZ + dirZ);
        pose.m_252781_(Axis.f_252436_.m_252977_(-direction.m_122435_() + tremble));

        pose.m_252781_(Axis.f_252529_.m_252977_(tilt));
        pose.m_85841_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        GiantHandMesh.render(pose, environmentalBrightness);
        pose.m_85849_();
    }

    private void renderLift(GiantHandBlockEntity hand, float age, PoseStack pose, MultiBufferSource buffers, int light) {
        float rise = GiantHandBlockEntity.palmHeight(age);
        int liftLight = light;
        if (hand.m_58904_() != null) {
            liftLight = LevelRenderer.m_109541_(hand.m_58904_(), hand.m_58899_().m_6630_(4));
        }
        float liftBrightness = Mth.m_14036_((Math.max(
                LightTexture.m_109883_(liftLight),
                LightTexture.m_109894_(liftLight)
        ) + 2.5F) / 17.5F, 0.18F, 1.0F);
        pose.m_85836_();
        pose.m_85837_(0.5D, rise, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(-hand.attackDirection().m_122435_()));
        pose.m_252781_(Axis.f_252529_.m_252977_(PALM_UP_TILT));
        pose.m_85841_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);

        // Shift the mesh so the palm sits over the block
        pose.m_252880_(-1.6F, -62.4F, 13.1F);
        GiantHandMesh.render(pose, liftBrightness);
        pose.m_85849_();
    }

    private static void renderGroundShadow(PoseStack pose, MultiBufferSource buffers, double groundOffsetX,
                                           double groundOffsetY, double groundOffsetZ, float rise, int light) {
        // The ratio is 0 at rise -14 and 1 at rise 0; e.g. rise -7 gives 0.5, so alpha is 67 and
        // the radius argument sits midway between 5 and 15.5.
        float emerged = Mth.m_14036_((rise + 14.0F) / 14.0F, 0.0F, 1.0F);
        if (emerged <= 0.0F) {
            return;
        }
        float radius = Mth.m_14179_(emerged, 5.0F, 15.5F);
        int alpha = (int) (135.0F * emerged);
        pose.m_85836_();
        // The 0.025 lift keeps the quad just above the target's surface instead of on the same
        // plane.
        pose.m_85837_(0.5D + groundOffsetX, groundOffsetY + 0.025D, 0.5D + groundOffsetZ);
        PoseStack.Pose last = pose.m_85850_();
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110473_(SHADOW_TEXTURE));
        // The corners go around the square with UVs 0 and 1 at matching corners, so the whole
        // shadow texture spans the quad.
        shadowVertex(buffer, last, -radius, -radius, 0.0F, 0.0F, alpha, light);
        shadowVertex(buffer, last, -radius,  radius, 0.0F, 1.0F, alpha, light);
        shadowVertex(buffer, last,  radius,  radius, 1.0F, 1.0F, alpha, light);
        shadowVertex(buffer, last,  radius, -radius, 1.0F, 0.0F, alpha, light);
        pose.m_85849_();
    }

    private static void shadowVertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float z, float u, float v,
                                     int alpha, int light) {
        // Colour is white so only alpha varies, and the normal points straight up.
        buffer.m_252986_(pose.m_252922_(), x, 0.0F, z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public boolean m_5932_(GiantHandBlockEntity hand) {
        return true;
    }

    public int m_142163_() {
        return 256;
    }
}
