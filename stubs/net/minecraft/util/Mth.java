// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /**
     * The game's sin and cos read a 65536-entry table; these return exact Math values.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float m_14031_(float a) { return sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float m_14089_(float a) { return cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static float m_14116_(float v) { return sqrt(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static float m_14154_(float v) { return abs(v); }

    public static int floor(float v) { return (int) Math.floor(v); }
    public static int m_14143_(float v) { return floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int m_14107_(double v) { return floor(v); }

    public static int clamp(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    public static int m_14045_(int v, int min, int max) { return clamp(v, min, max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static float m_14036_(float v, float min, float max) { return clamp(v, min, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return clamp(v, min, max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static float m_14179_(float delta, float start, float end) { return lerp(delta, start, end); }

    /** An angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float w = deg % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }
    public static float m_14177_(float deg) { return wrapDegrees(deg); }

    /** Interpolates between two angles in degrees along the shorter way round. */
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
    public static float m_14189_(float delta, float start, float end) { return rotLerp(delta, start, end); }

    /** Moves an angle towards a target angle by at most maxStep degrees, the shorter way round. */
    public static float approachDegrees(float current, float target, float maxStep) {
        float diff = wrapDegrees(target - current);
        return current + clamp(diff, -maxStep, maxStep);
    }
    public static float m_14148_(float current, float target, float maxStep) { return approachDegrees(current, target, maxStep); }
}
