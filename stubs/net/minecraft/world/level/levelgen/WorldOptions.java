// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

/** World creation options; the server asks it for the seed of a new world. */
public class WorldOptions {
    public static long randomSeed() {
        return ThreadLocalRandom.current().nextLong();
    }
}
