// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A named block-state property with a fixed, ordered set of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, Collection<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
        if (this.values.isEmpty()) throw new IllegalArgumentException("Property " + name + " has no values");
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return valueClass; }
    public Collection<T> getPossibleValues() { return values; }

    /** The text form of a value, as written in block-state NBT. */
    public abstract String getName(T value);

    /** Parses the text form back; empty when it names no value of this property. */
    public Optional<T> getValue(String text) {
        for (T value : values) if (getName(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    /**
     * Equality is identity here; the game compares properties by name and value class.
     */
    @Override public String toString() { return name; }
}
