// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A 16x16 column of blocks; chunk x/z are block x/z shifted right by 4. */
public class ChunkPos {
    public final int x, z;
    public final int f_45578_, f_45579_;

    public ChunkPos(int x, int z) {
        this.x = x; this.z = z;
        this.f_45578_ = x; this.f_45579_ = z;
    }
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
    public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }

    /** x in the low 32 bits, z in the high 32 bits. */
    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }
    public static long m_45589_(int x, int z) { return asLong(x, z); }
    public long toLong() { return asLong(x, z); }
    public long m_45588_() { return toLong(); }

    public int getMinBlockX() { return x << 4; }
    public int m_45604_() { return getMinBlockX(); }
    public int getMinBlockZ() { return z << 4; }
    public int m_45605_() { return getMinBlockZ(); }

    @Override public boolean equals(Object o) { return this == o || o instanceof ChunkPos c && c.x == x && c.z == z; }
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
