package com.ixreria.theworldisalive.util;

/**
 * Verlet rope simulation of hanging tissue loops: each loop is a chain of 33 points whose two ends
 * are pinned at its anchor pair (A and B), with slack so it sags under gravity and sways a little.
 * Deterministic from the tick, with the same advance contract as {@link TreeTissuePhysics}.
 */
public final class HangingTissuePhysics {
    private static final int POINTS = 33;
    private static final double SLACK = 1.35;

    private final double[] anchors;
    private final int loops;
    private final double[] p;
    private final double[] old;
    private final double[] segment;
    private int tick;

    /** Six doubles per loop: AX, AY, AZ, BX, BY, BZ. */
    public HangingTissuePhysics(double[] anchors) {
        // Any doubles past the last full group of six are ignored, so a trailing partial loop is
        // dropped.
        this.loops = anchors.length / 6;
        this.anchors = anchors.clone();
        this.p = new double[loops * POINTS * 3];
        this.old = new double[p.length];
        this.segment = new double[loops];
        reset();
    }

    public int loops() { return loops; }

    private void reset() {
        tick = 0;
        for (int loop = 0; loop < loops; loop++) {
            int a = loop * 6;
            double dx = anchors[a + 3] - anchors[a], dy = anchors[a + 4] - anchors[a + 1], dz = anchors[a + 5] - anchors[a + 2];
            double chord = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The rope is 35% longer than the chord, shared by 32 links. For example a chord of 10
            // gives 13.5 of rope and links of about 0.42.
            segment[loop] = chord * SLACK / (POINTS - 1);
            // Starts as a parabola hanging below the chord, as deep as the slack allows.
            double sag = chord * Math.sqrt(SLACK * SLACK - 1.0) * 0.5;
            for (int i = 0; i < POINTS; i++) {
                double t = i / (double) (POINTS - 1);
                int k = (loop * POINTS + i) * 3;
                p[k] = anchors[a] + dx * t;
                // 4t(1-t) is 1 at the middle point (i = 16), where the sag is about 0.45 × chord.
                // For example the middle starts about 4.5 below a chord of 10.
                p[k + 1] = anchors[a + 1] + dy * t - sag * 4.0 * t * (1.0 - t);
                p[k + 2] = anchors[a + 2] + dz * t;
            }
        }
        // Old positions equal the current ones, so the first step starts with no velocity.
        System.arraycopy(p, 0, old, 0, p.length);
    }

    /** Advances the simulation to the given tick, restarting if it went backwards; at most 240 steps per call. */
    public void advance(int age) {
        // Negative ages count as tick 0.
        int target = Math.max(0, age);
        if (target < tick) reset();
        int n = Math.min(240, target - tick);
        for (int i = 0; i < n; i++) step();
        // This is set even when the 240-step cap cut the run short, so skipped ticks are dropped,
        // not caught up later. It also overrides the count step() keeps.
        tick = target;
    }

    private void step() {
        tick++;
        for (int loop = 0; loop < loops; loop++) {
            // Points 0 and 32 are the pinned ends and never integrate.
            for (int i = 1; i < POINTS - 1; i++) {
                int k = (loop * POINTS + i) * 3;
                for (int c = 0; c < 3; c++) {
                    // Verlet step: each step keeps 97.5% of the last step's movement as damping.
                    double next = p[k + c] + (p[k + c] - old[k + c]) * .975;
                    old[k + c] = p[k + c];
                    p[k + c] = next;
                }
                // Gravity and sway scale with the link length, so a loop sags and sways alike at
                // any size.
                p[k + 1] -= .0245 * segment[loop];
                // Sway is along x only. Its phase shifts with the point and the loop, so
                // neighbouring loops do not move in step.
                p[k] += Math.sin(tick * .07 + i * .35 + loop) * .002 * segment[loop];
            }
            // Sixteen relaxation passes, each re-pinning the ends first so the links pull against
            // the anchors.
            for (int pass = 0; pass < 16; pass++) {
                pin(loop);
                for (int i = 0; i + 1 < POINTS; i++) link(loop, i);
            }
            // A last pin puts the ends exactly on their anchors after the final pass.
            pin(loop);
        }
    }

    private void pin(int loop) {
        for (int end = 0; end < 2; end++) {
            int k = (loop * POINTS + end * (POINTS - 1)) * 3;
            // Writing old as well as p leaves the ends with no velocity.
            for (int c = 0; c < 3; c++) p[k + c] = old[k + c] = anchors[loop * 6 + end * 3 + c];
        }
    }

    /** Pulls points i and i+1 toward the rest length; a pinned end does not move. */
    private void link(int loop, int i) {
        int a = (loop * POINTS + i) * 3, b = a + 3;
        double dx = p[b] - p[a], dy = p[b + 1] - p[a + 1], dz = p[b + 2] - p[a + 2];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident points have no direction to push along, so this link is skipped for this
        // pass.
        if (length < 1e-9) return;
        // This is a fraction of the current length. For example a length of 0.5 against a rest
        // length of 0.4 gives 0.2, and with weights 0.5 each point moves 0.1 × 0.5, closing the
        // gap to 0.4.
        double error = (length - segment[loop]) / length;
        // A link next to a pinned end moves only its free point, and moves it the full error.
        // Inner links split the move evenly.
        double wa = i == 0 ? 0.0 : i + 1 == POINTS - 1 ? 1.0 : 0.5;
        double wb = i + 1 == POINTS - 1 ? 0.0 : i == 0 ? 1.0 : 0.5;
        p[a] += dx * error * wa;
        p[a + 1] += dy * error * wa;
        p[a + 2] += dz * error * wa;
        p[b] -= dx * error * wb;
        p[b + 1] -= dy * error * wb;
        p[b + 2] -= dz * error * wb;
    }

    /** Writes loops() * 33 points of x, y, z. */
    public void copyPoints(double[] out) {
        // out must hold at least loops() × 99 doubles, or arraycopy throws.
        System.arraycopy(p, 0, out, 0, p.length);
    }
}
