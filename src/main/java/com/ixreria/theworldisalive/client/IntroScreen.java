/*
 * Plays a full-screen intro made of numbered JPEG frames, with a sound, and then switches to the
 * destination screen. The first set-up run loads frame 1, records the start time and starts the
 * sound. Each render then works out which frame matches the elapsed time, copies that frame into
 * one shared dynamic texture and draws it letterboxed. The Skip button, Escape, Enter, Space and
 * the close hook all go through finish, which changes screen only once, and the teardown hook
 * stops the sound and releases the texture.
 */
package com.ixreria.theworldisalive.client;

import com.ixreria.theworldisalive.registry.ModSounds;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class IntroScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Every frame file must be exactly this size: loadFrame rejects any other size, and drawVideo
     * uses these values for the aspect ratio and the source region.
     */
    private static final int VIDEO_WIDTH = 1920;
    private static final int VIDEO_HEIGHT = 1080;
    private static final int FRAME_RATE = 30;
    private static final int FRAME_COUNT = 664;
    /**
     * At 30 frames per second, 664 frames last about 22133 ms, so the last frame stays on screen
     * for the few milliseconds before this limit ends playback.
     */
    private static final long DURATION_MILLIS = 22152L;

    private final Screen destination;
    private DynamicTexture frameTexture;
    private ResourceLocation frameTextureLocation;
    private SoundInstance introSound;
    private long startedAt;
    private int displayedFrame;
    private boolean started;
    private boolean finished;

    public IntroScreen(Screen destination) {
        super(Component.m_237113_("The World is Alive"));
        this.destination = destination;
    }

    @Override
    protected void m_7856_() {
        // The button is added on every run, before the started check, so it comes back whenever
        // the widgets are re-created while the playback state is kept; it sits 12 px from the
        // right edge (92 minus its 80 px width).
        m_142416_(Button.m_253074_(Component.m_237113_("Skip"), button -> finish())
                .m_252987_(f_96543_ - 92, 12, 80, 20)
                .m_253136_());
        if (started) {
            return;
        }

        started = true;
        // If even the first frame cannot be loaded, the intro is skipped and the destination is
        // shown at once.
        if (!loadFrame(1)) {
            finish();
            return;
        }

        displayedFrame = 1;
        // The start time is taken after the first frame has loaded, so decoding it does not eat
        // into playback time.
        startedAt = Util.m_137550_();
        f_96541_.m_91397_().m_120186_();
        introSound = SimpleSoundInstance.m_119755_(ModSounds.INTRO.get(), 1.0F, 1.0F);
        f_96541_.m_91106_().m_120367_(introSound);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Painting the whole screen black first fills the bars left around the letterboxed video.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF000000);
        if (finished || !started) {
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }

        long elapsed = Util.m_137550_() - startedAt;
        if (elapsed >= DURATION_MILLIS) {
            finish();
            return;
        }

        // Elapsed milliseconds map to a 1-based frame number: 1000 ms gives 1 + 30 = 31, and 22151
        // ms gives 665, which is clamped to 664.
        int requestedFrame = Math.min(FRAME_COUNT, 1 + (int) (elapsed * FRAME_RATE / 1000L));
        // A failed load leaves displayedFrame unchanged, so the old picture stays on screen and
        // the same frame is tried again on the next render.
        if (requestedFrame != displayedFrame && loadFrame(requestedFrame)) {
            displayedFrame = requestedFrame;
        }
        drawVideo(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawVideo(GuiGraphics graphics) {
        if (frameTextureLocation == null) {
            return;
        }

        // Fits the 16:9 video inside the screen; on a 1280x1024 screen (aspect 1.25) the width
        // fills, the height is round(1280 / 1.778) = 720, and y = (1024 - 720) / 2 = 152.
        double screenAspect = (double) f_96543_ / f_96544_;
        double videoAspect = (double) VIDEO_WIDTH / VIDEO_HEIGHT;
        int drawWidth;
        int drawHeight;
        if (screenAspect > videoAspect) {
            drawHeight = f_96544_;
            drawWidth = (int) Math.round(drawHeight * videoAspect);
        } else {
            drawWidth = f_96543_;
            drawHeight = (int) Math.round(drawWidth / videoAspect);
        }

        int x = (f_96543_ - drawWidth) / 2;
        int y = (f_96544_ - drawHeight) / 2;
        // The whole 1920x1080 source region is drawn, scaled into the fitted rectangle.
        graphics.m_280411_(frameTextureLocation, x, y, drawWidth, drawHeight,
                0.0F, 0.0F, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_WIDTH, VIDEO_HEIGHT);
    }

    private boolean loadFrame(int frameNumber) {
        // Frame numbers are zero-padded to four digits, so frame 7 reads intro/frame_0007.jpg, and
        // Locale.ROOT keeps the digits ASCII.
        ResourceLocation frame = new ResourceLocation("theworldisalive",
                String.format(Locale.ROOT, "intro/frame_%04d.jpg", frameNumber));
        try (InputStream input = f_96541_.m_91098_().m_215595_(frame);
             NativeImage image = NativeImage.m_85058_(input)) {
            // Throwing here sends a wrong-sized frame to the catch below, where it is logged and
            // reported as not loaded.
            if (image.m_84982_() != VIDEO_WIDTH || image.m_85084_() != VIDEO_HEIGHT) {
                throw new IOException("Unexpected intro frame size: "
                        + image.m_84982_() + "x" + image.m_85084_());
            }
            // The decoded image is closed when the try block ends, so the first frame is copied
            // into a separate image that the new texture keeps; every later frame is copied into
            // that texture's own pixels.
            if (frameTexture == null) {
                NativeImage firstFrame = new NativeImage(VIDEO_WIDTH, VIDEO_HEIGHT, false);
                firstFrame.m_85054_(image);
                frameTexture = new DynamicTexture(firstFrame);
                frameTextureLocation = f_96541_.m_91097_()
                        .m_118490_("theworldisalive_intro", frameTexture);
            } else {
                NativeImage pixels = frameTexture.m_117991_();
                if (pixels == null) {
                    return false;
                }
                pixels.m_85054_(image);
                frameTexture.m_117985_();
            }
            return true;
        } catch (IOException exception) {
            LOGGER.error("Unable to load intro frame {}", frameNumber, exception);
            return false;
        }
    }

    /**
     * The guard lets the button, the keys and the close hook all call finish without switching
     * screens twice.
     */
    private void finish() {
        if (finished) {
            return;
        }

        finished = true;
        f_96541_.m_91152_(destination);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes 256, 257 and 32 are Escape, Enter and Space; they are consumed so the
        // default key handling does not also run.
        if (keyCode == 256 || keyCode == 257 || keyCode == 32) {
            finish();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        finish();
    }

    @Override
    public void m_7861_() {
        // Each field is nulled after release, so a later call does nothing more.
        if (introSound != null) {
            f_96541_.m_91106_().m_120399_(introSound);
            introSound = null;
        }
        if (frameTextureLocation != null) {
            f_96541_.m_91097_().m_118513_(frameTextureLocation);
            frameTextureLocation = null;
            frameTexture = null;
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
