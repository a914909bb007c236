/*
 * Gives tick-based easing curves with no state of their own. The limb appears over 120 ticks,
 * approaches from 152 to impact at 164, holds until 330, retreats until 470, and falls from 620
 * while fading out by 760. The organ drops over 62 ticks, then wobbles with a decaying bounce, and
 * poseOrgan rewrites its vertices in place from those curves. After 140 ticks a separate cycle of
 * 110 ticks winds up and strikes.
 */
package com.ixreria.theworldisalive.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Shared timing curves for the attacking tree limb and the falling organ.
 */
public final class TreeAttackMotion {
    public static final int WOOD_RISE_TICKS = 120;
    public static final int WOOD_IMPACT = 44;
    private static final int WOOD_APPROACH_START = 152;
    private static final int WOOD_CONTACT_END = 330;
    private static final int WOOD_RETREAT_END = 470;
    public static final int ORGAN_DELAY = 0;
    public static final int ORGAN_FALL_TICKS = 62;
    public static final int WOOD_FALL_START = 620;
    public static final int WOOD_FALL_TICKS = 180;
    public static final int WOOD_REMOVE_TICK = 760;
    public static final int RISE_TICKS = 140;
    public static final int PERIOD = 110;

    public static double woodFall(double age) {
        return smooth((age - WOOD_FALL_START) / WOOD_FALL_TICKS);
    }

    public static double woodVisibility(double age) {
        // Fading runs over 140 ticks, so the limb is gone at 760 before the 180-tick fall would
        // end at 800.
        return 1.0 - smooth((age - WOOD_FALL_START) / (WOOD_REMOVE_TICK - WOOD_FALL_START));
    }

    /**
     * Clamped smoothstep 3t² − 2t³; 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    public static double smooth(double amount) {
        double t = Math.max(0.0, Math.min(1.0, amount));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Returns 1 while the limb is withdrawn and 0 while it is in contact, easing between the two.
     */
    public static double woodWithdrawal(double age) {
        if (age < WOOD_APPROACH_START) {
            return 1.0;
        }
        // Impact is tick 164, so the approach eases over 12 ticks.
        int impact = WOOD_RISE_TICKS + WOOD_IMPACT;
        if (age < impact) {
            return 1.0 - smooth((age - WOOD_APPROACH_START) / (impact - WOOD_APPROACH_START));
        }
        if (age < WOOD_CONTACT_END) {
            return 0.0;
        }
        if (age < WOOD_RETREAT_END) {
            return smooth((age - WOOD_CONTACT_END) / (WOOD_RETREAT_END - WOOD_CONTACT_END));
        }
        return 1.0;
    }

    public static boolean woodImpact(long age) {
        return age == WOOD_RISE_TICKS + WOOD_IMPACT;
    }

    public static Vec3 woodPoint(CompoundTag pin, double age, double progress) {
        progress = Math.max(0.0, Math.min(1.0, progress));
        double appear = smooth(age / WOOD_RISE_TICKS);
        double path = woodWithdrawal(age);
        double nearX = pin.m_128459_("X");
        double nearY = pin.m_128459_("Y");
        double nearZ = pin.m_128459_("Z");
        double farX = pin.m_128459_("OutX");
        double farZ = pin.m_128459_("OutZ");
        // The arch bulges outward mid-limb and more when withdrawn; the overshoot grows with the
        // square of progress, up to 13 units at the tip while fully withdrawn.
        double arch = Math.sin(Math.PI * progress) * (1.4 + path * 2.0) * appear;
        double overshoot = path * 13.0 * progress * progress * appear;
        double x = nearX * progress + farX * (arch + overshoot);
        double z = nearZ * progress + farZ * (arch + overshoot);
        double y = nearY * progress;
        double collapse = woodFall(age);
        double fall = 24.0 * progress * collapse;
        // As the limb collapses, it swings to the direction (−OutZ, OutX), 90° from the outward
        // one, stretched to 24 units at the tip, and y flattens toward 0.1 · progress with a small
        // ripple.
        x = x * (1.0 - collapse) - farZ * fall;
        z = z * (1.0 - collapse) + farX * fall;
        y = y * (1.0 - collapse) + collapse * (0.1 * progress
                + 0.12 * Math.sin(progress * 8.0 + age * 0.018) * Math.sin(Math.PI * progress));
        return new Vec3(x, y, z);
    }

    public static double fall(double age) {
        return Math.max(0.0, Math.min(1.0, age / ORGAN_FALL_TICKS));
    }

    public static double dropHeight(double age, double drop) {
        double t = fall(age);
        // Height falls with the square of time; at age 31, t is 0.5 and 75% of the drop remains.
        return drop * (1.0 - t * t);
    }

    public static double settle(double age) {
        double t = age - ORGAN_FALL_TICKS;
        // A damped sine after touchdown; ten ticks later it is sin(1.8) · e^−0.65 ≈ 0.51.
        return t <= 0.0 ? 0.0 : Math.sin(t * 0.18) * Math.exp(-t * 0.065);
    }

    /**
     * Tips an organ mesh in place from its hanging pitch to resting while it falls, spreading it on touchdown
     * and adding a decaying wobble.
     */
    public static void poseOrgan(float[] vertices, double scale, double ribbonAge, double drop) {
        double t = fall(ribbonAge);
        // Pitch turns from −20° to 65° as the fall eases in; impact spreading starts at age 38 and
        // the ripple once the fall ends.
        double pitch = Math.toRadians(-20.0 + 85.0 * smooth(t));
        double cos = Math.cos(pitch);
        double sin = Math.sin(pitch);
        double low = Double.POSITIVE_INFINITY;
        double impact = smooth((ribbonAge - 38.0) / 64.0);
        double ring = smooth((ribbonAge - ORGAN_FALL_TICKS) / 50.0);
        for (int i = 0; i < vertices.length; i += 3) {
            double x = vertices[i];
            double centeredY = vertices[i + 1] - 0.71;
            double z = vertices[i + 2];
            double lateral = Math.min(1.0, Math.abs(x) / 0.6);
            double underWave = Math.sin(ribbonAge * 0.052 - centeredY * 5.0 - x * 4.0) * ring;
            vertices[i] = (float) (x * scale * (1.0 + 0.28 * impact) + Math.sin(centeredY * 5.0) * 2.1 * impact
                    + underWave * 0.48 * lateral);
            double standUp = (centeredY * cos - z * sin) * scale * (1.0 - 0.22 * t);
            double splat = 1.0 - impact * (0.52 - 0.3 * lateral);
            vertices[i + 1] = (float) (standUp * splat + Math.abs(underWave) * 0.65 * lateral);
            vertices[i + 2] = (float) ((centeredY * sin + z * cos) * scale
                    + 10.0 * (1.0 - t) + x * 7.0 * impact
                    + Math.cos(ribbonAge * 0.044 + centeredY * 7.0) * ring * 0.65 * lateral);
            low = Math.min(low, vertices[i + 1]);
        }
        double settled = dropHeight(ribbonAge, drop) + Math.abs(settle(ribbonAge)) * 0.8;
        for (int i = 1; i < vertices.length; i += 3) {
            // Using the lowest posed vertex grounds the mesh whatever its rotation.
            vertices[i] += (float) (settled - low + 0.08); // lowest vertex rests just above the drop height
        }
    }

    public static double rise(double age) {
        double t = Math.max(0.0, Math.min(1.0, age / RISE_TICKS));
        return t * t * (3.0 - 2.0 * t);
    }

    public static double pullback(double age) {
        if (age < RISE_TICKS) {
            return (1.0 - rise(age)) * 8.0;
        }
        double enteredAge = age - RISE_TICKS;
        double cycle = enteredAge % PERIOD;
        // Each period: wind up over 45 ticks, snap forward over 10, then hold.
        if (cycle < 45.0) {
            // Winds from 0 up to 1.8 at cycle 45, then drops quadratically back to 0 at 55, the
            // tick impact reports.
            return (1.0 - Math.cos(cycle / 45.0 * Math.PI)) * 0.9;
        }
        if (cycle < 55.0) {
            double loop = (cycle - 45.0) / 10.0;
            return 1.8 * (1.0 - loop) * (1.0 - loop);
        }
        return 0.0;
    }

    public static boolean impact(long age) {
        // The first strike is at age 195 (140 + 55), then every 110 ticks.
        return age >= RISE_TICKS && (age - RISE_TICKS) % PERIOD == 55;
    }

    private TreeAttackMotion() {
    }
}
