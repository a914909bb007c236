// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    /** The registry name, e.g. "minecraft:water". */
    public String id = "minecraft:empty";

    /** defaultFluidState. */
    public abstract FluidState m_76145_();

    /** is(TagKey). */
    public boolean m_205067_(TagKey<Fluid> tag) { return tag.contains(id); }

    /** The block that shows this fluid in the world (air for none). */
    protected abstract BlockState createLegacyBlock(FluidState state);

    @Override public String toString() { return "Fluid{" + id + "}"; }
}
