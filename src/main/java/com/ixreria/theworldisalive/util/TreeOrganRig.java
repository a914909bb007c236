package com.ixreria.theworldisalive.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Procedural pose for the tree belly mesh; the skin file only supplies the vertex and bone counts.
 */
public final class TreeOrganRig {
    private final int count;
    private final int bones;

    private TreeOrganRig(int count, int bones) {
        this.count = count;
        this.bones = bones;
    }

    public int vertices() {
        return count;
    }

    public int bones() {
        return bones;
    }

    public static TreeOrganRig read(InputStream input) throws IOException {
        BellySuspensionPhysics.Skin skin = BellySuspensionPhysics.Skin.read(input);
        // The bone count is the length of the parents array.
        return new TreeOrganRig(skin.vertices(), skin.parents().length);
    }

    /**
     * Poses the belly mesh in place from its hanging pose to its resting pose, then lifts it to the current
     * drop height.
     * @param vertices x/y/z normalized mesh positions, overwritten with the posed positions
     * @param matrices scratch buffer, at least three floats per bone
     * @param scalePixels mesh scale
     * @param ageTick local age in ticks
     * @param dropPixels settling distance
     */
    public void pose(float[] vertices, float[] matrices, double scalePixels, double ageTick, double dropPixels) {
        // The mesh must match the skin's vertex count, and the scratch buffer must hold three
        // floats per bone.
        if (vertices.length != count * 3 || matrices.length < bones * 3) {
            throw new IllegalArgumentException("Rig/mesh mismatch");
        }
        // Rousing runs from tick 18 to 102 and settling from tick 62 to 122.
        double rouse = TreeAttackMotion.smooth((ageTick - 18.0) / 84.0);
        double settle = TreeAttackMotion.smooth((ageTick - 62.0) / 60.0);
        double unit = scalePixels / 18.0;
        double lowest = Double.POSITIVE_INFINITY;
        double pitch = Math.toRadians(86.0) * rouse;
        // Yaw is held at 0, so the yaw terms leave x and the pitched y unchanged.
        double yaw = 0.0;
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        for (int i = 0; i < count; i++) {
            int v = i * 3;
            double x = vertices[v] * scalePixels * (1.0 + 0.7 * rouse);
            double y = vertices[v + 1] * scalePixels;
            double z = vertices[v + 2] * scalePixels;
            double pitchY = y * cosPitch - z * sinPitch;
            double pitchZ = y * sinPitch + z * cosPitch;
            double rotatedX = x * cosYaw - pitchY * sinYaw;
            double rotatedY = x * sinYaw + pitchY * cosYaw;
            double lateralPhase = rotatedX / unit * 0.16 + pitchZ / unit * 0.11;
            rotatedY += unit * (0.8 * rouse * Math.sin(rotatedX / unit * 0.14)
                    + 0.3 * settle * Math.sin(ageTick * 0.06 + lateralPhase));
            pitchZ += unit * (1.2 * rouse * Math.sin(rotatedX / unit * 0.12)
                    + 0.28 * settle * Math.cos(ageTick * 0.05 + lateralPhase * 0.8));
            vertices[v] = (float) rotatedX;
            vertices[v + 1] = (float) rotatedY;
            // Starts 10 units out along z and ends 5 units in as rousing completes.
            vertices[v + 2] = (float) (pitchZ - 5.0 * unit * rouse + 10.0 * unit * (1.0 - rouse));
            lowest = Math.min(lowest, vertices[v + 1]);
        }
        // The whole mesh is shifted so its lowest vertex sits 0.08 above the drop height plus the
        // damped bounce.
        double raise = TreeAttackMotion.dropHeight(ageTick, dropPixels)
                + Math.abs(TreeAttackMotion.settle(ageTick)) * 0.55;
        for (int i = 1; i < vertices.length; i += 3) {
            vertices[i] += (float) (raise - lowest + 0.08);
        }
    }
}
