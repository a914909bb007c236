// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;

/** Builds the member lists of the stand-in's tags. */
final class TagData {
    private TagData() {}

    static <T> TagKey<T> tag(String name, String... members) {
        Set<String> ids = new HashSet<>();
        for (String member : members) ids.add(member.contains(":") ? member : "minecraft:" + member);
        return new TagKey<>(name.contains(":") ? name : "minecraft:" + name, ids);
    }
}
