// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    /** Sets the cursor mode of the window and puts the pointer at (x, y). */
    public static void m_84833_(long window, int mode, double x, double y) {
        GLFW.glfwSetCursorPos(window, x, y);
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, mode);
    }
}
