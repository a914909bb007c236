/*
 * Builds cosine, sine and texture-u tables for ring sides at three detail levels and helps lay
 * rings along a tube. detail picks a level from distance, and sides and the getters index by that
 * level. stride, ringCount and sample space the rings along the length.
 */
package com.ixreria.theworldisalive.util;

/** Precomputed ring tables and sampling helpers for tube meshes at three levels of detail. */
public final class TubeTessellation {
    private static final double[][] COS = new double[3][], SIN = new double[3][];
    private static final float[][] SKIN_U = new float[3][];

    static {
        for (int level = 0; level < 3; level++) {
            int sides = sides(level);
            COS[level] = new double[sides + 1]; SIN[level] = new double[sides + 1];
            SKIN_U[level] = new float[sides + 1];
            // Each table has sides+1 entries, so the last repeats angle 2π with its own u and
            // closes the ring seam.
            for (int side = 0; side <= sides; side++) {
                double angle = side * Math.PI * 2 / sides;
                COS[level][side] = Math.cos(angle);
                SIN[level][side] = Math.sin(angle);
                SKIN_U[level][side] = HangingTissueSurface.u((float) side / sides);
            }
        }
    }

    private TubeTessellation() {}

    public static int detail(double distanceSquared, double radius) {
        double safeRadius = Math.max(1, radius);
        // A distance under 48 radii gives level 0 and under 128 radii gives level 1; the radius
        // counts as at least 1.
        if (distanceSquared < 2304 * safeRadius * safeRadius) return 0;
        return distanceSquared < 16384 * safeRadius * safeRadius ? 1 : 2;
    }

    public static int sides(int detail) { return detail == 0 ? 12 : detail == 1 ? 8 : 6; }
    public static double cos(int detail, int side) { return COS[detail][side]; }
    public static double sin(int detail, int side) { return SIN[detail][side]; }
    public static float skinU(int detail, int side) { return SKIN_U[detail][side]; }

    public static int stride(int detail, boolean grounded) {
        // Grounded tubes keep stride 1; others use 1, 2 or 4 by level.
        return grounded ? 1 : 1 << detail;
    }

    public static int ringCount(double length, int stride) {
        // Length 10, stride 4 gives ceil(2.5)+1 = 4 rings, sampled at 0, 4, 8 and 10. A negative
        // length gives one ring.
        return (int) Math.ceil(Math.max(0, length) / stride) + 1;
    }

    /** Ring positions are clamped to the length so the last ring lands exactly on the end. */
    public static double sample(int ring, int stride, double length) {
        return Math.min((double) ring * stride, length);
    }
}
