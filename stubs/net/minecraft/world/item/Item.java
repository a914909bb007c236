// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    /** The registry name, e.g. "minecraft:bucket"; set by Items or by the registry that registers it. */
    public String id = "minecraft:unregistered";

    private final int maxStackSize;
    private final boolean fireResistant;
    /**
     * Enchanted stacks get no higher rarity here, unlike the game.
     */
    private final Rarity rarity;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.fireResistant = properties.fireResistant;
        this.rarity = properties.rarity;
    }

    @Override public Item m_5456_() { return this; }

    /** getMaxStackSize. */
    public int m_41459_() { return maxStackSize; }

    /** isFireResistant. */
    public boolean m_41475_() { return fireResistant; }

    /** getRarity of a stack of this item. */
    public Rarity m_41460_(ItemStack stack) { return rarity; }

    /** getUseDuration: how many ticks using it takes; 0 = not a held use. */
    public int m_8105_(ItemStack stack) { return 0; }

    /** getUseAnimation. */
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    /** use: right-click in the air; plain items do nothing. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Edible items are not started either, unlike the game.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** finishUsingItem: called when the use duration runs out; returns what stays in the hand. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) { return stack; }

    @Override public String toString() { return id; }

    public static class Properties {
        int maxStackSize = 64;
        boolean fireResistant;
        Rarity rarity = Rarity.COMMON;

        /** stacksTo. */
        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** fireResistant. */
        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }

        /** rarity. */
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
