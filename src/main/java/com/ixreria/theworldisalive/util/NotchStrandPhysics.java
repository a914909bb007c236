/*
 * Reads a chain of points from the strand tag and trunk sections from the trunk tag, checks them,
 * pushes points clear of the trunk, and records each link's rest length. advance replays fixed
 * steps up to a clamped age: Verlet motion with damping, gravity and a small sway, then 14 passes
 * that restore link lengths and push points out of the trunk. Supported points keep their rest
 * position. Going back in age resets and replays from zero.
 */
package com.ixreria.theworldisalive.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Hanging tube simulated as a Verlet particle chain with iterated distance constraints and trunk collision.
 */
public final class NotchStrandPhysics {
    public static final int VERSION = 16;

    private final double[] rest;
    private final double[] p;
    private final double[] old;
    private final double[] lengths;
    private final double[] sections; // y, centerX, centerZ, radius
    private final double radius;
    private final double phase;
    private final boolean endPinned;
    /**
     * Points marked here have zero weight in the constraint passes and are skipped by motion and
     * collision in step.
     */
    private final boolean[] supports;
    private int age;

    public NotchStrandPhysics(CompoundTag strand, CompoundTag trunk, int seed) {
        // 10 is the compound tag type
        ListTag points = strand.m_128437_("Points", 10);
        ListTag profiles = trunk.m_128437_("Profiles", 10);
        // Chains need 3 to 64 points and trunks 2 to 64 sections.
        if (points.size() < 3 || points.size() > 64 || profiles.size() < 2 || profiles.size() > 64) {
            throw new IllegalArgumentException("Invalid hanging centerline");
        }
        this.radius = strand.m_128457_("Radius");
        this.phase = seed * 1.7;
        this.endPinned = strand.m_128471_("EndPinned");
        this.supports = new boolean[points.size()];
        this.supports[0] = true;
        for (int value : strand.m_128465_("Supports")) {
            // The last index is refused here; it can be fixed only through EndPinned.
            if (value < 0 || value >= points.size() - 1) {
                throw new IllegalArgumentException("Invalid vine support");
            }
            supports[value] = true;
        }
        if (endPinned) {
            this.supports[points.size() - 1] = true;
        }
        if (!Double.isFinite(radius) || radius <= 0.0 || radius > 4.0) {
            throw new IllegalArgumentException("Invalid strand radius");
        }

        rest = new double[points.size() * 3];
        p = new double[rest.length];
        old = new double[rest.length];
        lengths = new double[points.size() - 1];
        String[] keys = {"X", "Y", "Z"};
        String[] sectionKeys = {"Y", "X", "Z", "Radius"};
        for (int i = 0; i < points.size(); i++) {
            CompoundTag point = points.m_128728_(i);
            for (int axis = 0; axis < 3; axis++) {
                rest[i * 3 + axis] = point.m_128459_(keys[axis]);
            }
        }
        sections = new double[profiles.size() * 4];
        for (int section = 0; section < profiles.size(); section++) {
            CompoundTag sample = profiles.m_128728_(section);
            for (int component = 0; component < 4; component++) {
                sections[section * 4 + component] = sample.m_128459_(sectionKeys[component]);
            }
        }
        for (double value : rest) {
            if (!Double.isFinite(value) || Math.abs(value) > 512.0) {
                throw new IllegalArgumentException("Invalid strand point");
            }
        }
        for (int i = 0; i < sections.length; i += 4) {
            for (int component = 0; component < 4; component++) {
                if (!Double.isFinite(sections[i + component])) {
                    throw new IllegalArgumentException("Invalid trunk");
                }
            }
            if (sections[i + 3] < 0.0 || i > 0 && sections[i] <= sections[i - 4]) {
                throw new IllegalArgumentException("Invalid trunk profile");
            }
        }
        // Rest points, supported ones included, are pushed outside the trunk before link lengths
        // are measured, so the constraints keep a shape that does not cut into the trunk.
        for (int i = 3; i < freeEnd(); i += 3) {
            contact(rest, i);
        }
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = distance(rest, i * 3, i * 3 + 3);
        }
        reset();
    }

    private void reset() {
        age = 0;
        System.arraycopy(rest, 0, p, 0, p.length);
        // Lift free points along a quarter-sine ramp so the chain starts slack and falls into place.
        for (int i = 3; i < freeEnd(); i += 3) {
            if (!supports[i / 3]) {
                // The lift reaches 4 at the last point; with 5 points, the second is raised 4 ·
                // sin(π/8) ≈ 1.53.
                p[i + 1] += 4.0 * Math.sin(Math.PI * 0.5 * i / (p.length - 3));
            }
        }
        // Copying p into old sets every starting velocity to zero.
        System.arraycopy(p, 0, old, 0, p.length);
    }

    public void advance(int targetAge) {
        int target = Math.max(0, Math.min(4800, targetAge));
        if (target < age) {
            reset();
        }
        while (age < target) {
            step();
        }
    }

    private void step() {
        age++;
        for (int i = 3; i < freeEnd(); i += 3) {
            if (!supports[i / 3]) {
                // The envelope is zero at both chain ends and peaks mid-chain, so the sway force
                // is strongest in the middle.
                double envelope = Math.sin(Math.PI * i / (p.length - 3));
                for (int axis = 0; axis < 3; axis++) {
                    double current = p[i + axis];
                    // Velocity is implied by p minus old and kept at 97.5% each tick.
                    p[i + axis] += (current - old[i + axis]) * 0.975;
                    old[i + axis] = current;
                }
                p[i + 1] -= 0.045;
                p[i] += 0.004 * envelope * Math.sin(age * 0.043 + phase);
                p[i + 2] += 0.005 * envelope * Math.cos(age * 0.037 + phase);
            }
        }
        for (int pass = 0; pass < 14; pass++) {
            for (int link = 0; link < lengths.length; link++) {
                int a = link * 3;
                int b = a + 3;
                double measured = distance(p, a, b);
                // Links shrunk to nearly zero are skipped, which avoids dividing by the measured
                // length.
                if (measured < 1.0E-8) {
                    continue;
                }
                double wa = supports[a / 3] ? 0.0 : 1.0;
                double wb = supports[b / 3] ? 0.0 : 1.0;
                if (wa + wb == 0.0) {
                    continue;
                }
                // For a link measured at 2 with rest length 1.5 and both ends free, correction is
                // 0.125 and each end moves 0.25 toward the other; with one end fixed the free end
                // moves the full 0.5.
                double correction = (measured - lengths[link]) / measured / (wa + wb);
                for (int axis = 0; axis < 3; axis++) {
                    double delta = (p[b + axis] - p[a + axis]) * correction;
                    p[a + axis] += delta * wa;
                    p[b + axis] -= delta * wb;
                }
            }
            for (int i = 3; i < freeEnd(); i += 3) {
                if (!supports[i / 3]) {
                    contact(p, i);
                }
            }
            // On the last pass, pull free points weakly back toward their horizontal rest position.
            if (pass == 13) {
                for (int i = 3; i < freeEnd(); i += 3) {
                    if (!supports[i / 3]) {
                        p[i] += (rest[i] - p[i]) * 0.012;
                        p[i + 2] += (rest[i + 2] - p[i + 2]) * 0.012;
                        contact(p, i);
                    }
                }
            }
        }
    }

    private int freeEnd() {
        return endPinned ? p.length - 3 : p.length;
    }

    /**
     * Raises the point to at least y = radius + 0.6, then pushes it radially out to trunk radius
     * plus strand radius plus 0.6 at its height, keeping its direction; a point at the exact trunk
     * center goes toward -Z.
     */
    private void contact(double[] points, int index) {
        points[index + 1] = Math.max(radius + 0.6, points[index + 1]);
        double centerX = profile(points[index + 1], 1);
        double centerZ = profile(points[index + 1], 2);
        double outX = points[index] - centerX;
        double outZ = points[index + 2] - centerZ;
        double min = profile(points[index + 1], 3) + radius + 0.6;
        double distance = Math.hypot(outX, outZ);
        if (distance < min) {
            if (distance < 1.0E-8) {
                outX = 0.0;
                outZ = -1.0;
                distance = 1.0;
            }
            points[index] = centerX + outX * min / distance;
            points[index + 2] = centerZ + outZ * min / distance;
        }
    }

    /**
     * Interpolates like the trunk profile of the sac rig; component 1 is center x, 2 center z, 3
     * radius.
     */
    public double profile(double y, int component) {
        if (y <= sections[0]) {
            return sections[component];
        }
        int last = sections.length - 4;
        if (y >= sections[last]) {
            return sections[last + component];
        }
        for (int i = 4; i < sections.length; i += 4) {
            if (y <= sections[i]) {
                double amount = (y - sections[i - 4]) / (sections[i] - sections[i - 4]);
                return sections[i - 4 + component] * (1.0 - amount) + sections[i + component] * amount;
            }
        }
        throw new IllegalStateException("Trunk interpolation");
    }

    private static double distance(double[] v, int a, int b) {
        double dx = v[a] - v[b];
        double dy = v[a + 1] - v[b + 1];
        double dz = v[a + 2] - v[b + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public double[] points() { return p.clone(); }
    public double[] rest() { return rest.clone(); }
    public double radius() { return radius; }
    /**
     * Returns the largest ratio of current to rest link length, so 1.0 means no link is longer
     * than at rest.
     */
    public double maxStretch() {
        double max = 0.0;
        for (int i = 0; i < lengths.length; i++) {
            max = Math.max(max, distance(p, i * 3, i * 3 + 3) / lengths[i]);
        }
        return max;
    }
}
