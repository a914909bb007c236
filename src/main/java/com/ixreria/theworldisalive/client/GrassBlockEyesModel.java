/*
 * Computes the per-frame transforms for the grass block entity and its two eyes.
 * applyRootAnimation moves the whole model: a one-second rolling cycle while rolling, otherwise a
 * vertical offset from the body rise. renderEyes sets brightness from world light and opens a mesh
 * pass. It lifts the eyes while the body is sunk, then picks the eye angles. It tracks the nearest
 * player while rolling, otherwise wobbles for the first 1.8 seconds, then loops a 4-second
 * look-around. It draws both eyes and closes the pass.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.entity.GrassBlockEyesEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/** Root-bone animation and client-side gaze logic for the real-vertex eye model. */
final class GrassBlockEyesModel {
	private static final float ROOT_X = 0.0F;
	/**
	 * Pivot for the rolling rotation; applyWalk moves to it, rotates, then moves back, so the
	 * block turns about this point and not the origin.
	 */
	private static final float ROOT_Y = 0.38666686F;
	private static final float ROOT_Z = 0.32666686F;

	private static final Eye LEFT = new Eye(-0.22F, 0.58F, 0.51875F, -0.5F / 16.0F, 0.75F / 16.0F, 0.0F);
	private static final Eye RIGHT = new Eye(0.22F, 0.58F, 0.51875F, 1.0F / 16.0F, 0.0F, 0.0F);
	/**
	 * At bodyRise 0 the eyes are moved up 1.42 and back 0.30, scaled linearly by how far the body
	 * has retreated.
	 */
	private static final float BURIED_EYE_LIFT = 1.42F;
	private static final float BURIED_EYE_DEPTH = 0.30F;

	private GrassBlockEyesModel() {
	}

	static void applyRootAnimation(PoseStack stack, GrassBlockEyesEntity entity, float partialTick) {
		if (entity.isRolling()) {
			applyWalk(stack, entity.animationSeconds(partialTick));
		} else {
			// A rise of 0 puts the body one block down, 0.5 leaves it in place, and 1 puts it one
			// block up.
			stack.m_252880_(0.0F,
				Mth.m_14179_(entity.bodyRise(partialTick), -1.0F, 1.0F),
				0.0F);
		}
	}

	static void renderEyes(PoseStack stack, GrassBlockEyesEntity entity, float partialTick) {
		int worldLight = entity.m_9236_().m_46803_(entity.m_20183_());
		// Light levels 0 to 15 map to 0.68 to 1.0; for example, level 0 gives 0.68 and level 15
		// gives 1.0.
		float illumination = 0.68F + worldLight / 15.0F * 0.32F;
		// When begin fails, nothing has been pushed, so returning here needs no matching pop or
		// end.
		if (!GrassBlockEyesMesh.begin(illumination)) return;
		stack.m_85836_();
		float retreat = 1.0F - entity.bodyRise(partialTick);
		if (retreat > 0.0F) {
			stack.m_252880_(0.0F, retreat * BURIED_EYE_LIFT, -retreat * BURIED_EYE_DEPTH);
		}
		float emergence = entity.eyeEmergence(partialTick);
		if (emergence > 0.001F) {
			float seconds = entity.animationSeconds(partialTick);
			EyeAngles left;
			EyeAngles right;
			if (entity.isRolling()) {
				// Tracking and look-around give both eyes the same angles; only the idle wobble
				// differs between them.
				left = right = tracking(entity, partialTick);
			} else if (seconds < 1.8F) {
				left = idle(seconds, true);
				right = idle(seconds, false);
			} else {
				left = right = lookAround(seconds - 1.8F);
			}
			drawEye(stack, GrassBlockEyesMesh.Part.LEFT_EYE, LEFT, left, emergence);
			drawEye(stack, GrassBlockEyesMesh.Part.RIGHT_EYE, RIGHT, right, emergence);
		}
		stack.m_85849_();
		GrassBlockEyesMesh.end();
	}

	private static void applyWalk(PoseStack stack, float seconds) {
		// Keeps the fractional part, so the cycle repeats every second; for example, 2.6 seconds
		// becomes 0.6.
		float t = seconds - (float) Math.floor(seconds);
		float rotation;
		float y;
		float z;
		// Four segments each add -90 degrees up to a full turn, with y and z in 1/64 units. For
		// example, t 0.6 is in the third segment with p about 0.233, giving a rotation of about
		// -201, y about 3.93 and z about -8.37.
		if (t < 0.29167F) {
			float p = t / 0.29167F;
			rotation = -90.0F * p;
			y = -4.0F * p;
			z = -7.0F * p;
		} else if (t < 0.54167F) {
			float p = (t - 0.29167F) / 0.25F;
			rotation = Mth.m_14179_(p, -90.0F, -180.0F);
			y = Mth.m_14179_(p, -4.0F, 3.0F);
			z = Mth.m_14179_(p, -7.0F, -10.0F);
		} else if (t < 0.79167F) {
			float p = (t - 0.54167F) / 0.25F;
			rotation = Mth.m_14179_(p, -180.0F, -270.0F);
			y = Mth.m_14179_(p, 3.0F, 7.0F);
			z = Mth.m_14179_(p, -10.0F, -3.0F);
		} else {
			float p = (t - 0.79167F) / 0.20833F;
			rotation = Mth.m_14179_(p, -270.0F, -360.0F);
			y = Mth.m_14179_(p, 7.0F, 0.0F);
			z = Mth.m_14179_(p, -3.0F, 0.0F);
		}
		stack.m_252880_(0.0F, ROOT_Y, ROOT_Z);
		stack.m_252880_(0.0F, y / 64.0F, z / 64.0F);
		stack.m_252781_(Axis.f_252529_.m_252977_(rotation));
		stack.m_252880_(-0.0F, -ROOT_Y, -ROOT_Z);
	}

	private static EyeAngles lookAround(float seconds) {
		// Keyframes fall every second and end at zero, the same as the start, so the 4-second loop
		// joins without a jump.
		float t = seconds % 4.0F;
		float[] times = { 0.0F, 1.0F, 2.0F, 3.0F, 4.0F };
		float[] pitch = { 0.0F, 12.0F, -8.0F, -15.0F, 0.0F };
		float[] yaw = { 0.0F, 28.0F, -24.0F, 12.0F, 0.0F };
		return sample(t, times, pitch, yaw);
	}

	private static EyeAngles idle(float seconds, boolean left) {
		// Maps a 3-second period to radians for the cosine. Pitch swings by 2 degrees and yaw by
		// 5, with yaw mirrored between the eyes.
		float t = seconds % 3.0F / 3.0F * 6.2831855F;
		float wave = Mth.m_14089_(t);
		return new EyeAngles(2.0F * wave, (left ? 5.0F : -5.0F) * wave);
	}

	private static EyeAngles tracking(GrassBlockEyesEntity entity, float partialTick) {
		// Looks for the nearest player within 32 blocks; with none, the eyes look straight ahead.
		Player player = entity.m_9236_().m_45930_(entity, 32.0D);
		if (player == null) return new EyeAngles(0.0F, 0.0F);
		double x = player.m_20185_() - entity.m_20185_();
		double z = player.m_20189_() - entity.m_20189_();
		double horizontal = Math.sqrt(x * x + z * z);
		// Yaw is made relative to the interpolated body yaw and wrapped to -180..180 before it is
		// clamped; it is negated, as the eyes turn about Y against the game's yaw.
		float worldYaw = (float) Math.toDegrees(Math.atan2(-x, z));
		float localYaw = -Mth.m_14177_(worldYaw
			- Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()));
		// Pitch comes from the height difference between the player's m_20188_ value and a point
		// 0.62 above the entity, over the horizontal distance. It is negated, so a higher player
		// gives a negative pitch.
		float pitch = (float) -Math.toDegrees(Math.atan2(
			player.m_20188_() - (entity.m_20186_() + 0.62D), horizontal));
		return new EyeAngles(
			Mth.m_14036_(pitch, -18.0F, 18.0F),
			Mth.m_14036_(localYaw, -32.0F, 32.0F));
	}

	private static EyeAngles sample(float time, float[] times, float[] pitch, float[] yaw) {
		for (int i = 1; i < times.length; i++) {
			if (time <= times[i]) {
				float p = (time - times[i - 1]) / (times[i] - times[i - 1]);
				// Smoothstep easing between keys. For example, time 1.25 gives p 0.25, eased to
				// 0.15625, so pitch is 12 minus 20 times 0.15625, which is 8.875.
				p = p * p * (3.0F - 2.0F * p);
				return new EyeAngles(
					Mth.m_14179_(p, pitch[i - 1], pitch[i]),
					Mth.m_14179_(p, yaw[i - 1], yaw[i]));
			}
		}
		return new EyeAngles(0.0F, 0.0F);
	}

	private static void drawEye(PoseStack stack, GrassBlockEyesMesh.Part part, Eye eye,
			EyeAngles angles, float emergence) {
		float clamped = Mth.m_14036_(emergence, 0.0F, 1.0F);
		// Scale grows from 0.05 at no emergence to 1 at full; for example, 0.5 gives 0.525.
		float scale = 0.05F + clamped * 0.95F;
		stack.m_85836_();
		// The order matters: move to the pivot, apply yaw then pitch about it, then scale and
		// offset. The offset is scaled as well, so a growing eye shrinks toward its pivot.
		stack.m_252880_(eye.pivotX, eye.pivotY, eye.pivotZ);
		stack.m_252781_(Axis.f_252436_.m_252977_(angles.yaw));
		stack.m_252781_(Axis.f_252529_.m_252977_(angles.pitch));
		// Pull the eye slightly back while it is still growing.
		stack.m_252880_(0.0F, 0.0F, (clamped - 1.0F) * 0.005F);
		stack.m_85841_(scale, scale, scale);
		stack.m_252880_(eye.offsetX, eye.offsetY, eye.offsetZ);
		GrassBlockEyesMesh.draw(part, stack);
		stack.m_85849_();
	}

	private record Eye(float pivotX, float pivotY, float pivotZ, float offsetX,
			float offsetY, float offsetZ) {
	}

	private record EyeAngles(float pitch, float yaw) {
	}
}
