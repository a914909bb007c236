// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
    @Override public ShortTag copy() { return this; }
    @Override public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "s"; }
}
