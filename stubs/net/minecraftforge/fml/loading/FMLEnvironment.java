// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; ModLoader.load sets it. */
    public static Dist dist = Dist.CLIENT;
    /** True for a normal run; development-only hooks run when false. */
    public static boolean production = true;

    private FMLEnvironment() {}
}
