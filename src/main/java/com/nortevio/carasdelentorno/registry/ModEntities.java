/*
 * Registers the camouflaged statue's entity type for deferred creation under the mod namespace.
 */
package com.nortevio.carasdelentorno.registry;

import com.nortevio.carasdelentorno.world.CamouflagedStatueEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "theworldisalive");

    /**
     * The hitbox is 0.9 wide and 1.8 tall, clients track the entity up to 128 chunks away, and
     * position updates go out every 2 ticks. The id string passed to build is used for data-fixer
     * lookup.
     */
    public static final RegistryObject<EntityType<CamouflagedStatueEntity>> CAMOUFLAGED_STATUE =
            ENTITIES.register("camouflaged_statue", () -> EntityType.Builder
                    .of(CamouflagedStatueEntity::new, MobCategory.MONSTER)
                    .sized(0.9f, 1.8f)
                    .clientTrackingRange(128)
                    .updateInterval(2)
                    .build("theworldisalive:camouflaged_statue"));

    private ModEntities() {}
}
