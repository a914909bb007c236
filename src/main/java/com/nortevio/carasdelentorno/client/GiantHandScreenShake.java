/*
 * Turns nearby giant hand animations into camera shake. Renderers call observe each frame with a
 * hand's impact centre and age; it derives a strength from the player's distance, the age and a
 * pulse, keeping the largest value seen in the current game tick. On each camera-angle event,
 * cameraAngles adds wave-shaped yaw, pitch and roll offsets scaled by that strength while the same
 * level is loaded and the last observation is at most two ticks old. A level change or a stale
 * observation clears the state.
 */
package com.nortevio.carasdelentorno.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class GiantHandScreenShake {
    private static long observedGameTime = Long.MIN_VALUE;
    private static float strength;
    private static ClientLevel observedLevel;

    private GiantHandScreenShake() {
    }

    public static void observe(BlockPos center, float animationAge) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || animationAge < 0.0F || animationAge >= 190.0F) {
            return;
        }
        if (observedLevel != minecraft.f_91073_) {
            reset();
            observedLevel = minecraft.f_91073_;
        }

        double distance = minecraft.f_91074_.m_20182_().m_82554_(Vec3.m_82512_(center));
        // At 75 blocks the factor is 0.5, squared to 0.25; at 150 blocks or more it is 0.
        float distanceFactor = 1.0F - Mth.m_14036_((float) (distance / 150.0), 0.0F, 1.0F);
        distanceFactor *= distanceFactor;
        float windup = Mth.m_14036_(animationAge / 170.0F, 0.0F, 1.0F);
        windup = windup * windup * (3.0F - 2.0F * windup);
        float pulse = 0.72F + 0.28F * Math.abs(Mth.m_14031_(animationAge * 0.37F));
        // At age 170 the middle term reaches 2.37, so at 75 blocks the candidate is about 0.59
        // times the pulse; at age 0 the middle term is 0.22.
        float candidate = distanceFactor * (0.22F + windup * 2.15F) * pulse;

        // Keep the strongest hand seen during the current tick
        long gameTime = minecraft.f_91073_.m_46467_();
        // A new tick starts from zero, so a hand that stops being observed does not leave its old
        // maximum behind.
        if (observedGameTime != gameTime) {
            strength = 0.0F;
        }
        observedGameTime = gameTime;
        strength = Math.max(strength, candidate);
    }

    @SubscribeEvent
    public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91073_ != observedLevel) {
            reset();
            return;
        }
        long elapsed = minecraft.f_91073_.m_46467_() - observedGameTime;
        // A stale (over two ticks) or backwards elapsed time clears the state; a weak strength
        // just skips the shake.
        if (strength <= 0.001F || elapsed < 0L || elapsed > 2L) {
            if (elapsed < 0L || elapsed > 2L) {
                reset();
            }
            return;
        }

        double time = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        float shake = strength;
        event.setYaw(event.getYaw() + Mth.m_14031_((float) time * 2.31F) * shake * 0.72F);
        event.setPitch(event.getPitch() + Mth.m_14089_((float) time * 2.77F + 0.8F) * shake);
        event.setRoll(event.getRoll() + Mth.m_14031_((float) time * 3.19F + 1.7F) * shake * 0.58F);
    }

    private static void reset() {
        observedGameTime = Long.MIN_VALUE;
        observedLevel = null;
        strength = 0.0F;
    }
}
