// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Looks registry entries up by key. */
public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }
    default Holder.Reference<T> m_255043_(ResourceKey<T> key) { return getOrThrow(key); }
}
