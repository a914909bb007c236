// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85849_() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.removeLast();
    }

    public Pose m_85850_() { return poses.getLast(); }

    public void m_85837_(double x, double y, double z) {
        poses.getLast().pose.translate((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) { poses.getLast().pose.translate(x, y, z); }

    public void m_85841_(float x, float y, float z) {
        Pose top = poses.getLast();
        top.pose.scale(x, y, z);
        // Normals take the inverse scale; a uniform scale leaves their direction alone.
        if (x == y && y == z) {
            if (x < 0.0F) top.normal.scale(-1.0F);
        } else {
            // The game also scales these by the inverse cube root of the three factors' product;
            // this stub does not.
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void m_252781_(Quaternionf rotation) {
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** Stand-in: depth of the stack, 1 when every push was popped. */
    public int depth() { return poses.size(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { return pose; }

        public Matrix3f m_252943_() { return normal; }
    }
}
