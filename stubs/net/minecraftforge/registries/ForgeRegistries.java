// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.loot.IGlobalLootModifier;

/**
 * The registries, in filling order (blocks first, items second, the rest after). Each holds the game's own
 * entries under their minecraft: ids from its first use; blocks are also put in BuiltInRegistries.BLOCK.
 */
public final class ForgeRegistries {
    private static final List<ForgeRegistry<?>> ORDER = new ArrayList<>();
    private static final Map<Object, ForgeRegistry<?>> BY_KEY = new HashMap<>();

    /**
     * The game's own blocks, items and sound events are copied in here on a registry's first use,
     * from Blocks.BY_ID and the public static fields of Items and SoundEvents, rather than filled
     * by the game's bootstrap.
     */
    public static final IForgeRegistry<Block> BLOCKS = make("block",
            r -> Blocks.BY_ID.forEach((id, block) -> r.register(new ResourceLocation(id), block)),
            (id, block) -> {
                block.id = id.toString();
                if (BuiltInRegistries.BLOCK.get(id) == null && BuiltInRegistries.BLOCK.getKey(block) == null) {
                    BuiltInRegistries.BLOCK.put(id, block);
                }
            });
    public static final IForgeRegistry<Item> ITEMS = make("item",
            r -> fromFields(r, Items.class, Item.class, item -> item.id.equals("minecraft:unregistered") ? null : new ResourceLocation(item.id)),
            (id, item) -> item.id = id.toString());
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event",
            r -> fromFields(r, SoundEvents.class, SoundEvent.class, SoundEvent::getLocation), null);
    /**
     * Particle, entity and block entity types start empty in this stub, while the game's
     * registries already hold the vanilla types.
     */
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make("particle_type", null, null);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type", null, null);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("block_entity_type", null,
            (id, type) -> type.id = id.toString());

    private ForgeRegistries() {}

    public static final class Keys {
        public static final ResourceKey<IForgeRegistry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                key("forge", "global_loot_modifier_serializers", (id, codec) -> net.minecraftforge.common.loot.LootModifierManager
                        .registerCodec(id.toString(), (Codec<? extends IGlobalLootModifier>) codec));

        private Keys() {}
    }

    private static <V> ForgeRegistry<V> make(String name, Consumer<ForgeRegistry<V>> vanilla, BiConsumer<ResourceLocation, V> onAdd) {
        ForgeRegistry<V> registry = new ForgeRegistry<>(new ResourceLocation("minecraft", name), vanilla, onAdd);
        ORDER.add(registry);
        return registry;
    }

    /** The holder class's public static fields of the value type, under the id each value keeps. */
    private static <V> void fromFields(ForgeRegistry<V> registry, Class<?> holder, Class<V> type, Function<V, ResourceLocation> id) {
        for (Field f : holder.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !type.isAssignableFrom(f.getType())) continue;
            try {
                V value = type.cast(f.get(null));
                ResourceLocation key = value == null ? null : id.apply(value);
                if (key != null && !registry.containsValue(value) && !registry.containsKey(key)) registry.register(key, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R> ResourceKey<R> key(String namespace, String path, BiConsumer<ResourceLocation, Object> onAdd) {
        ResourceLocation name = new ResourceLocation(namespace, path);
        ResourceKey<R> key = (ResourceKey) ResourceKey.m_135788_(name);
        ForgeRegistry<?> registry = new ForgeRegistry<>(name, null, (BiConsumer) onAdd);
        ORDER.add(registry);
        BY_KEY.put(key, registry);
        return key;
    }

    @SuppressWarnings("unchecked")
    static <B> ForgeRegistry<B> byKey(ResourceKey<?> key) {
        ForgeRegistry<?> registry = BY_KEY.get(key);
        if (registry == null) throw new IllegalArgumentException("No registry for key " + key);
        return (ForgeRegistry<B>) registry;
    }

    static List<ForgeRegistry<?>> allInOrder() {
        return List.copyOf(ORDER);
    }
}
