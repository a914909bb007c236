// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client;

/** One option's current value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T m_231551_() { return value; }

    /**
     * Stores any value unchecked, unlike the game.
     */
    public void m_231514_(T value) { this.value = value; }
}
