// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** Turns JSON data into a value (the stand-in decodes JSON only). */
@FunctionalInterface
public interface Codec<A> {
    /** Decodes the value; malformed data throws IllegalArgumentException. */
    A decodeJson(JsonElement json);

    /** fieldOf: this codec applied to one named field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        return json -> {
            JsonElement field = json.get(name);
            // Throws here; real codecs return an error result instead.
            if (field == null) throw new IllegalArgumentException("No key " + name + " in " + json);
            return decodeJson(field);
        };
    }
}
