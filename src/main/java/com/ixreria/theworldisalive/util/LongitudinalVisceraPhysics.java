/*
 * Moves four hanging sacs tick by tick, keeping a drop and a sideways sway for each, and places
 * their mesh vertices and necks from that state and a trunk profile. advance must run before pose
 * or neck, which read the state as it stands and never step it. Asking for an earlier age resets
 * all state to zero and replays from tick 0, so the result depends only on the clamped target age.
 * state returns a copy of the drops followed by the sways.
 */
package com.ixreria.theworldisalive.util;

import java.util.Arrays;

/**
 * Fixed-interval hanging motion for four longitudinal sacs: each drops against a spring tension below its pin
 * and sways sideways.
 */
public final class LongitudinalVisceraPhysics {
    public static final int VERSION = 3;
    public static final int PARTS = 4;
    public static final double[] SCALES = {24.0, 21.0, 25.0, 18.0};

    private final double[] pins;
    private final double[] profiles;
    private final double[] drop = new double[PARTS];
    private final double[] velocity = new double[PARTS];
    private final double[] sway = new double[PARTS];
    private final double[] swayVelocity = new double[PARTS];
    private int tick;

    /**
     * @param pins four {@code x, y, z, angle} rig anchors
     * @param profiles trunk sections with four values per section
     */
    public LongitudinalVisceraPhysics(double[] pins, double[] profiles) {
        // pins must hold exactly 16 values, four per part, and profiles at least two sections of
        // four values each.
        if (pins.length != PARTS * 4 || profiles.length < 8 || profiles.length % 4 != 0) {
            throw new IllegalArgumentException("Invalid hanging rig");
        }
        for (double value : pins) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Nonfinite pin");
            }
        }
        for (int i = 0; i < profiles.length; i += 4) {
            for (int j = 0; j < 4; j++) {
                if (!Double.isFinite(profiles[i + j])) {
                    throw new IllegalArgumentException("Nonfinite trunk");
                }
            }
            // Section heights must strictly increase and radii must not be negative, so
            // interpolation in profile never divides by a zero or negative span.
            if (profiles[i + 3] < 0.0 || i > 0 && profiles[i] <= profiles[i - 4]) {
                throw new IllegalArgumentException("Invalid trunk sections");
            }
        }
        this.pins = pins.clone();
        this.profiles = profiles.clone();
    }

    /**
     * Advances all sacs in fixed increments.
     */
    public void advance(int ageTick) {
        // Ages are clamped to 0..4800; for example, 6000 steps only to 4800.
        int target = Math.min(4800, Math.max(0, ageTick));
        if (target < tick) {
            tick = 0;
            Arrays.fill(drop, 0.0);
            Arrays.fill(velocity, 0.0);
            Arrays.fill(sway, 0.0);
            Arrays.fill(swayVelocity, 0.0);
        }
        while (tick < target) {
            tick++;
            for (int part = 0; part < PARTS; part++) {
                // The rest length grows with the part: 6.0, 6.7, 7.4, 8.1. Gravity adds 0.035 per
                // tick and the spring pulls back only past that length, so the pull balances where
                // stretch is 0.035 / 0.06 ≈ 0.58; part 0 settles near a drop of 6.58.
                double ideal = 6.0 + part * 0.7;
                double stretch = drop[part] - ideal;
                velocity[part] += 0.035 - Math.max(0.0, stretch) * 0.06;
                velocity[part] *= 0.95;
                // Clamping at zero keeps a sac from rising above its pin.
                drop[part] = Math.max(0.0, drop[part] + velocity[part]);

                // A damped spring pulls sway toward zero while a slow sine drives it; the 2.1 rad
                // phase step keeps the parts out of step.
                swayVelocity[part] += -0.025 * sway[part] + 0.007 * Math.sin(tick * 0.043 + part * 2.1);
                swayVelocity[part] *= 0.95;
                sway[part] += swayVelocity[part];
            }
        }
    }

    /**
     * Linearly interpolates one component of the section list at height y and holds the end values
     * outside its range; with sections at y 0 and 10, y 2.5 takes 75% of the first and 25% of the
     * second. A NaN y fails every comparison and reaches the throw.
     */
    public double profile(double y, int component) {
        if (y <= profiles[0]) {
            return profiles[component];
        }
        int last = profiles.length - 4;
        if (y >= profiles[last]) {
            return profiles[last + component];
        }
        for (int i = 4; i < profiles.length; i += 4) {
            if (y <= profiles[i]) {
                double amount = (y - profiles[i - 4]) / (profiles[i] - profiles[i - 4]);
                return profiles[i - 4 + component] * (1.0 - amount) + profiles[i + component] * amount;
            }
        }
        throw new IllegalStateException("Trunk sample");
    }

    /**
     * @param bounds mesh min x,y,z and max x,y,z
     */
    public void pose(int part, float[] base, float[] output, float[] bounds) {
        double angle = pins[part * 4 + 3];
        double anchorX = (bounds[0] + bounds[3]) * 0.5;
        double anchorZ = (bounds[2] + bounds[5]) * 0.5;
        double scale = SCALES[part];
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int i = 0; i < base.length; i += 3) {
            // Depth is measured down from the mesh top (max y) in scaled units, and sway grows
            // with it from 0.35 times the sway at the top to 1.35 times at depth 25.
            double down = (bounds[4] - base[i + 1]) * scale;
            double y = pins[part * 4 + 1] - drop[part] - down;
            double lateral = sway[part] * (0.35 + down / 25.0);
            double sideways = (base[i] - anchorX) * scale + lateral;
            double reach = 9.0 + profile(y, 3) + (base[i + 2] - anchorZ) * scale;
            // Rotates the outward reach and the sideways offset by the pin angle in the xz plane
            // around the trunk center at that height.
            output[i] = (float) (profile(y, 1) + cos * reach - sin * sideways);
            output[i + 1] = (float) y;
            output[i + 2] = (float) (profile(y, 2) + sin * reach + cos * sideways);
        }
    }

    /**
     * Interpolates a hanging neck from the straight pin to its moving attachment.
     */
    public void neck(int part, double amount, double[] output) {
        // With amount 1 this lands on the point pose gives a top vertex at the mesh center; amount
        // 0 returns the pin, and the sag term peaks at 0.7 below the straight line at amount 0.5.
        double angle = pins[part * 4 + 3];
        double y = pins[part * 4 + 1] - drop[part];
        double reach = 9.0 + profile(y, 3);
        double x = profile(y, 1) + Math.cos(angle) * reach - Math.sin(angle) * sway[part] * 0.35;
        double z = profile(y, 2) + Math.sin(angle) * reach + Math.cos(angle) * sway[part] * 0.35;
        output[0] = pins[part * 4] * (1.0 - amount) + x * amount;
        output[1] = pins[part * 4 + 1] * (1.0 - amount) + y * amount - 0.7 * Math.sin(Math.PI * amount);
        output[2] = pins[part * 4 + 2] * (1.0 - amount) + z * amount;
    }

    public double[] state() {
        double[] copy = new double[PARTS * 2];
        System.arraycopy(drop, 0, copy, 0, PARTS);
        System.arraycopy(sway, 0, copy, PARTS, PARTS);
        return copy;
    }
}
