/*
 * Keeps the mouse grabbed and the pointer hidden whenever the game is in play, and gives it back
 * once play stops. At the end of every client tick, gameplay means a player exists, no screen is
 * open and m_91302_ is true. While that holds, capture runs on every tick; once it stops, release
 * runs a single time, guarded by managingGameplayCursor. The transparent GLFW cursor is created
 * once and then reused.
 */
package com.nortevio.carasdelentorno.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;

@Mod.EventBusSubscriber(modid = "theworldisalive", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientMouseCapture {
    /**
     * GLFW cursor handle, where 0 means not yet created. A failed creation also stays 0, so the
     * next call tries again.
     */
    private static long invisibleCursor;
    /**
     * Set by capture and cleared by release. It stops release from touching the cursor on ticks
     * outside gameplay when this class never took it.
     */
    private static boolean managingGameplayCursor;

    private ClientMouseCapture() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        boolean gameplay = minecraft.f_91074_ != null
                && minecraft.f_91080_ == null
                && minecraft.m_91302_();
        if (gameplay) {
            // Capture repeats every gameplay tick, so it re-applies the grab and cursor if
            // something else changed them.
            capture(minecraft);
        } else if (managingGameplayCursor) {
            release(minecraft);
        }
    }

    private static void capture(Minecraft minecraft) {
        if (!minecraft.f_91067_.m_91600_()) {
            minecraft.f_91067_.m_91601_();
        }

        long window = minecraft.m_91268_().m_85439_();
        // Raw mouse motion is switched on only when GLFW supports it and the m_232123_ option is
        // true.
        if (GLFW.glfwRawMouseMotionSupported()
                && (Boolean) minecraft.f_91066_.m_232123_().m_231551_()) {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_RAW_MOUSE_MOTION, GLFW.GLFW_TRUE);
        }
        // When the cursor is not already disabled, m_84833_ is called with DISABLED mode and the
        // window centre, computed as half the width and half the height.
        if (GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_DISABLED) {
            double centerX = minecraft.m_91268_().m_85443_() / 2.0D;
            double centerY = minecraft.m_91268_().m_85444_() / 2.0D;
            InputConstants.m_84833_(window, GLFW.GLFW_CURSOR_DISABLED, centerX, centerY);
            minecraft.f_91067_.m_91599_();
        }
        long cursor = invisibleCursor();
        if (cursor != 0L) {
            GLFW.glfwSetCursor(window, cursor);
        }
        LinuxNativeCursorHider.hide(window);
        managingGameplayCursor = true;
    }

    private static void release(Minecraft minecraft) {
        long window = minecraft.m_91268_().m_85439_();
        // Release undoes capture: the native hider is reverted, the default cursor is restored by
        // passing 0, and m_91602_ runs if m_91600_ is true.
        LinuxNativeCursorHider.show();
        GLFW.glfwSetCursor(window, 0L);
        if (minecraft.f_91067_.m_91600_()) {
            minecraft.f_91067_.m_91602_();
        }
        managingGameplayCursor = false;
    }

    private static long invisibleCursor() {
        if (invisibleCursor != 0L) {
            return invisibleCursor;
        }
        // A single RGBA pixel with every byte zero makes a fully transparent 1×1 cursor with its
        // hotspot at (0, 0). GLFW copies the image during creation, so the struct can be freed at
        // once in the finally block.
        ByteBuffer pixels = BufferUtils.createByteBuffer(4);
        pixels.put(0, (byte) 0).put(1, (byte) 0).put(2, (byte) 0).put(3, (byte) 0);
        GLFWImage image = GLFWImage.malloc();
        try {
            image.width(1).height(1).pixels(pixels);
            invisibleCursor = GLFW.glfwCreateCursor(image, 0, 0);
        } finally {
            image.free();
        }
        return invisibleCursor;
    }
}
