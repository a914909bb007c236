// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item form of a block. */
public class BlockItem extends Item {
    /**
     * Never places its block, unlike the game.
     */
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        this.id = block.id;
        block.setItem(this);
    }

    /** getBlock. */
    public Block m_40614_() { return block; }
}
