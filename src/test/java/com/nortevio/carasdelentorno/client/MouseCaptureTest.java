package com.nortevio.carasdelentorno.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.SinglePlayer;
import net.minecraft.network.chat.Component;

/** In play the mouse is captured through GLFW with the window's handle; a screen releases it; with no display nothing breaks. */
class MouseCaptureTest {
    @Test
    void captureAndReleaseReachGlfwWithoutADisplay(@TempDir Path dir) {
        SinglePlayer game = SinglePlayer.open(dir);
        List<Integer> errors = new ArrayList<>();
        // The lambda only collects error codes. The previous callback is put back in finally.
        GLFWErrorCallback previous = GLFW.glfwSetErrorCallback((code, description) -> errors.add(code));
        try {
            game.tick();
            assertFalse(game.client.f_91067_.m_91600_(), "not captured while the window has no focus");
            game.client.setWindowActive(true);
            game.tick();
            assertTrue(game.client.f_91067_.m_91600_());
            // GLFW got the calls and refused them: it has no display to work with here.
            assertTrue(errors.contains(GLFW.GLFW_NOT_INITIALIZED), errors.toString());
            game.client.m_91152_(new Screen(Component.m_237113_("Paused")) { });
            game.tick();
            assertFalse(game.client.f_91067_.m_91600_());
        } finally {
            GLFW.glfwSetErrorCallback(previous);
            game.client.setWindowActive(false);
            game.client.m_91152_(null);
            game.close();
        }
    }
}
