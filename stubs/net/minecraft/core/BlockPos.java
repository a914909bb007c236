// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final BlockPos f_121853_ = ZERO;

    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS, X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    // Packing: x in the top 26 bits, z in the next 26, y in the low 12 (all two's complement).
    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public long m_121878_() { return asLong(); }

    public static BlockPos of(long packed) {
        int x = (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }
    public static BlockPos m_122022_(long packed) { return of(packed); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos m_274561_(double x, double y, double z) { return containing(x, y, z); }
    public static BlockPos containing(Vec3 v) { return containing(v.f_82479_, v.f_82480_, v.f_82481_); }
    public static BlockPos m_274446_(Vec3 v) { return containing(v); }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    public BlockPos m_7918_(int dx, int dy, int dz) { return offset(dx, dy, dz); }
    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos m_121955_(Vec3i v) { return offset(v); }
    public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    public BlockPos m_121996_(Vec3i v) { return subtract(v); }

    public BlockPos relative(Direction d, int n) {
        return n == 0 ? this : new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
    }
    public BlockPos m_5484_(Direction d, int n) { return relative(d, n); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos m_121945_(Direction d) { return relative(d); }

    public BlockPos above() { return relative(Direction.UP, 1); }
    public BlockPos m_7494_() { return above(); }
    public BlockPos above(int n) { return relative(Direction.UP, n); }
    public BlockPos m_6630_(int n) { return above(n); }
    public BlockPos below() { return relative(Direction.DOWN, 1); }
    public BlockPos m_7495_() { return below(); }
    public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos m_6625_(int n) { return below(n); }
    public BlockPos north() { return relative(Direction.NORTH, 1); }
    public BlockPos m_122012_() { return north(); }
    public BlockPos south() { return relative(Direction.SOUTH, 1); }
    public BlockPos m_122019_() { return south(); }
    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }
    public BlockPos m_122020_(int n) { return south(n); }
    public BlockPos east() { return relative(Direction.EAST, 1); }
    public BlockPos m_122029_() { return east(); }
    public BlockPos west() { return relative(Direction.WEST, 1); }
    public BlockPos m_122024_() { return west(); }

    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
    public BlockPos m_175288_(int y) { return atY(y); }

    public BlockPos immutable() { return this; }
    public BlockPos m_7949_() { return immutable(); }

    /** Every position in the box spanned by the two corners; one mutable cursor is reused. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        long total = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        int sx = x1 - x0 + 1, sy = y1 - y0 + 1;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;
            @Override public boolean hasNext() { return index < total; }
            @Override public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                long i = index++;
                int x = (int) (i % sx), y = (int) ((i / sx) % sy), z = (int) (i / ((long) sx * sy));
                return cursor.set(x0 + x, y0 + y, z0 + z);
            }
        };
    }
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) { return betweenClosed(a, b); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos m_122178_(int x, int y, int z) { return set(x, y, z); }
        public MutableBlockPos setY(int y) { this.y = y; return this; }
        public MutableBlockPos m_142448_(int y) { return setY(y); }

        @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public BlockPos relative(Direction d, int n) { return new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n); }
        @Override public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }
        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
