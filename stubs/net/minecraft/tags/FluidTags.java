// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /** WATER. */
    public static final TagKey<Fluid> f_13131_ = TagData.tag("water", "water", "flowing_water");
    /** LAVA. */
    public static final TagKey<Fluid> f_13132_ = TagData.tag("lava", "lava", "flowing_lava");

    private FluidTags() {}
}
