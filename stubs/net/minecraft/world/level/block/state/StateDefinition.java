// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Every state an owner (a block) can take: one state for each combination of its properties'
 * values, built once, the first being the default until the owner registers another.
 */
public final class StateDefinition<O, S> {
    private final List<S> states;

    private StateDefinition(List<S> states) {
        this.states = states;
    }

    public List<S> getPossibleStates() { return states; }
    public S any() { return states.get(0); }

    public static final class Builder<O, S> {
        private final O owner;
        /**
         * Properties stay in the order added and may have a single value here. The game sorts them
         * by name and rejects a property with fewer than two values.
         */
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        /** add: the owner's states vary over these properties too. */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.containsKey(property.getName()))
                    throw new IllegalArgumentException("Duplicate property " + property.getName() + " on " + owner);
                properties.put(property.getName(), property);
            }
            return this;
        }

        /** Builds every combination; the factory makes one state from its values. */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> property : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> combo : combos) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                        copy.put(property, value);
                        next.add(copy);
                    }
                }
                combos = next;
            }
            List<S> states = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) states.add(factory.apply(owner, java.util.Collections.unmodifiableMap(combo)));
            return new StateDefinition<>(List.copyOf(states));
        }
    }
}
