/*
 * Registers TreeDropModifier's codec in Forge's global loot modifier serializer registry under
 * theworldisalive:tree_drops. Loot modifier data that names that id is decoded with this codec.
 */
package com.ixreria.theworldisalive.registry;

import com.ixreria.theworldisalive.loot.TreeDropModifier;
import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModLootModifiers {
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS = DeferredRegister
            .create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "theworldisalive");

    public static final RegistryObject<Codec<TreeDropModifier>> TREE_DROPS = LOOT_MODIFIERS.register(
            "tree_drops",
            () -> TreeDropModifier.CODEC);

    private ModLootModifiers() {
    }
}
