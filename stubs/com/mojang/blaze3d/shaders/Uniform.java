// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.shaders;

/** A shader uniform holding its values. */
public class Uniform {
    private final float[] values;

    public Uniform(float[] values) {
        this.values = values.clone();
    }

    public void m_5985_(float value) { values[0] = value; }

    /** Stand-in: the uniform's current values. */
    public float[] values() { return values.clone(); }
}
