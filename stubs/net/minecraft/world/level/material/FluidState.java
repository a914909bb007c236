// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid at some level (8 = a full source) in a block. */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean falling) { this(type, amount, falling, amount == 8); }

    FluidState(Fluid type, int amount, boolean falling, boolean source) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
        this.source = source;
    }

    /** getType. */
    public Fluid m_76152_() { return type; }

    /** isEmpty. */
    public boolean m_76178_() { return type == Fluids.f_76191_; }

    /** isSource. */
    public boolean m_76170_() { return !m_76178_() && source; }

    /** getAmount. */
    public int m_76186_() { return amount; }

    /** Whether it falls (the "falling" flag of a fluid level). */
    public boolean isFalling() { return falling; }

    /** is(TagKey). */
    public boolean m_205070_(TagKey<Fluid> tag) { return type.m_205067_(tag); }

    /** createLegacyBlock: the block state that holds this fluid. */
    public BlockState m_76188_() { return type.createLegacyBlock(this); }

    @Override public String toString() { return type.id + (m_76178_() ? "" : source ? "[source]" : "[amount=" + amount + (falling ? ",falling" : "") + "]"); }
}
