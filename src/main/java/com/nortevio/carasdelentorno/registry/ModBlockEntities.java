/*
 * Registers the mod's two block entity types, each bound to exactly one block that may hold it.
 */
package com.nortevio.carasdelentorno.registry;

import com.nortevio.carasdelentorno.world.FaceCoreBlockEntity;
import com.nortevio.carasdelentorno.world.GiantHandBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "theworldisalive");

    /**
     * The block is fetched inside the supplier, so it must already exist when this runs; Forge
     * fills the block registry before the block entity type registry. Passing null to build
     * attaches no data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<FaceCoreBlockEntity>> FACE_CORE =
            BLOCK_ENTITIES.register("face_core", () -> BlockEntityType.Builder
                    .of(FaceCoreBlockEntity::new, ModBlocks.FACE_CORE.get())
                    .build(null));

    public static final RegistryObject<BlockEntityType<GiantHandBlockEntity>> GIANT_HAND =
            BLOCK_ENTITIES.register("giant_hand", () -> BlockEntityType.Builder
                    .of(GiantHandBlockEntity::new, ModBlocks.GIANT_HAND_ANCHOR.get())
                    .build(null));

    private ModBlockEntities() {}
}
