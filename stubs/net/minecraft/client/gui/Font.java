// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.gui;

/** A fixed glyph table: most characters 6 pixels wide with spacing, a few narrow ones less. */
public class Font {
    /**
     * Section-sign formatting codes are counted as glyphs here; the game skips them.
     */
    public int m_92895_(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += advance(cp);
            i += Character.charCount(cp);
        }
        return width;
    }

    public int m_92852_(net.minecraft.network.chat.Component text) { return m_92895_(text.getString()); }

    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += advance(cp);
            if (width > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    private static int advance(int cp) {
        return switch (cp) {
            case '!', '.', ',', ':', ';', 'i', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case ' ', 'I', 't', '[', ']' -> 4;
            case '"', '(', ')', '*', '{', '}', '<', '>', 'f', 'k' -> 5;
            default -> 6;
        };
    }
}
