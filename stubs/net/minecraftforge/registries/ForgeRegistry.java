// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/** Values kept in registration order, found by id ("namespace:path") or by the value itself. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Map<String, ResourceLocation> ids = new LinkedHashMap<>();
    private final Map<String, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final Consumer<ForgeRegistry<V>> bootstrap;
    private final BiConsumer<ResourceLocation, V> onAdd;
    private boolean bootstrapped;

    /** bootstrap adds the game's own entries before anything else is read or added; onAdd runs for every entry. */
    ForgeRegistry(ResourceLocation name, Consumer<ForgeRegistry<V>> bootstrap, BiConsumer<ResourceLocation, V> onAdd) {
        this.name = name;
        this.bootstrap = bootstrap;
        this.onAdd = onAdd;
    }

    static String id(ResourceLocation location) {
        return location.m_135827_() + ":" + location.m_135815_();
    }

    /** Adds a value under an id; an id or value may be added only once. */
    public synchronized void register(ResourceLocation key, V value) {
        ensureBootstrapped();
        if (value == null) throw new NullPointerException("Null value for " + id(key) + " in " + id(name));
        String id = id(key);
        if (values.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + id(name));
        if (keys.containsKey(value)) throw new IllegalStateException("Value for " + id + " is already registered as "
                + id(keys.get(value)) + " in registry " + id(name));
        ids.put(id, key);
        values.put(id, value);
        keys.put(value, key);
        if (onAdd != null) onAdd.accept(key, value);
    }

    synchronized void ensureBootstrapped() {
        if (!bootstrapped) {
            bootstrapped = true;
            if (bootstrap != null) bootstrap.accept(this);
        }
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        ensureBootstrapped();
        return keys.get(value);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        ensureBootstrapped();
        // An unknown id gives null in this stub, whereas the game's block and item registries give
        // their default entry, air.
        return values.get(id(key));
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        ensureBootstrapped();
        return values.containsKey(id(key));
    }

    @Override
    public synchronized boolean containsValue(V value) {
        ensureBootstrapped();
        return keys.containsKey(value);
    }

    @Override
    public synchronized Collection<V> getValues() {
        ensureBootstrapped();
        return Collections.unmodifiableList(new ArrayList<>(values.values()));
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        ensureBootstrapped();
        return Collections.unmodifiableSet(new LinkedHashSet<>(ids.values()));
    }

    @Override
    public synchronized boolean isEmpty() {
        ensureBootstrapped();
        return values.isEmpty();
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + id(name) + "]";
    }
}
