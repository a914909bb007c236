// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Records what is drawn on the GUI, in order; nothing is rasterised. */
public class GuiGraphics {
    public sealed interface Drawn permits Fill, Text {}

    public record Fill(int x1, int y1, int x2, int y2, int color) implements Drawn {}

    public record Text(String text, int x, int y, int color, int width) implements Drawn {}

    private final List<Drawn> drawn = new ArrayList<>();

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color));
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        if (text == null) return 0;
        int width = font.m_92895_(text);
        drawn.add(new Text(text, x, y, color, width));
        return x + width;
    }

    /** Stand-in: everything drawn, oldest first. */
    public List<Drawn> drawn() { return drawn; }
}
