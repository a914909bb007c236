/*
 * Draws each artificial eye of a face core as three nested spheres: a dark eyeball, a scrolling
 * iris and a bright red centre. The inner two are shifted toward a target point so the eye seems
 * to look at it. Two paths feed renderEyes: the block entity callback, which aims at the local
 * player, and renderFromWorldEvent, which takes an explicit camera position and target. All
 * geometry comes from renderSphere, which emits latitude-longitude quads through vertex.
 */
package com.nortevio.carasdelentorno.client;

import com.nortevio.carasdelentorno.world.FaceCoreBlock;
import com.nortevio.carasdelentorno.world.FaceCoreBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Procedural spherical eyes drawn on face cores that request them, following the player. */
public final class ArtificialEyesRenderer implements BlockEntityRenderer<FaceCoreBlockEntity> {
    private static final ResourceLocation IRIS =
            new ResourceLocation("minecraft", "textures/block/redstone_block.png");
    private static final ResourceLocation PUPIL =
            new ResourceLocation("minecraft", "textures/block/black_concrete.png");
    private static final int LATITUDES = 12;
    private static final int LONGITUDES = 18;

    public ArtificialEyesRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void m_6922_(FaceCoreBlockEntity core, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a local player there is no target, so nothing is drawn.
        if (player == null) return;
        // Here the pose stack already sits at the block, so the block's corner is the origin that
        // eye centres are made relative to.
        renderEyes(core, partialTick, poseStack, buffers,
                Vec3.m_82528_(core.m_58899_()), player.m_20299_(partialTick));
    }

    /**
     * Callers pass the camera position as the origin, so the pose stack must be camera-relative
     * rather than block-relative.
     */
    static void renderFromWorldEvent(FaceCoreBlockEntity core, float partialTick,
                                     PoseStack poseStack, MultiBufferSource buffers,
                                     Vec3 cameraPosition, Vec3 target) {
        renderEyes(core, partialTick, poseStack, buffers, cameraPosition, target);
    }

    private static void renderEyes(FaceCoreBlockEntity core, float partialTick, PoseStack poseStack,
                                   MultiBufferSource buffers, Vec3 renderOrigin, Vec3 target) {
        if (!core.shouldRenderArtificialEyes() || core.m_58904_() == null) return;

        // Game time plus the partial tick gives a smoothly rising clock for the pulse and the
        // texture scroll.
        float time = core.m_58904_().m_46467_() + partialTick;
        // Scales the iris radius by 1 ± 0.018 on a sine with a period of about 84 ticks (2π /
        // 0.075).
        float pulse = 1f + Mth.m_14031_(time * 0.075f) * 0.018f;
        Direction facing = core.m_58900_().m_61143_(FaceCoreBlock.FACING);
        Vec3 outward = Vec3.m_82528_(facing.m_122436_());
        Vec3[] eyeCenters = core.artificialEyeCenters();

        for (int eyeIndex = 0; eyeIndex < eyeCenters.length; eyeIndex++) {
            Vec3 center = eyeCenters[eyeIndex];
            Vec3 look = target.m_82546_(center);
            // A target at the eye centre would give a zero vector that cannot be normalised, so
            // the eye then looks along +Z.
            if (look.m_82556_() < 1.0E-4d) look = new Vec3(0d, 0d, 1d);
            look = look.m_82541_();
            // The first eye sits shallower in its socket than the others.
            double socketDepth = eyeIndex == 0 ? -0.55d : -1.2d;
            // A negative depth moves the centre against the facing direction, into the block, by
            // 0.55 or 1.2 blocks.
            Vec3 visibleCenter = center.m_82549_(outward.m_82490_(socketDepth));
            Vec3 local = visibleCenter.m_82546_(renderOrigin);

            // Even-indexed eyes are slightly larger.
            float eyeRadius = (eyeIndex & 1) == 0 ? 0.48f : 0.45f;
            poseStack.m_85836_();
            poseStack.m_85837_(local.f_82479_, local.f_82480_, local.f_82481_);

            // Dark eyeball, centred on the socket at full radius.
            VertexConsumer outerEye = buffers.m_6299_(RenderType.m_234338_(PUPIL));
            renderSphere(poseStack, outerEye, eyeRadius, 2, 2, 3, 255);

            // Iris shifted toward the target by 0.45 of the radius. For a radius of 0.48 that is
            // 0.216 blocks, with a sphere radius near 0.182.
            poseStack.m_85836_();
            poseStack.m_85837_(look.f_82479_ * (eyeRadius * 0.45), look.f_82480_ * (eyeRadius * 0.45),
                    look.f_82481_ * (eyeRadius * 0.45));
            // The texture offsets grow with time and wrap at 1, so the iris pattern scrolls
            // continuously.
            VertexConsumer iris = buffers.m_6299_(RenderType.m_110436_(IRIS,
                    (time * 0.002f) % 1f, (time * 0.003f) % 1f));
            renderSphere(poseStack, iris, eyeRadius * 0.38f * pulse, 92, 2, 4, 230);
            poseStack.m_85849_();

            // The red centre sits further out, at 0.52 of the radius (about 0.25 for 0.48), with
            // 0.23 of it as radius, so it shows past the iris.
            poseStack.m_85836_();
            poseStack.m_85837_(look.f_82479_ * (eyeRadius * 0.52), look.f_82480_ * (eyeRadius * 0.52),
                    look.f_82481_ * (eyeRadius * 0.52));
            VertexConsumer coreRed = buffers.m_6299_(RenderType.m_234338_(IRIS));
            renderSphere(poseStack, coreRed, eyeRadius * 0.23f, 118, 3, 5, 255);
            poseStack.m_85849_();

            // Pops the per-eye translation; every push in the loop has a matching pop, keeping the
            // stack balanced for each eye.
            poseStack.m_85849_();
        }
    }

    /**
     * Always true so the eyes, which reach beyond the block, keep drawing when the block itself is
     * off screen.
     */
    @Override
    public boolean m_5932_(FaceCoreBlockEntity core) { return true; }

    @Override public int m_142163_() { return 256; }

    /**
     * A 12 by 18 grid gives 216 quads and 864 vertices per sphere, with each cell's four corners
     * emitted in the same order.
     */
    private static void renderSphere(PoseStack poseStack, VertexConsumer consumer, float radius,
                                     int red, int green, int blue, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        for (int latitude = 0; latitude < LATITUDES; latitude++) {
            float v0 = latitude / (float) LATITUDES;
            float v1 = (latitude + 1) / (float) LATITUDES;
            float phi0 = v0 * 3.1415927F;
            float phi1 = v1 * 3.1415927F;
            for (int longitude = 0; longitude < LONGITUDES; longitude++) {
                float u0 = longitude / (float) LONGITUDES;
                float u1 = (longitude + 1) / (float) LONGITUDES;
                float theta0 = u0 * 6.2831855F;
                float theta1 = u1 * 6.2831855F;
                vertex(consumer, pose, radius, theta0, phi0, u0, v0, red, green, blue, alpha);
                vertex(consumer, pose, radius, theta0, phi1, u0, v1, red, green, blue, alpha);
                vertex(consumer, pose, radius, theta1, phi1, u1, v1, red, green, blue, alpha);
                vertex(consumer, pose, radius, theta1, phi0, u1, v0, red, green, blue, alpha);
            }
        }
    }

    /**
     * Places a point with phi measured from the +Y pole and theta around Y; that unit direction
     * also serves as the normal. Full-bright light and no overlay make the eyes glow regardless of
     * the light at the block.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float radius,
                               float theta, float phi, float u, float v,
                               int red, int green, int blue, int alpha) {
        float sinPhi = Mth.m_14031_(phi);
        float normalX = sinPhi * Mth.m_14089_(theta);
        float normalY = Mth.m_14089_(phi);
        float normalZ = sinPhi * Mth.m_14031_(theta);
        consumer.m_252986_(pose.m_252922_(), normalX * radius, normalY * radius, normalZ * radius)
                .m_6122_(red, green, blue, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xf000f0)
                .m_252939_(pose.m_252943_(), normalX, normalY, normalZ).m_5752_();
    }
}
