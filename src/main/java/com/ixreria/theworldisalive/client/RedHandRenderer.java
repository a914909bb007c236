/*
 * Each frame loads the hand mesh and derives periodic sway, swell and outline brightness from the
 * entity's animation age. It then sinks, turns and scales a pushed pose and passes it to
 * SkinnedMesh.renderOutlinedParts with the fixed fist gesture and bone-to-part table.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.RedHandEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the red hand as an outlined skinned mesh in its fist gesture. It sways,
 * swells slightly and pulses its outline with age, and sinks by
 * {@link RedHandEntity#sinkOffset}.
 */
public final class RedHandRenderer extends EntityRenderer<RedHandEntity> {
    /**
     * The same white texture is passed to the outline draw and returned by m_5478_.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");
    private static final String GESTURE_ACTION = "fist";
    private static final float GESTURE_FRAME_SECONDS = 1.0F;
    /**
     * Maps 16 bones to parts: bone 0 to part 0, and each following run of three bones to parts 1
     * through 5.
     */
    private static final int[] BONE_PARTS = {
            0,
            1, 1, 1,
            2, 2, 2,
            3, 3, 3,
            4, 4, 4,
            5, 5, 5
    };
    private static final float FINGER_OUTLINE_WIDTH = 24.0F;
    private static final ResourceLocation MESH = new ResourceLocation(
            "theworldisalive",
            "mesh/lookout_hand_pointing.glb");

    /**
     * Base uniform scale before swell. With a swell of 1±0.012, the scale ranges from about
     * 0.04456 to 0.04564.
     */
    public static final float MODEL_SCALE = 0.0451F;

    public RedHandRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(
            RedHandEntity hand,
            float yaw,
            float partial,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        SkinnedMesh mesh = SkinnedMesh.load(MESH);
        // With no mesh available, this frame draws nothing.
        if (mesh == null) return;

        float age = hand.animationAge(partial);

        // Slow sway in yaw and pitch, plus a slight swell.
        float breathYaw = Mth.m_14031_(age * 0.055F) * 1.1F;
        // The yaw sway is ±1.1 degrees and the pitch sway ±0.8 degrees. The different frequencies
        // keep the two motions out of step.
        float breathPitch = Mth.m_14031_(age * 0.043F) * 0.8F;
        float swell = 1.0F + Mth.m_14031_(age * 0.11F) * 0.012F;

        // Outline brightness pulse.
        float brightness = 0.85F + Mth.m_14031_(age * 0.13F) * 0.15F;

        pose.m_85836_();
        // The sink is applied before any rotation, so the hand drops straight down whatever its
        // facing.
        pose.m_252880_(0.0F, RedHandEntity.sinkOffset(age), 0.0F);
        // At entity yaw 0 the mesh is turned 90 degrees. Negating the yaw follows the entity's
        // facing.
        pose.m_252781_(Axis.f_252436_.m_252977_(-hand.m_146908_() + 90.0F + breathYaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(breathPitch));
        // Scaling comes last, so the sink offset above is in world units rather than model units.
        pose.m_85841_(MODEL_SCALE * swell, MODEL_SCALE * swell, MODEL_SCALE * swell);
        mesh.renderOutlinedParts(
                pose,
                TEXTURE,
                GESTURE_ACTION,
                GESTURE_FRAME_SECONDS,
                BONE_PARTS,
                4,
                FINGER_OUTLINE_WIDTH,
                brightness);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(RedHandEntity entity) {
        return TEXTURE;
    }
}
