// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.List;

/** Collects the narration lines a widget gives. */
public class NarrationElementOutput {
    private final List<String> lines = new ArrayList<>();

    public void add(String line) { lines.add(line); }

    public List<String> lines() { return lines; }
}
