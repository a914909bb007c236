// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int trackingRange;
    private final int updateInterval;
    private final boolean fireImmune;
    private final boolean serialize;
    private final String id;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int trackingRange,
                      int updateInterval, boolean fireImmune, boolean serialize, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.trackingRange = trackingRange;
        this.updateInterval = updateInterval;
        this.fireImmune = fireImmune;
        this.serialize = serialize;
        this.id = id;
    }

    /** A new entity of this type in the level (not yet added to it). */
    public T m_20615_(Level level) { return factory.m_20721_(this, level); }

    public MobCategory m_20674_() { return category; }
    public EntityDimensions m_20680_() { return dimensions; }
    public int m_20681_() { return trackingRange; }
    public int m_20682_() { return updateInterval; }
    public boolean m_20672_() { return fireImmune; }
    public boolean m_20584_() { return serialize; }

    /** The registry name given to the builder, e.g. "theworldisalive:eye". */
    public static ResourceLocation m_20613_(EntityType<?> type) { return new ResourceLocation(type.id); }

    public String m_20675_() {
        // The key is parsed from the id string given to build; in the game it is the name the type
        // is registered under, which that id does not set.
        ResourceLocation key = m_20613_(this);
        return "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    @Override public String toString() { return id; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int trackingRange = 5;
        private int updateInterval = 3;
        private boolean fireImmune;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return m_20704_(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }
        public Builder<T> sized(float width, float height) { return m_20699_(width, height); }

        public Builder<T> m_20702_(int range) { trackingRange = range; return this; }
        public Builder<T> clientTrackingRange(int range) { return m_20702_(range); }

        public Builder<T> m_20717_(int ticks) { updateInterval = ticks; return this; }
        public Builder<T> updateInterval(int ticks) { return m_20717_(ticks); }

        public Builder<T> m_20719_() { fireImmune = true; return this; }

        /** Entities of the type are not written when their level is saved. */
        public Builder<T> m_20698_() { serialize = false; return this; }

        /**
         * This only stores the id; when serialize is set, the game's build also looks the id up
         * among the data fixer's entity types.
         */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions, trackingRange, updateInterval, fireImmune, serialize, id);
        }
        public EntityType<T> build(String id) { return m_20712_(id); }
    }
}
