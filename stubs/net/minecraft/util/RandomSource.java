// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.util;

/** A seeded pseudo-random generator (48-bit linear congruential, like java.util.Random). */
public interface RandomSource {
    static RandomSource create(long seed) { return new Lcg(seed); }
    static RandomSource m_216335_(long seed) { return create(seed); }
    static RandomSource create() { return new Lcg(System.nanoTime() ^ Thread.currentThread().getId() * 0x9E3779B97F4A7C15L); }
    static RandomSource m_216327_() { return create(); }

    void setSeed(long seed);
    int next(int bits);

    default int nextInt() { return next(32); }
    default int m_188502_() { return nextInt(); }

    default int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & -bound) == bound) return (int) ((bound * (long) next(31)) >> 31);
        int bits, val;
        do {
            bits = next(31);
            val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
        return val;
    }
    default int m_188503_(int bound) { return nextInt(bound); }

    default float nextFloat() { return next(24) * 0x1.0p-24f; }
    default float m_188501_() { return nextFloat(); }

    default double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }
    default double m_188500_() { return nextDouble(); }

    final class Lcg implements RandomSource {
        private static final long MULTIPLIER = 0x5DEECE66DL, ADDEND = 0xBL, MASK = (1L << 48) - 1;
        private long seed;

        Lcg(long seed) { setSeed(seed); }

        @Override public synchronized void setSeed(long seed) { this.seed = (seed ^ MULTIPLIER) & MASK; }

        @Override public synchronized int next(int bits) {
            seed = (seed * MULTIPLIER + ADDEND) & MASK;
            return (int) (seed >>> (48 - bits));
        }
    }
}
