/*
 * Simulates a 9x9 sheet of points as a damped Verlet cloth hung from two anchor points, then uses
 * it to bend mesh vertices. The constructor builds a rest layout and a lifted start pose through
 * reset. advance replays step up to the requested age, and each step integrates motion, relaxes
 * distance links toward the rest layout over sixteen passes, and keeps the rows stacked. deform
 * and points read the shared position array p, so they reflect the last age passed to advance.
 */
package com.ixreria.theworldisalive.util;

/**
 * Verlet cloth simulation of a 9x9 tissue grid hung from two fixed anchor
 * points, with gravity, a small periodic sway and distance constraints that
 * keep the grid close to its rest shape.
 */
public final class TreeTissuePhysics {

    private static final int W = 9;
    private static final int H = 9;
    private static final int N = W * H;

    /**
     * Positions, previous positions and the rest layout are flat x,y,z triples: point i =
     * row*9+column sits at offset i*3. Velocity is implicit as p minus old.
     */
    private final double[] p = new double[N * 3];
    private final double[] old = new double[N * 3];
    private final double[] rest = new double[N * 3];
    private final double[] pins = new double[6];
    private final double scale;
    private int tick;

    public TreeTissuePhysics(double size, double[] anchors) {
        // Layout offsets and forces are multiplied by this, so the sheet grows linearly with size.
        this.scale = size / 18.0;
        System.arraycopy(anchors, 0, pins, 0, 6);
        reset();
    }

    private boolean pinned(int i) {
        // Points 64 and 70 are row 7, columns 1 and 7; step never moves them and link gives them
        // zero weight.
        return i == 64 || i == 70;
    }

    private void pin() {
        for (int e = 0; e < 2; e++) {
            int i = (64 + e * 6) * 3;
            // Setting both p and old gives the anchors no velocity.
            for (int c = 0; c < 3; c++) p[i + c] = old[i + c] = pins[e * 3 + c];
        }
    }

    private void reset() {
        tick = 0;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int i = (y * W + x) * 3;
                // len ramps from 0 at row 0 to 1 at row 7 and stays 1 for row 8, blending a width
                // of 44*scale toward the anchors' spacing.
                double len = Math.min(1, y / 7.0);
                double span = (1 - len) * 44 * scale +
                        len * Math.abs(pins[3] - pins[0]) * 8 / 6.0;
                // At row 7, span is |dx|*8/6, where dx is the anchors' x gap. Column 1 then sits
                // at the midpoint minus 3*span/8 = |dx|/2, and column 7 at the midpoint plus
                // |dx|/2, under the anchors.
                p[i] = (x - 4) * span / 8 + (pins[0] + pins[3]) * .5;
                p[i + 1] = (pins[1] + pins[4]) * .5 + (y - 7) * 3.25 * scale;
                p[i + 2] = (pins[2] + pins[5]) * .5 - (1 - len) * 7 * scale;
            }
        System.arraycopy(p, 0, old, 0, p.length);
        pin();
        // rest is captured after pinning and before the lift, so constraints aim at this unlifted
        // shape.
        System.arraycopy(p, 0, rest, 0, p.length);
        // Rows 0 to 6 start raised by 4*scale*(1-row/7), e.g. 4*scale for row 0 and about
        // .57*scale for row 6. Copying into old afterwards leaves them at rest, so they drop
        // toward the rest layout.
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < W; x++)
                p[(y * W + x) * 3 + 1] += 4 * scale * (1 - y / 7.0);
        System.arraycopy(p, 0, old, 0, p.length);
    }

    /** Advances the simulation to the given age, restarting if it went backwards; at most 240 steps per call. */
    public void advance(int age) {
        int target = Math.max(0, age);
        if (target < tick) reset();
        // Large jumps are capped: going from tick 0 to age 1000 runs 240 steps, then tick is set
        // to 1000 anyway, which also shifts the sway phase.
        int n = Math.min(240, target - tick);
        for (int i = 0; i < n; i++) step();
        tick = target;
    }

    private void step() {
        tick++;
        for (int i = 0; i < N; i++) if (!pinned(i)) {
            int k = i * 3;
            for (int c = 0; c < 3; c++) {
                double next = p[k + c];
                // Keeps 97.5% of the last step's displacement as damped momentum.
                next += (next - old[k + c]) * .975;
                old[k + c] = p[k + c];
                p[k + c] = next;
            }
            p[k + 1] -= .0245 * scale;
            double breath = Math.sin(tick * .07 + i * .35) * .003 * scale;
            p[k + 2] += breath;
            // tick is incremented first, so this gust fires at ticks 44, 164, 284 and so on.
            if (tick % 120 == 44) p[k + 2] += .11 * scale *
                    Math.sin(i * .25);
        }
        // Each pass re-pins, enforces structural (1), diagonal (.7) and skip-one (.25) links, then
        // pulls x 35% and z 10% toward rest. y is only floored, so gravity still sets the height.
        for (int pass = 0; pass < 16; pass++) {
            pin();
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) {
                    int i = y * W + x;
                    if (x + 1 < W) rest(i, i + 1, 1);
                    if (y + 1 < H) rest(i, i + W, 1);
                    if (x + 1 < W && y + 1 < H) {
                        rest(i, i + W + 1, .7);
                        rest(i + 1, i + W, .7);
                    }
                    if (x + 2 < W) rest(i, i + 2, .25);
                    if (y + 2 < H) rest(i, i + 2 * W, .25);
                }
            for (int i = 0; i < N; i++) if (!pinned(i)) {
                int k = i * 3;
                p[k] += (rest[k] - p[k]) * .35;
                p[k + 2] += (rest[k + 2] - p[k + 2]) * .10;
                p[k + 1] = Math.max(.15, p[k + 1]);
            }
        }
        // Walking each column from row 7 down to row 0 lets every corrected row feed the next,
        // leaving each unpinned point at least .9*scale below the point one row index higher.
        for (int x = 0; x < W; x++) for (int y = 7; y >= 0; y--) {
            int i = y * W + x;
            if (!pinned(i)) p[i * 3 + 1] = Math.min(p[i * 3 + 1], p[(i + W) * 3 + 1] - .9 * scale);
        }
        // The floor is reapplied because the stacking clamp can push points under it.
        for (int i = 0; i < N; i++) if (!pinned(i))
            p[i * 3 + 1] = Math.max(.15, p[i * 3 + 1]);
        pin();
    }

    private void rest(int a, int b, double s) {
        double dx = rest[b * 3] - rest[a * 3];
        double dy = rest[b * 3 + 1] - rest[a * 3 + 1];
        double dz = rest[b * 3 + 2] - rest[a * 3 + 2];
        link(a, b, Math.sqrt(dx * dx + dy * dy + dz * dz), s);
    }

    private void link(int a, int b, double want, double stiff) {
        int ka = a * 3;
        int kb = b * 3;
        double dx = p[kb] - p[ka];
        double dy = p[kb + 1] - p[ka + 1];
        double dz = p[kb + 2] - p[ka + 2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-9) return;
        double wa = pinned(a) ? 0 : 1;
        double wb = pinned(b) ? 0 : 1;
        double sum = wa + wb;
        if (sum == 0) return;
        // Example: both ends free, len 2, want 1, stiff 1 gives f = .25, so each end moves half a
        // unit toward the other. With one end pinned, sum is 1, f = .5 and the free end moves the
        // whole unit.
        double f = (len - want) / len * stiff / sum;
        p[ka] += dx * f * wa;
        p[ka + 1] += dy * f * wa;
        p[ka + 2] += dz * f * wa;
        p[kb] -= dx * f * wb;
        p[kb + 1] -= dy * f * wb;
        p[kb + 2] -= dz * f * wb;
    }

    /**
     * Moves model-space vertices in place onto the simulated grid by bilinear
     * interpolation, keeping their depth as an offset along z.
     */
    public void deform(float[] xyz) {
        for (int i = 0; i < xyz.length; i += 3) {
            // Model x in [-.625,.625] maps to columns 0..8 and y in [0,1.42] to rows 0..8; e.g. x
            // 0, y .71 gives cell (4,4). Clamping below 8 keeps x+1 and y+1 inside the grid.
            double fx = Math.max(0, Math.min(7.999999, (xyz[i] + .625) / 1.25 * (W - 1)));
            double fy = Math.max(0, Math.min(7.999999, xyz[i + 1] / 1.42 * (H - 1)));
            int x = (int) fx; int y = (int) fy; double sx = fx - x; double sy = fy - y;
            // z*18*scale equals z*size, shifted by -5.5*scale and added only to the interpolated
            // z.
            double depth = xyz[i + 2] * 18F * scale - 5.5 * scale;
            for (int c = 0; c < 3; c++) {
                double top = p[(y * W + x) * 3 + c] * (1 - sx) +
                        p[(y * W + x + 1) * 3 + c] * sx;
                double bottom = p[((y + 1) * W + x) * 3 + c] * (1 - sx) +
                        p[((y + 1) * W + x + 1) * 3 + c] * sx;
                xyz[i + c] = (float) (top * (1 - sy) + bottom * sy +
                        (c == 2 ? depth : 0));
            }
        }
    }

    /** Returns a copy of the simulated grid points. */
    public double[] points() {
        return p.clone();
    }
}
