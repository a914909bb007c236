/*
 * Draws the statue through HumanStatueMesh in a fixed order: begin sets texture, colour and light,
 * then each part is drawn, then end restores state. end runs only when begin succeeded. The
 * CAMOUFLAGE animation uses a fixed block pose. Every other animation samples a Pose from the
 * elapsed seconds, applies its root height and tilt, and then places the body, head and four limbs
 * at the joint constants.
 */
package com.nortevio.carasdelentorno.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Draws the human_statue mesh part by part, either in a fixed block pose or in an animated pose.
 *
 * In the animated pose the hips sit at 0.675 blocks, the shoulders at 1.35, the arms 0.3375 to
 * the side and the legs 0.1125 to the side. The local origin is at the feet. */
public final class HumanStatueModel {
	private HumanStatueModel() {}

	public static void render(PoseStack poseStack, HumanStatueAnimation animation,
			float seconds, int tintRgb, @Nullable ResourceLocation camouflageTexture, float brightness) {
		// A false return means the mesh failed to load or no shader is set, so nothing is drawn
		// and end is skipped.
		if (!HumanStatueMesh.begin(tintRgb, camouflageTexture, brightness)) return;
		poseStack.m_85836_();
		// CAMOUFLAGE ignores the time entirely. Negative seconds are clamped to zero, so the
		// play-dead fall never runs backwards and the idle and run curves start at their zero
		// phase.
		if (animation == HumanStatueAnimation.CAMOUFLAGE)
			renderBlockPose(poseStack);
		else
			renderAnimatedPose(poseStack, Pose.sample(animation, Math.max(0f, seconds)));
		poseStack.m_85849_();
		HumanStatueMesh.end();
	}

	private static void renderBlockPose(PoseStack poseStack) {
		// These offsets and head scales match the per-part shifts in HumanStatueMesh.camouflageUv,
		// so the projected camouflage UVs line up with the drawn block pose. Changing one without
		// the other misaligns the environment texture.
		drawPart(poseStack, HumanStatueMesh.Part.BODY, 0f, 0.050000012f, 0f, 1f, 1f, 1f, 0f, 0f);
		drawPart(poseStack, HumanStatueMesh.Part.HEAD, 0f, -0.009374976f, 0f, 2.2f, 2.1f, 2.3f, 0f, 0f);
		drawPart(poseStack, HumanStatueMesh.Part.LEFT_ARM, -0.3375f, 0.6f, 0f, 1f, 1f, 1f, 0f, 0f);
		drawPart(poseStack, HumanStatueMesh.Part.RIGHT_ARM, 0.3375f, 0.6625f, -0.375f, 1f, 1f, 1f, 0f, 0f);
		drawPart(poseStack, HumanStatueMesh.Part.LEFT_LEG, 0.075f, 0.675f, 0f, 1f, 1f, 1f, 0f, 0f);
		drawPart(poseStack, HumanStatueMesh.Part.RIGHT_LEG, -0.075f, 0.675f, 0f, 1f, 1f, 1f, 0f, 0f);
	}

	private static void renderAnimatedPose(PoseStack poseStack, Pose pose) {
		// The root height and both tilts come before every part, so they move the whole figure.
		// fallX and bodyX use the same axis and simply add, for example 90 plus 0 degrees once
		// play-dead has finished.
		poseStack.m_252880_(0f, pose.rootY, 0f);
		poseStack.m_252781_(Axis.f_252529_.m_252977_(pose.fallX));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(pose.bodyX));
		// Body and head go through drawPart with unit scale; only the head receives rotation, from
		// headX and headY.
		drawPart(poseStack, HumanStatueMesh.Part.BODY, 0f, HIP_Y, 0f, 1f, 1f, 1f, 0f, 0f);
		drawPart(poseStack, HumanStatueMesh.Part.HEAD, 0f, SHOULDER_Y, 0f,
				1f, 1f, 1f, pose.headX, pose.headY);
		drawLimb(poseStack, HumanStatueMesh.Part.LEFT_ARM, -ARM_X, SHOULDER_Y, pose.leftArmX, pose.leftArmZ);
		drawLimb(poseStack, HumanStatueMesh.Part.RIGHT_ARM, ARM_X, SHOULDER_Y, pose.rightArmX, pose.rightArmZ);
		drawLimb(poseStack, HumanStatueMesh.Part.LEFT_LEG, -LEG_X, HIP_Y, pose.leftLegX, pose.leftLegZ);
		drawLimb(poseStack, HumanStatueMesh.Part.RIGHT_LEG, LEG_X, HIP_Y, pose.rightLegX, pose.rightLegZ);
	}

	/**
	 * Joint pivots in blocks above the feet; left and right parts differ only by the sign of the X
	 * offset.
	 */
	private static final float HIP_Y = 0.675f;
	private static final float SHOULDER_Y = 1.35f;
	private static final float ARM_X = 0.3375f;
	private static final float LEG_X = 0.1125f;

	/** Moves to the limb's pivot and rotates around Z, then X, before drawing it. */
	private static void drawLimb(PoseStack poseStack, HumanStatueMesh.Part part,
			float pivotX, float pivotY, float degreesX, float degreesZ) {
		poseStack.m_85836_();
		poseStack.m_252880_(pivotX, pivotY, 0f);
		poseStack.m_252781_(Axis.f_252403_.m_252977_(degreesZ));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(degreesX));
		HumanStatueMesh.draw(part, poseStack);
		poseStack.m_85849_();
	}

	/** Moves to the part's pivot, rotates around Y, then X, and applies the part's own scale. */
	private static void drawPart(PoseStack poseStack, HumanStatueMesh.Part part,
			float pivotX, float pivotY, float pivotZ, float scaleX, float scaleY, float scaleZ,
			float degreesX, float degreesY) {
		poseStack.m_85836_();
		poseStack.m_252880_(pivotX, pivotY, pivotZ);
		poseStack.m_252781_(Axis.f_252436_.m_252977_(degreesY));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(degreesX));
		poseStack.m_85841_(scaleX, scaleY, scaleZ);
		HumanStatueMesh.draw(part, poseStack);
		poseStack.m_85849_();
	}

	private record Pose(float rootY, float fallX,
			float bodyX, float headX, float headY,
			float leftArmX, float rightArmX, float leftArmZ, float rightArmZ,
			float leftLegX, float rightLegX, float leftLegZ, float rightLegZ) {
		/**
		 * CAMOUFLAGE never reaches here because render takes the block pose for it, so the default
		 * branch covers idle and any other animation value.
		 */
		private static Pose sample(HumanStatueAnimation animation, float seconds) {
			return switch (animation) {
				case RUN -> running(seconds);
				case PLAY_DEAD -> playingDead(seconds);
				default -> idle(seconds);
			};
		}

		/**
		 * The head sways up to 2 degrees either way with a period of about 9 seconds (2π / 0.7).
		 * The arms rest at -2 and 2 degrees.
		 */
		private static Pose idle(float seconds) {
			return new Pose(0f, 0f,
					0f, 0f, (float) Math.sin(seconds * 0.7f) * 2f,
					0f, 0f, -2f, 2f,
					0f, 0f, 0f, 0f);
		}

		/**
		 * At 0.0785 seconds the phase is about 0.785, giving a swing of about 38.9 degrees and the
		 * full 0.035 bounce. Each arm swings opposite its same-side leg, and the bounce peaks four
		 * times per full swing cycle.
		 */
		private static Pose running(float seconds) {
			float phase = seconds * 10f;
			float swing = (float) Math.sin(phase) * 55f;
			float bounce = Math.abs((float) Math.sin(phase * 2f)) * 0.035f;
			return new Pose(bounce, 0f,
					-10f, 7f, 0f,
					swing, -swing, -5f, 5f,
					-swing, swing, -2f, 2f);
		}

		private static Pose playingDead(float seconds) {
			// Progress reaches 1 after 0.55 seconds and holds there, so the pose stays lying down.
			// At 0.275 seconds fall is 0.875, giving a fallX of 78.75 degrees and a rootY of about
			// 0.197.
			float fall = easeOutCubic(seconds / 0.55f);
			return new Pose(0.225f * fall, 90f * fall,
					0f, 7f * fall, 22f * fall,
					8f * fall, -6f * fall, -40f * fall, 40f * fall,
					5f * fall, -4f * fall, -12f * fall, 12f * fall);
		}

		/**
		 * The clamp stops inputs outside 0..1 from overshooting; the curve rises fast and flattens
		 * as it nears 1.
		 */
		private static float easeOutCubic(float value) {
			float clamped = Math.max(0f, Math.min(1f, value));
			float inverse = 1f - clamped;
			return 1f - inverse * inverse * inverse;
		}
	}
}
