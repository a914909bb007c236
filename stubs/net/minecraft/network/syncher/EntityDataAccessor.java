// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.network.syncher;

public final class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    public int m_135015_() { return id; }
    public EntityDataSerializer<T> m_135016_() { return serializer; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof EntityDataAccessor<?> other && other.id == id;
    }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return "<entity data: " + id + ">"; }
}
