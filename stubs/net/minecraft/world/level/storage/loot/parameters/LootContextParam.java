// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.storage.loot.parameters;

/** A named value a loot context can carry, of type T. */
public final class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return "<parameter " + name + ">"; }
}
