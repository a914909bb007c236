// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.tags;

import java.util.Set;

/**
 * A named tag and the ids of what it holds (the game's own tag data, fixed in the stand-in).
 * Members are matched by registry id, e.g. "minecraft:oak_log".
 */
public final class TagKey<T> {
    private final String location;
    private final Set<String> members;

    public TagKey(String location, Set<String> members) {
        this.location = location;
        this.members = Set.copyOf(members);
    }

    /** The tag's name, e.g. "minecraft:logs". */
    public String location() { return location; }

    public boolean contains(String id) { return members.contains(id); }

    @Override public String toString() { return "TagKey[" + location + "]"; }
}
