// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot roll must pass. */
public interface LootItemCondition extends Predicate<LootContext> {
    /**
     * Conditions as written in loot JSON: an array of objects naming their "condition" type. The
     * stand-in knows no condition types, so only an empty array decodes.
     */
    Codec<LootItemCondition[]> ARRAY_CODEC = json -> {
        if (!json.isJsonArray()) throw new IllegalArgumentException("Conditions must be an array: " + json);
        for (JsonElement entry : json.getAsJsonArray()) {
            String type = entry.isJsonObject() && entry.getAsJsonObject().has("condition")
                    ? entry.getAsJsonObject().get("condition").getAsString() : String.valueOf(entry);
            throw new IllegalArgumentException("Unsupported loot condition " + type);
        }
        return new LootItemCondition[0];
    };
}
