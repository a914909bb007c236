// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.systems;

/** Render state as last set; the frame loop writes the fog the events decided. */
public class RenderSystem {
    private static final float[] fogColor = {0.0F, 0.0F, 0.0F, 1.0F};
    private static float fogStart;
    private static float fogEnd = 1.0F;

    public static void setShaderFogColor(float red, float green, float blue) {
        fogColor[0] = red;
        fogColor[1] = green;
        fogColor[2] = blue;
        fogColor[3] = 1.0F;
    }

    public static float[] getShaderFogColor() { return fogColor.clone(); }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float getShaderFogEnd() { return fogEnd; }
}
