// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /** BYPASSES_INVULNERABILITY: the void and /kill. */
    public static final TagKey<DamageType> f_268738_ = TagData.tag("bypasses_invulnerability", "out_of_world", "generic_kill");

    private DamageTypeTags() {}
}
