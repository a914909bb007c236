// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.sounds;

/** The game's own background music; stopping it ends the current piece. */
public class MusicManager {
    private int stops;

    public void m_120186_() { stops++; }

    /** Stand-in: how many times the game's music was stopped. */
    public int stops() { return stops; }
}
