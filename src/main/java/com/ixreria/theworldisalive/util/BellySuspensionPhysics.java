/*
 * Loads a 20-bone skinned rig and a fitted rest pose from binary glTF streams, then runs a damped
 * Verlet simulation of the bone heads hanging from three cords. The constructor moves the fitted
 * pose so its first anchor meets the first world anchor. It then derives per-bone floors and cord
 * lengths, and reset seeds a raised starting pose. advance steps the shared position array p tick
 * by tick, replaying from reset when asked to go backwards. pose and cord read p to deform mesh
 * vertices and lay out cord points; in reference-fit mode both are scaled about the second anchor
 * by an emergence phase.
 */
package com.ixreria.theworldisalive.util;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Verlet hanging physics for a skinned 20-bone body: bone links, internal body
 * springs, rest-pose limits and three cords tied to wood anchors beside a trunk profile.
 */
public final class BellySuspensionPhysics {
    public static final int VERSION = 12, REFERENCE_VERSION = 15, EMERGENCE_TICKS = 20;
    /**
     * Bone index tied to each cord; cord i hangs from anchors[i*3..i*3+2].
     */
    private static final int[] TIES = {0, 6, 9};

    public record Skin(int vertices, int[] parents, float[] heads, int[] joints, float[] weights, Drape drape) {
        /**
         * The drape is checked against the rig's vertex count, so the weights stream must be read
         * first.
         */
        public static Skin readFitted(InputStream weights, InputStream blender, InputStream source) throws IOException {
            Skin rig = read(weights);
            return new Skin(rig.vertices, rig.parents, rig.heads, rig.joints, rig.weights, Drape.read(blender, source, rig.vertices));
        }

        public static Skin read(InputStream input) throws IOException {
            GlbModel model = GlbModel.read(input);
            // The vertex count assumes eight floats per vertex in mesh 0's vertex array.
            int vertices = model.mesh(0).vertices().length / 8;
            int[] joints = model.skinJoints(), parents = model.parents();
            if (vertices > 400_000 || joints.length != 20) throw new IOException("Invalid anatomical rig dimensions");
            JsonObject node = model.physics();
            float[] heads = GlbModel.array(node, "heads", 60), stored = GlbModel.array(node, "parents", 20);
            int[] parent = new int[20];
            for (int i = 0; i < 20; i++) {
                parent[i] = (int) stored[i];
                // Parents must be whole numbers, either -1 or an earlier index, so iterating by
                // index always meets a parent before its children.
                if (stored[i] != parent[i] || parent[i] >= i || parent[i] < -1) throw new IOException("Invalid bone parent");
                // Each physics parent must map through the joint list to the skin node's own
                // parent.
                if (parent[i] >= 0 && parents[joints[i]] != joints[parent[i]]) throw new IOException("Skin and physics hierarchy differ");
            }
            return new Skin(vertices, parent, heads, model.jointAttributes(8), model.weightAttributes(8), null);
        }
    }

    public record Drape(float[] anchors, float[] heads, float[] xyz) {
        static Drape read(InputStream input, InputStream source, int vertices) throws IOException {
            if (input == null || source == null) throw new IOException("Missing Blender fitted anatomy");
            // Only the source stream is closed here; the fitted stream stays open for the caller.
            try (InputStream reference = source) {
                GlbModel model = GlbModel.read(input);
                JsonObject node = model.physics();
                byte[] expected = HexFormat.of().parseHex(node.get("sourceSha256").getAsString());
                byte[] actual;
                try { actual = MessageDigest.getInstance("SHA-256").digest(reference.readAllBytes()); }
                catch (NoSuchAlgorithmException impossible) { throw new IOException(impossible); }
                // A fitted pose whose stored SHA-256 does not match the digest of the source bytes
                // is rejected.
                if (!Arrays.equals(expected, actual)) throw new IOException("Fitted anatomy is not the current Notch source");
                float[] anchors = GlbModel.array(node, "anchors", 9), heads = GlbModel.array(node, "heads", 60), xyz = model.mesh(0).positions();
                if (xyz.length != vertices * 3) throw new IOException("Fitted anatomy topology mismatch");
                for (float[] group : new float[][]{anchors, heads, xyz}) for (float value : group)
                    if (Math.abs(value) > 256f) throw new IOException("Invalid Blender rest position");
                return new Drape(anchors, heads, xyz);
            }
        }
    }

    private final Skin skin;
    private final boolean referenceFit;
    /**
     * origin moves fitted coordinates into world space; floor holds per-bone minimum vertical
     * offsets from rest; rope holds cord lengths.
     */
    private final double[] anchors, sections, origin = new double[3], floor = new double[20];
    private final double[] rest = new double[60], p = new double[60], old = new double[60], rope = new double[3];
    private int tick;

    public BellySuspensionPhysics(Skin skin, double[] anchors, double[] sections) {
        this(skin, anchors, sections, false);
    }

    public BellySuspensionPhysics(Skin skin, double[] anchors, double[] sections, boolean referenceFit) {
        if (anchors.length != 9 || sections.length < 8 || sections.length % 4 != 0) throw new IllegalArgumentException("Invalid suspension");
        for (double value : anchors) if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite wood anchor");
        for (int i = 0; i < sections.length; i += 4) {
            for (int j = 0; j < 4; j++) if (!Double.isFinite(sections[i + j])) throw new IllegalArgumentException("Nonfinite trunk");
            if (sections[i + 3] < 0 || i > 0 && sections[i] <= sections[i - 4]) throw new IllegalArgumentException("Invalid trunk profile");
        }
        if (skin.drape == null) throw new IllegalArgumentException("A Blender fitted pose is required");
        this.skin = skin; this.anchors = anchors.clone(); this.sections = sections.clone(); this.referenceFit = referenceFit;
        // For example, world anchor (10,70,5) and fitted anchor (0,60,0) give origin (10,10,5).
        for (int i = 0; i < 3; i++) origin[i] = anchors[i] - skin.drape.anchors[i];
        for (int i = 0; i < 60; i++) rest[i] = skin.drape.heads[i] + origin[i % 3];
        // Bones with no weighted vertices keep this value and are never held up by a floor.
        Arrays.fill(floor, -Double.MAX_VALUE);
        for (int vertex = 0; vertex < skin.vertices; vertex++) for (int slot = 0; slot < 8; slot++) {
            int index = vertex * 8 + slot;
            if (skin.weights[index] <= 0) continue;
            int bone = skin.joints[index];
            // A bone must stay high enough that its lowest weighted vertex is no lower than 2.2. A
            // vertex at world y 5 allows the bone to sink 2.8 below rest. A vertex at y 1 forces
            // it at least 1.2 above rest.
            floor[bone] = Math.max(floor[bone], 2.2d - skin.drape.xyz[vertex * 3 + 1] - origin[1]);
        }
        // Each cord gets 0.8 of slack over its rest distance, so it only pulls after the body has
        // dropped.
        for (int i = 0; i < 3; i++) rope[i] = distance(rest, TIES[i] * 3, anchors, i * 3) + .8;
        reset();
    }

    private void reset() {
        tick = 0;
        for (int i = 0; i < 60; i += 3) {
            p[i] = rest[i];
            p[i + 1] = rest[i + 1] + (referenceFit ? 3 : 7);
            p[i + 2] = rest[i + 2] - (referenceFit ? 1 : 2);
        }
        // Copying p into old gives zero initial Verlet velocity.
        System.arraycopy(p, 0, old, 0, 60);
    }

    public double profile(double y, int component) {
        // Linearly interpolates a column by height in column 0 and clamps beyond both ends. With
        // rows at y 0 and 10 whose radii are 1 and 3, y 5 gives f 0.5 and radius 2.
        if (y <= sections[0]) return sections[component];
        int last = sections.length - 4;
        if (y >= sections[last]) return sections[last + component];
        for (int i = 4; i < sections.length; i += 4) if (y <= sections[i]) {
            double f = (y - sections[i - 4]) / (sections[i] - sections[i - 4]);
            return sections[i - 4 + component] * (1 - f) + sections[i + component] * f;
        }
        throw new IllegalStateException("Trunk interpolation");
    }

    public void advance(int target) {
        target = Math.max(0, Math.min(4800, target));
        // Only the current state is kept, so moving backwards replays from the start.
        if (target < tick) reset();
        while (tick < target) step();
    }

    private void step() {
        tick++;
        for (int i = 0; i < 60; i++) {
            // Velocity is implicit in p minus old, damped by 0.962 each tick. Y gets a constant
            // pull of 0.03 and z a small sine sway.
            double velocity = (p[i] - old[i]) * .962d; old[i] = p[i]; p[i] += velocity;
            if (i % 3 == 1) p[i] -= .03;
            if (i % 3 == 2) p[i] += .002 * Math.sin(tick * .041 + i * .27);
        }
        for (int iteration = 0; iteration < 12; iteration++) {
            // Twelve relaxation passes run in order: bone links, springs between bones less than
            // 12 apart at rest, cords, then rest pull, box clamp and floor. The last constraint
            // applied wins.
            for (int child = 1; child < 20; child++) if (skin.parents[child] >= 0) link(child, skin.parents[child], .8);
            for (int a = 0; a < 20; a++) for (int b = a + 1; b < 20; b++) if (distance(rest, a * 3, rest, b * 3) < 12) link(a, b, .30);
            for (int i = 0; i < 3; i++) {
                int b = TIES[i] * 3; double d = distance(p, b, anchors, i * 3);
                // Cords act only when taut, moving the tie point toward its anchor. With d 5 and
                // rope 4, the point moves a fifth of the way.
                if (d > rope[i]) for (int v = 0; v < 3; v++) p[b + v] -= (p[b + v] - anchors[i * 3 + v]) * (d - rope[i]) / d;
            }
            for (int i = 0; i < 20; i++) {
                int o = i * 3;
                p[o] += (rest[o] - p[o]) * .035;
                p[o + 2] += (rest[o + 2] - p[o + 2]) * .025;
                // Each coordinate stays within 5 below and 8 above its rest value.
                for (int v = 0; v < 3; v++) p[o + v] = Math.max(rest[o + v] - 5, Math.min(rest[o + v] + 8, p[o + v]));
                p[o + 1] = Math.max(p[o + 1], rest[o + 1] + floor[i]);
            }
        }
    }

    private void link(int a, int b, double stiffness) {
        int ia = a * 3, ib = b * 3; double d = distance(p, ia, p, ib);
        // Coincident points are skipped to avoid dividing by zero.
        if (d < 1.0E-8) return;
        // Each end takes half of the scaled correction. With rest 2, current 3 and stiffness 0.8,
        // push is 0.133, so the gap shrinks by 0.4 to 2.6.
        double push = (d - distance(rest, ia, rest, ib)) / d * .5 * stiffness;
        for (int i = 0; i < 3; i++) {
            double change = (p[ib + i] - p[ia + i]) * push;
            p[ia + i] += change; p[ib + i] -= change;
        }
    }

    private static double distance(double[] a, int ai, double[] b, int bi) {
        double x = a[ai] - b[bi], y = a[ai + 1] - b[bi + 1], z = a[ai + 2] - b[bi + 2];
        return Math.sqrt(x * x + y * y + z * z);
    }

    public void pose(float[] weights, float[] output) {
        if (weights.length != skin.vertices * 8 || output.length != skin.vertices * 3) throw new IllegalArgumentException("Skin/mesh mismatch");
        double[] point = new double[3];
        for (int vertex = 0; vertex < skin.vertices; vertex++) {
            // Vertices start at their fitted position in world space and then add each weighted
            // bone's displacement from rest.
            for (int i = 0; i < 3; i++) point[i] = skin.drape.xyz[vertex * 3 + i] + origin[i];
            for (int slot = 0; slot < 8; slot++) {
                int index = vertex * 8 + slot, bone = skin.joints[index] * 3; double amount = skin.weights[index];
                if (amount == 0) continue;
                for (int i = 0; i < 3; i++) point[i] += (p[bone + i] - rest[bone + i]) * amount;
            }
            if (referenceFit) emerge(point);
            else { point[1] = Math.max(2, point[1]); double cx = profile(point[1], 1), cz = profile(point[1], 2), limit = profile(point[1], 3) + 2, dx = point[0] - cx, dz = point[2] - cz, radius = Math.hypot(dx, dz); if (radius < limit) { point[0] = cx + dx * limit / Math.max(.001, radius); point[2] = cz + dz * limit / Math.max(.001, radius); } }
            for (int i = 0; i < 3; i++) output[vertex * 3 + i] = (float) point[i];
        }
    }

    public void cord(int tie, double amount, double[] result) {
        // Cord points run linearly from anchor to tie bone. They sag by 0.4 at the midpoint, where
        // amount 0.5 gives a sine of 1, and by none at either end.
        int b = TIES[tie] * 3; double[] end = {p[b], p[b + 1], p[b + 2]}; if (referenceFit) emerge(end);
        for (int i = 0; i < 3; i++) result[i] = anchors[tie * 3 + i] * (1 - amount) + end[i] * amount;
        result[1] -= .4 * Math.sin(Math.PI * amount);
    }

    private void emerge(double[] point) {
        double phase = TreeAttackMotion.smooth(tick / (double) EMERGENCE_TICKS);
        // Scales the point about the second anchor by the smoothed fraction of EMERGENCE_TICKS
        // elapsed.
        for (int i = 0; i < 3; i++) point[i] = anchors[i + 3] + (point[i] - anchors[i + 3]) * phase;
    }

    /**
     * Returns a copy so callers cannot alter the simulation state.
     */
    public double[] points() { return p.clone(); }
}
