/*
 * Shows a modal credits panel with clickable link rows and two close buttons, and remembers across
 * sessions whether it has been dismissed. m_7856_ places the buttons relative to a centred panel
 * origin kept in left and top, and m_88315_ reads the same fields to draw the backdrop, headings,
 * avatars and names before calling the superclass so the added widgets draw over the panel. Avatar
 * images are measured once through sizeOf and cached in a static map, so later frames skip
 * resource reads. Closing through m_7379_ writes a marker file in the config directory, which
 * hasBeenSeen checks lazily and caches in a static flag.
 */
package com.ixreria.theworldisalive.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Credits panel. Every link uses vanilla's confirmation prompt.
 */
public final class CreditsScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MARKER_FILE = "theworldisalive-credits-seen.txt";
    private static final String LOOKOUT_YOUTUBE = "https://www.youtube.com/@Vesper";
    private static final String IXRERIA_CURSEFORGE = "https://www.curseforge.com/members/halden";
    private static final String IXRERIA_PATREON = "https://www.patreon.com/c/halden/membership";
    private static final String IXRERIA_YOUTUBE = "https://www.youtube.com/@Halden";
    private static final String IXRERIA_DISCORD = "https://discord.gg/examplehalden";
    private static final String PKFL_CURSEFORGE = "https://www.curseforge.com/members/orrin";
    private static final String PKFL_YOUTUBE = "https://www.youtube.com/@Orrin";
    private static final String PKFL_DISCORD = "https://discord.gg/exampleorrin";

    static final ResourceLocation ICON_YOUTUBE = icon("youtube");
    static final ResourceLocation ICON_PATREON = icon("patreon");
    static final ResourceLocation ICON_CURSEFORGE = icon("curseforge");
    static final ResourceLocation ICON_DISCORD = icon("discord");
    private static final ResourceLocation AVATAR_LOOKOUT = icon("vesper");
    private static final ResourceLocation AVATAR_IXRERIA = icon("halden");
    private static final ResourceLocation AVATAR_PKFL = icon("orrin");

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 226;
    private static final int MARGIN = 16;
    private static final int COLUMN_WIDTH = 126;
    private static final int COLUMN_GAP = 16;
    private static final int ROW_HEIGHT = 16;
    private static final int ROW_STEP = 20;
    private static final int AVATAR = 24;
    /**
     * Vertical offsets from top: the idea avatar row starts at 48, the developer avatars at 90,
     * and the developer link rows at 118, just below those 24-tall avatars (90 + 24 = 114).
     */
    private static final int IDEA_AVATAR_Y = 48;
    private static final int DEV_AVATAR_Y = 90;
    private static final int DEV_ROWS_Y = 118;
    /**
     * Caches the dimensions of each avatar texture; a null value is stored too, so a missing or
     * unreadable image is looked up only once per session.
     */
    private static final Map<ResourceLocation, int[]> AVATAR_SIZES = new HashMap<>();

    /**
     * Null until hasBeenSeen first checks the disk; afterwards the cached answer is used, so a
     * marker file created or deleted elsewhere goes unnoticed until the game restarts.
     */
    private static Boolean seen;
    private final Screen parent;
    private int left;
    private int top;

    public CreditsScreen(Screen parent) {
        super(Component.m_237113_("Credits"));
        this.parent = parent;
    }

    private static ResourceLocation icon(String name) {
        return new ResourceLocation("theworldisalive", "textures/gui/credits/" + name + ".png");
    }

    public static boolean hasBeenSeen() {
        if (seen == null) {
            seen = Files.exists(markerPath());
        }
        return seen;
    }

    private static void markSeen() {
        // Returning early keeps the file to at most one write per session; seen is set before
        // writing, so even a failed write stops the popup for the rest of the session.
        if (hasBeenSeen()) {
            return;
        }
        seen = true;
        try {
            Files.writeString(markerPath(), "The World is Alive - credits popup already shown.\n");
        } catch (IOException exception) {
            LOGGER.error("Unable to save the credits popup marker", exception);
        }
    }

    private static Path markerPath() {
        return FMLPaths.CONFIGDIR.get().resolve(MARKER_FILE);
    }

    @Override
    protected void m_7856_() {
        // Centres the panel: with f_96543_ at 400, left = (400 - 300) / 2 = 50. A screen narrower
        // than the panel gives a negative origin, and the panel runs past both edges.
        left = (f_96543_ - PANEL_WIDTH) / 2;
        top = (f_96544_ - PANEL_HEIGHT) / 2;
        // With left at 50, columnA is 66 and columnB is 66 + 126 + 16 = 208, so column B ends at
        // 334 = 50 + 300 - 16, matching the left margin.
        int columnA = left + MARGIN;
        int columnB = columnA + COLUMN_WIDTH + COLUMN_GAP;
        int linkLeft = columnA + AVATAR + 8;

        // (AVATAR - ROW_HEIGHT) / 2 = 4 centres the 16-tall row on the 24-tall avatar, and its
        // width fills the rest of the panel: 300 - 32 - 24 - 8 = 236.
        m_142416_(link(linkLeft, top + IDEA_AVATAR_Y + (AVATAR - ROW_HEIGHT) / 2, PANEL_WIDTH - MARGIN * 2 - AVATAR - 8,
                "YouTube  @Vesper", ICON_YOUTUBE, LOOKOUT_YOUTUBE));
        // Columns: HALDEN (CurseForge, Patreon, YouTube, Discord), ORRIN (CurseForge, YouTube, Discord).
        m_142416_(link(columnA, top + DEV_ROWS_Y, COLUMN_WIDTH, "CurseForge", ICON_CURSEFORGE, IXRERIA_CURSEFORGE));
        // Rows step 20 pixels apart, leaving 4 pixels between 16-tall rows; the fourth row ends at
        // top + 194, above the CONTINUE button at top + 200.
        m_142416_(link(columnA, top + DEV_ROWS_Y + ROW_STEP, COLUMN_WIDTH, "Patreon", ICON_PATREON, IXRERIA_PATREON));
        m_142416_(link(columnA, top + DEV_ROWS_Y + ROW_STEP * 2, COLUMN_WIDTH, "YouTube", ICON_YOUTUBE, IXRERIA_YOUTUBE));
        m_142416_(link(columnA, top + DEV_ROWS_Y + ROW_STEP * 3, COLUMN_WIDTH, "Discord", ICON_DISCORD, IXRERIA_DISCORD));
        m_142416_(link(columnB, top + DEV_ROWS_Y, COLUMN_WIDTH, "CurseForge", ICON_CURSEFORGE, PKFL_CURSEFORGE));
        m_142416_(link(columnB, top + DEV_ROWS_Y + ROW_STEP, COLUMN_WIDTH, "YouTube", ICON_YOUTUBE, PKFL_YOUTUBE));
        m_142416_(link(columnB, top + DEV_ROWS_Y + ROW_STEP * 2, COLUMN_WIDTH, "Discord", ICON_DISCORD, PKFL_DISCORD));

        // Both this button and the corner x route to m_7379_, so either one marks the credits as
        // seen before returning to parent.
        m_142416_(new MinimalButton(left + PANEL_WIDTH / 2 - 60, top + PANEL_HEIGHT - 26, 120, 16,
                Component.m_237113_("CONTINUE"), this::m_7379_));
        m_142416_(new MinimalButton(left + PANEL_WIDTH - 26, top + 10, 14, 14,
                Component.m_237113_("x"), this::m_7379_));
    }

    /**
     * Every link row is ROW_HEIGHT tall and opens its URL only through the confirmation prompt,
     * passing this screen along with the URL.
     */
    private MinimalButton link(int x, int y, int width, String label, ResourceLocation icon, String url) {
        return new MinimalButton(x, y, width, ROW_HEIGHT, Component.m_237113_(label), icon,
                () -> ConfirmLinkScreen.m_274480_(url, this, true));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing runs back to front: the full-screen darkening and scanlines, then the panel,
        // text and avatars, and the buttons last.
        m_280273_(graphics);
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xD8000000);
        CreditsStyle.scanlines(graphics, f_96543_, f_96544_);

        // The beat is sampled once per frame, so the corners, section lines, avatar borders and
        // fallback letters all pulse in step.
        float beat = CreditsStyle.heartbeat();
        int pulse = CreditsStyle.lerpColor(CreditsStyle.BLOOD, CreditsStyle.BLOOD_BRIGHT, beat);

        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, CreditsStyle.PANEL_FILL);
        CreditsStyle.border(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT, CreditsStyle.BLOOD_DIM);
        CreditsStyle.corners(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT, 10, pulse);

        int center = left + PANEL_WIDTH / 2;
        // The title blends toward bright red using only 80% of the beat, so it never reaches the
        // full pulse colour.
        graphics.m_280653_(f_96547_, Component.m_237113_("THE WORLD IS ALIVE"), center, top + 12,
                CreditsStyle.lerpColor(0xFFD8CFCD, CreditsStyle.BLOOD_BRIGHT, beat * 0.8F));
        graphics.m_280653_(f_96547_, Component.m_237113_("it is watching you back"), center, top + 24, CreditsStyle.TEXT_DIM);

        section(graphics, "ORIGINAL IDEA  VESPER", top + 38, pulse);
        avatar(graphics, AVATAR_LOOKOUT, "V", left + MARGIN, top + IDEA_AVATAR_Y, pulse);

        section(graphics, "DEVELOPERS", top + DEV_AVATAR_Y - 10, pulse);
        int columnA = left + MARGIN;
        int columnB = columnA + COLUMN_WIDTH + COLUMN_GAP;
        avatar(graphics, AVATAR_IXRERIA, "H", columnA, top + DEV_AVATAR_Y, pulse);
        avatar(graphics, AVATAR_PKFL, "O", columnB, top + DEV_AVATAR_Y, pulse);
        // (AVATAR - 8) / 2 = 8 places 8-pixel-tall text at the vertical middle of the avatar.
        int nameY = top + DEV_AVATAR_Y + (AVATAR - 8) / 2;
        graphics.m_280614_(f_96547_, Component.m_237113_("HALDEN"), columnA + AVATAR + 8, nameY, CreditsStyle.TEXT_BRIGHT, false);
        graphics.m_280614_(f_96547_, Component.m_237113_("ORRIN"), columnB + AVATAR + 8, nameY, CreditsStyle.TEXT_BRIGHT, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void section(GuiGraphics graphics, String label, int y, int pulse) {
        graphics.m_280614_(f_96547_, Component.m_237113_(label), left + MARGIN, y, CreditsStyle.TEXT_DIM, false);
        // The rule starts 6 pixels past the label's measured width and runs to the right margin.
        int lineStart = left + MARGIN + f_96547_.m_92895_(label) + 6;
        int lineEnd = left + PANEL_WIDTH - MARGIN;
        // A label too wide for the panel leaves no room, and then no rule is drawn at all.
        if (lineStart < lineEnd) {
            graphics.m_280509_(lineStart, y + 3, lineEnd, y + 4, CreditsStyle.BLOOD_DIM);
            // The first 12 pixels are repainted in the pulse colour over the dim rule, clipped to
            // lineEnd for short rules.
            graphics.m_280509_(lineStart, y + 3, Math.min(lineEnd, lineStart + 12), y + 4, pulse);
        }
    }

    private void avatar(GuiGraphics graphics, ResourceLocation texture, String fallback, int x, int y, int pulse) {
        graphics.m_280509_(x, y, x + AVATAR, y + AVATAR, 0xFF0B0505);
        int[] size = sizeOf(texture);
        if (size == null) {
            graphics.m_280653_(f_96547_, Component.m_237113_(fallback), x + AVATAR / 2, y + (AVATAR - 8) / 2, pulse);
        } else {
            int inner = AVATAR - 2;
            int drawWidth = inner;
            int drawHeight = inner;
            // The image is fitted inside the 22-pixel inner square keeping its aspect: a 44 by 22
            // image gets drawHeight 22 * 22 / 44 = 11, drawn at y + 1 + (22 - 11) / 2 = y + 6.
            // Math.max keeps a very thin image at least 1 pixel, since 100 by 1 would give 0.
            if (size[0] > size[1]) {
                drawHeight = Math.max(1, inner * size[1] / size[0]);
            } else if (size[1] > size[0]) {
                drawWidth = Math.max(1, inner * size[0] / size[1]);
            }
            // Blending lets transparent pixels show the dark square underneath.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.m_280411_(texture, x + 1 + (inner - drawWidth) / 2, y + 1 + (inner - drawHeight) / 2,
                    drawWidth, drawHeight, 0.0F, 0.0F, 1, 1, 1, 1);
        }
        // The border goes on last, over the image inset by 1, so the frame always stays visible.
        CreditsStyle.border(graphics, x, y, AVATAR, AVATAR, pulse);
    }

    /** Null when the PNG is absent or unreadable; the placeholder letter is drawn instead. */
    @Nullable
    private int[] sizeOf(ResourceLocation texture) {
        // containsKey is needed rather than a null check on get, because failed lookups are cached
        // as null.
        if (AVATAR_SIZES.containsKey(texture)) {
            return AVATAR_SIZES.get(texture);
        }
        int[] size = null;
        Optional<Resource> resource = f_96541_.m_91098_().m_213713_(texture);
        if (resource.isEmpty()) {
            LOGGER.warn("Missing credits avatar {}", texture);
        } else {
            // Only the two dimensions are kept; try-with-resources closes both the stream and the
            // image even when reading fails.
            try (InputStream input = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(input)) {
                size = new int[] {image.m_84982_(), image.m_85084_()};
            } catch (IOException exception) {
                LOGGER.error("Unable to read credits avatar {}", texture, exception);
            }
        }
        // Stored even when null, so a broken avatar logs once instead of every frame.
        AVATAR_SIZES.put(texture, size);
        return size;
    }

    @Override
    public void m_7379_() {
        // Marks the popup as seen before switching back to parent.
        markSeen();
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
