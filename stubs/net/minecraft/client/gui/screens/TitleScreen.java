// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu the game opens at start. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.m_237113_("Minecraft")); }

    @Override
    public boolean m_7043_() { return false; }
}
