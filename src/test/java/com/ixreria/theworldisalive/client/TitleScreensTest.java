package com.ixreria.theworldisalive.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.SinglePlayer;

/** The intro on the first title screen, the credits it leads to, and the support banner after them. */
class TitleScreensTest {
    @Test
    void introThenCreditsThenSupportBanner(@TempDir Path dir) {
        SinglePlayer game = SinglePlayer.open(dir);
        Minecraft mc = game.client;
        try {
            // Setting the title screen is not enough on its own. One tick later the intro has
            // taken its place, because no credits marker exists in the fresh directory.
            mc.m_91152_(new TitleScreen());
            game.tick();
            // The intro shows frame 1 in its own texture and plays its sound.
            IntroScreen intro = assertInstanceOf(IntroScreen.class, mc.f_91080_);
            assertTrue(introPlaying(mc));
            assertTrue(blits(mc.lastGui()).stream().anyMatch(b -> b.texture().m_135815_().startsWith("dynamic/theworldisalive_intro")));
            click(mc, "Skip");
            // Skipped: the sound stops and, the credits unseen, they come next.
            assertFalse(introPlaying(mc));
            CreditsScreen credits = assertInstanceOf(CreditsScreen.class, mc.f_91080_);
            assertFalse(intro.m_7043_() || credits.m_7043_());
            game.tick();
            // One tick after the credits open, exactly three portrait textures are drawn, one for
            // each of the three names.
            assertEquals(3, blits(mc.lastGui()).stream().filter(b -> b.texture().m_135815_().matches("textures/gui/credits/(vesper|halden|orrin).png")).count());

            // A link asks first; the prompt returns to the credits.
            click(mc, "Discord");
            // The link does not open directly. A confirmation screen carrying the URL comes first.
            ConfirmLinkScreen prompt = assertInstanceOf(ConfirmLinkScreen.class, mc.f_91080_);
            assertTrue(prompt.url().contains("discord"), prompt.url());
            click(mc, "Open");
            assertTrue(prompt.accepted());
            // The same credits instance comes back, not a new one.
            assertEquals(credits, mc.f_91080_);

            // Continue writes the marker and returns to the title, which now carries the banner.
            click(mc, "CONTINUE");
            assertTrue(Files.exists(dir.resolve("config/theworldisalive-credits-seen.txt")));
            TitleScreen title = assertInstanceOf(TitleScreen.class, mc.f_91080_);
            AbstractWidget banner = title.widgets().stream().filter(SupportBanner.class::isInstance).findFirst().orElseThrow();
            // The banner still leads back to the credits after the marker is written. The press
            // lands 4 and 12 pixels inside its corner.
            banner.m_6375_(banner.m_252754_() + 4, banner.m_252907_() + 12, 0);
            assertInstanceOf(CreditsScreen.class, mc.f_91080_);

            // Enter and Escape skip an intro too.
            for (int key : new int[] {257, 256}) {
                // Each pass opens a fresh intro over the same title, so the key must return to
                // exactly that screen.
                mc.m_91152_(new IntroScreen(title));
                mc.f_91080_.m_7933_(key, 0, 0);
                assertEquals(title, mc.f_91080_);
            }
        } finally {
            game.close();
        }
    }

    /**
     * Matches the sound by its full location string, so a sound merely containing "intro" does not
     * count.
     */
    private static boolean introPlaying(Minecraft mc) {
        return mc.m_91106_().playing().stream().anyMatch(s -> s.location().toString().equals("theworldisalive:intro"));
    }

    private static List<GuiGraphics.Blit> blits(GuiGraphics gui) {
        return gui.drawn().stream().filter(GuiGraphics.Blit.class::isInstance).map(GuiGraphics.Blit.class::cast).toList();
    }

    /** A click in the middle of the current screen's first widget with that label. */
    private static void click(Minecraft mc, String label) {
        // Labels match exactly and case-sensitively ("CONTINUE" but "Skip"). A missing label fails
        // the test through orElseThrow.
        AbstractWidget widget = mc.f_91080_.widgets().stream().filter(w -> w.m_6035_().getString().equals(label)).findFirst().orElseThrow();
        mc.f_91080_.m_6375_(widget.m_252754_() + 2, widget.m_252907_() + 2, 0);
    }

}
