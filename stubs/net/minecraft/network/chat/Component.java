// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.network.chat;

/** A chat text: literal text, or a translation key (shown as the key, there are no language files). */
public interface Component {
    String getString();

    static Component literal(String text) { return new Text(text); }
    static Component m_237113_(String text) { return literal(text); }
    static Component translatable(String key) { return new Text(key); }

    record Text(String text) implements Component {
        public Text { java.util.Objects.requireNonNull(text); }
        @Override public String getString() { return text; }
        @Override public String toString() { return text; }
    }
}
