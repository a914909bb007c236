package com.ixreria.theworldisalive.util;

import net.minecraft.world.phys.Vec3;

/**
 * Stable orientation for a ring of points around a curve.
 *
 * <p>The normal always forms an orthonormal frame with the curve direction.
 * A previous normal keeps adjacent rings aligned instead of letting the side
 * axis snap discontinuously when the tangent changes.</p>
 */
public final class TubeSurfaceFrame {

    public static Vec3 normal(Vec3 tangent, Vec3 previous) {
        if (previous != null) {
            // The previous normal is projected onto the plane perpendicular to the tangent, which
            // assumes tangent is unit length.
            Vec3 projected = previous.m_82546_(tangent.m_82490_(previous.m_82526_(tangent)));
            if (projected.m_82556_() > 1.0e-10) return projected.m_82541_();
        }

        // The seed axis is switched when the tangent is nearly vertical, which keeps the cross
        // product from collapsing to zero.
        Vec3 seed = Math.abs(tangent.f_82480_) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        return tangent.m_82537_(seed).m_82541_();
    }

    private TubeSurfaceFrame() {
    }
}
