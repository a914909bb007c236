// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

/** An int within [minimum, maximum]. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType TOO_LOW =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Integer must not be less than " + ((Object[]) v)[0] + ", found " + ((Object[]) v)[1]));
    private static final DynamicCommandExceptionType TOO_HIGH =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Integer must not be more than " + ((Object[]) v)[0] + ", found " + ((Object[]) v)[1]));

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        if (max < min) throw new IllegalArgumentException("max " + max + " < min " + min);
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < minimum) {
            reader.setCursor(start);
            throw TOO_LOW.createWithContext(reader, new Object[] { minimum, value });
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw TOO_HIGH.createWithContext(reader, new Object[] { maximum, value });
        }
        return value;
    }

    @Override
    public String toString() {
        // Always names both bounds, unlike Brigadier, which writes integer() or integer(min) when
        // the bounds are the int limits.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
