// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.levelgen;

/** The noise state of a generator; the flat terrain needs none. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
