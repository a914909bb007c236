// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * A null id with a blank name is accepted here; authlib throws.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    @Override public boolean equals(Object o) {
        return o instanceof GameProfile other && java.util.Objects.equals(id, other.id) && java.util.Objects.equals(name, other.name);
    }
    @Override public int hashCode() { return java.util.Objects.hash(id, name); }
    @Override public String toString() { return "GameProfile[" + id + ", " + name + "]"; }
}
