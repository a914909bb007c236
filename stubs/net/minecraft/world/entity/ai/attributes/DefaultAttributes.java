// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Attributes per living entity type, filled by EntityAttributeCreationEvent. */
public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) throw new IllegalStateException("No attributes registered for entity type " + type);
        return supplier;
    }
}
