// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = java.util.Objects.requireNonNull(value, "Null string not allowed"); }

    public static StringTag valueOf(String value) { return new StringTag(value); }
    public static StringTag m_129297_(String value) { return valueOf(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public StringTag copy() { return this; }
    @Override public String getAsString() { return value; }

    /** Quoted form, as in stringified NBT. */
    public static String quote(String s) {
        // This stub always quotes with double quotes; the game's quoteAndEscape switches to single
        // quotes when a double quote appears before any single one, so output can differ.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    @Override public String toString() { return quote(value); }
    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
