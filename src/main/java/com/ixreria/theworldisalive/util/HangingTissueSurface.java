package com.ixreria.theworldisalive.util;

/** Texture coordinates of tube and tissue surfaces on the guts texture. */
public final class HangingTissueSurface {
    private HangingTissueSurface() {}

    /** Around the tube: the fraction of a turn spans the texture's width once. */
    public static float u(float aroundFraction) {
        // Clamped rather than wrapped, so the closing seam (fraction 1) keeps its own value 1
        // instead of jumping back to 0.
        return Math.max(0.0F, Math.min(1.0F, aroundFraction));
    }

    /** Along the tube: the texture is mirrored every unit, so v has no seam at any length. */
    public static float v(double alongLength) {
        // A triangle wave: 0 → 1 over the first unit, back to 0 over the second. For example
        // 0.3 gives 0.3, 1.3 gives 0.7 and 2.3 gives 0.3 again. Negative lengths mirror too.
        double phase = Math.abs(alongLength) % 2.0;
        // A phase of exactly 1 takes the first branch. Both branches give 1 there, so the peak has
        // no jump.
        return (float) (phase <= 1.0 ? phase : 2.0 - phase);
    }
}
