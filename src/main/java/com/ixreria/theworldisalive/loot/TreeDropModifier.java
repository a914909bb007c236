/*
 * A global loot modifier that empties the drops of blocks in the BlockTags f_13106_ tag whenever
 * DayTwoController.shouldWithholdDrops approves for that level and position. Loot from any other
 * block, or loot lacking a block state or origin, passes through unchanged.
 */
package com.ixreria.theworldisalive.loot;

import com.ixreria.theworldisalive.world.DayTwoController;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/**
 * Clears the drops of broken logs wherever DayTwoController withholds them.
 */
public final class TreeDropModifier extends LootModifier {
    /**
     * Reads only the base loot conditions through codecStart; the modifier has no fields of its
     * own.
     */
    public static final Codec<TreeDropModifier> CODEC = RecordCodecBuilder.create(instance -> codecStart(instance).apply(instance, TreeDropModifier::new));
    public TreeDropModifier(LootItemCondition[] conditions) { super(conditions); }

    /**
     * Edits the generated list in place and returns that same list.
     */
    @Override protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        BlockState state = context.m_78953_(LootContextParams.f_81461_);
        Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
        // Both context parameters can be absent, so either null exits early with the loot
        // untouched.
        if (state == null || origin == null || !state.m_204336_(BlockTags.f_13106_)) return generatedLoot;
        // Takes the block that holds the origin, so (10.5, 64.5, -2.5) maps to (10, 64, -3).
        BlockPos pos = BlockPos.m_274446_(origin);
        // Clearing instead of replacing the list keeps the returned object identical to the one
        // given.
        if (DayTwoController.shouldWithholdDrops(context.m_78952_(), pos)) generatedLoot.clear();
        return generatedLoot;
    }

    /**
     * Returns the codec that Forge uses to read this modifier from its JSON definition.
     */
    @Override public Codec<? extends IGlobalLootModifier> codec() { return CODEC; }
}
