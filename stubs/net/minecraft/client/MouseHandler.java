// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client;

/** Whether the game holds the mouse (cursor hidden, moves turn the view). */
public class MouseHandler {
    private boolean grabbed;
    private int centred;

    public boolean m_91600_() { return grabbed; }

    /**
     * Grabs even unfocused, unlike the game.
     */
    public void m_91601_() { grabbed = true; }

    public void m_91602_() { grabbed = false; }

    /** Forgets the pointer's last place, so the next move is measured from the centre. */
    public void m_91599_() { centred++; }
}
