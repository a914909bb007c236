// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values by id. Filled by the stand-in's loaders with {@link #register}. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The value with this id, or null. */
    T get(ResourceLocation id);

    /** The id of this value, or null when it is not registered. */
    ResourceLocation getKey(T value);

    Set<ResourceLocation> keySet();

    default boolean containsKey(ResourceLocation id) { return keySet().contains(id); }
    default boolean m_7804_(ResourceLocation id) { return containsKey(id); }

    /** The registered holder for a key of this registry. */
    java.util.Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default HolderGetter<T> asLookup() { return this::getHolder; }
    default HolderGetter<T> m_255303_() { return asLookup(); }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).put(id, value);
        return value;
    }
}
