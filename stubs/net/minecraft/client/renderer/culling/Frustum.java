// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

import net.minecraft.world.phys.AABB;

/** The view volume of a frame, relative to the camera position. */
public class Frustum {
    private final FrustumIntersection planes;
    private double camX, camY, camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        planes = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    public void m_113002_(double x, double y, double z) {
        camX = x;
        camY = y;
        camZ = z;
    }

    public boolean m_113029_(AABB box) {
        return planes.testAab((float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
            (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
