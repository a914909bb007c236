// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Records what is drawn on the GUI, in order; nothing is rasterised. */
public class GuiGraphics {
    public sealed interface Drawn permits Fill, Text, Blit {}

    public record Blit(net.minecraft.resources.ResourceLocation texture, int x, int y, int width, int height, float[] color) implements Drawn {}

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

    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};

    /**
     * Shadow is ignored, unlike the game, which draws a drop shadow when it is true.
     */
    public void m_280614_(Font font, net.minecraft.network.chat.Component text, int x, int y, int color, boolean shadow) {
        m_280488_(font, text.getString(), x, y, color);
    }

    public void m_280653_(Font font, net.minecraft.network.chat.Component text, int x, int y, int color) {
        m_280488_(font, text.getString(), x - font.m_92852_(text) / 2, y, color);
    }

    /**
     * The u, v and size arguments are ignored, unlike the game, which draws that region of the
     * texture.
     */
    public void m_280411_(net.minecraft.resources.ResourceLocation texture, int x, int y, int width, int height,
                          float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        drawn.add(new Blit(texture, x, y, width, height, color.clone()));
    }

    public void m_280246_(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    /** Stand-in: everything drawn, oldest first. */
    public List<Drawn> drawn() { return drawn; }
}
