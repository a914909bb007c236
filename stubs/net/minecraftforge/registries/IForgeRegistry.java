// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** A registry of values by id. */
public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceLocation getRegistryName();

    ResourceLocation getKey(V value);

    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    boolean containsValue(V value);

    Collection<V> getValues();

    Set<ResourceLocation> getKeys();

    boolean isEmpty();
}
