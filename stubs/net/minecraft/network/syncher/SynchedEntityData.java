// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

/** Values an entity shares with clients, each under a numbered accessor declared per class. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** Ids continue after the highest id the class or any superclass declared. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) { parent = LAST_ID.get(c); break; }
            }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return serializer.m_135021_(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (values.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        values.put(id, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        int id = accessor.m_135015_();
        if (!values.containsKey(id)) throw new IllegalArgumentException("Unknown data value " + accessor + " for " + entity.getClass().getSimpleName());
        return (T) values.get(id);
    }

    /** Stores the value; when it differs from the old one the entity hears of the change. */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        T old = m_135370_(accessor);
        if (!Objects.equals(old, value)) {
            // Only the entity's callback runs here; the game also marks the value dirty so it is
            // sent to clients.
            values.put(accessor.m_135015_(), value);
            entity.m_7350_(accessor);
        }
    }
}
