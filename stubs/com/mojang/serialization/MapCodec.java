// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** Reads a value out of the fields of a JSON object. */
@FunctionalInterface
public interface MapCodec<A> {
    A decode(JsonObject json);

    /** forGetter: this field as one part of a record of type O. */
    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        // The getter is ignored; real codecs need it to encode.
        return new RecordCodecBuilder<>(this::decode);
    }
}
