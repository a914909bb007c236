/*
 * Registers one item whose use is controlled by FinaleSequence. Starting to use the item first
 * asks canConsumeSeed, which can refuse the use. When the use finishes, consumeSeed decides
 * whether one item leaves the stack.
 */
package com.ixreria.theworldisalive.registry;

import com.ixreria.theworldisalive.world.FinaleSequence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister
            .create(ForgeRegistries.ITEMS, "theworldisalive");

    /**
     * The constructor reference serves as the supplier, so the SacredSeed is built only when the
     * item registry fires.
     */
    public static final RegistryObject<Item> SACRED_SEED = ITEMS.register("sacred_seed",
            SacredSeed::new);

    private ModItems() {
    }

    private static final class SacredSeed extends Item {
        SacredSeed() {
            // Passes 1 to m_41487_, calls m_41486_() and sets Rarity.EPIC, all on one Properties
            // object.
            super(new Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
        }

        @Override
        public int m_8105_(ItemStack stack) {
            // Returns 32 for every stack, whatever it holds.
            return 32;
        }

        @Override
        public UseAnim m_6164_(ItemStack stack) {
            return UseAnim.EAT;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // The refusal check runs only when level.f_46443_ is false and the player is a
            // ServerPlayer. For any other level or player, this method always goes on to m_6672_.
            if (!level.f_46443_
                    && player instanceof ServerPlayer serverPlayer
                    && !FinaleSequence.canConsumeSeed(serverPlayer)) {
                // Returns the held stack in the m_19100_ holder and never calls m_6672_.
                return InteractionResultHolder.m_19100_(player.m_21120_(hand));
            }
            // m_6672_ is called before the stack from player.m_21120_(hand) is returned in the
            // m_19096_ holder.
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(player.m_21120_(hand));
        }

        @Override
        public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity consumer) {
            // consumeSeed is called only for a ServerPlayer. The stack loses one item through
            // m_41774_(1) only when consumeSeed returns true, and the same stack object is
            // returned in every case.
            if (consumer instanceof ServerPlayer player && FinaleSequence.consumeSeed(player)) {
                stack.m_41774_(1);
            }
            return stack;
        }
    }
}
