// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.network.syncher;

/** One kind of synched value. */
public final class EntityDataSerializer<T> {
    EntityDataSerializer() {}

    public EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); }
}
