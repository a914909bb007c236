/*
 * Holds three fixed paths of x, y, z points and returns deep copies, so callers may change the
 * result without altering the shared table.
 */
package com.ixreria.theworldisalive.util;

public final class NotchGutPaths {
    private static final double[][][] PATHS = {
        {{0, 0, 5}, {-1, -2, 3}, {1, -5, -1}, {4, -8, -5}, {5, -12, -8}, {2, -16, -9}, {-1, -18, -8}},
        {{0, 0, 4}, {2, -1, 2}, {4, -3, -2}, {2, -6, -5}, {-2, -8, -7}, {-3, -12, -9}, {0, -15, -10}},
        {{0, 0, 3}, {-1, -2, 1}, {-3, -3, -3}, {-5, -5, -6}, {-8, -9, -9}}
    };

    public static double[][] copy(int variant) {
        // floorMod wraps any variant; -1 picks the third path and 4 the second.
        double[][] source = PATHS[Math.floorMod(variant, PATHS.length)];
        double[][] copy = new double[source.length][];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = source[i].clone();
        }
        return copy;
    }

    private NotchGutPaths() {
    }
}
