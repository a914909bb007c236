// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** A registry value together with its key. */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();
    default Optional<ResourceKey<T>> m_203543_() { return unwrapKey(); }

    default boolean m_203565_(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
