// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    /** ORIGIN: where the loot is made, e.g. a broken block's centre. */
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("minecraft:origin");
    /** BLOCK_STATE: the broken block's state. */
    public static final LootContextParam<BlockState> f_81461_ = new LootContextParam<>("minecraft:block_state");

    private LootContextParams() {}
}
