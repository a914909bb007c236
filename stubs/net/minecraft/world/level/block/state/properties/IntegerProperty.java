// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, List<Integer> values) { super(name, Integer.class, values); }

    public static IntegerProperty create(String name, int min, int max) {
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range " + min + ".." + max + " for " + name);
        List<Integer> values = new ArrayList<>();
        for (int value = min; value <= max; value++) values.add(value);
        return new IntegerProperty(name, values);
    }

    @Override public String getName(Integer value) { return value.toString(); }
}
