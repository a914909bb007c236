// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public byte getId() { return TAG_END; }
    @Override public void write(DataOutput out) {}
    @Override public EndTag copy() { return this; }
    @Override public String toString() { return "END"; }
}
