/*
 * Declares the mod's two blocks for deferred registration, and each block is built only when Forge
 * fills the block registry. The anchor's hardness of -1 is what makes it unbreakable, and its
 * resistance of 3,600,000 keeps explosions from removing it.
 */
package com.nortevio.carasdelentorno.registry;

import com.nortevio.carasdelentorno.world.FaceCoreBlock;
import com.nortevio.carasdelentorno.world.GiantHandAnchorBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "theworldisalive");

    /**
     * Starts from stone's properties, then replaces stone's hardness and blast resistance with 3
     * and 9.
     */
    public static final RegistryObject<Block> FACE_CORE = BLOCKS.register("face_core",
            () -> new FaceCoreBlock(BlockBehaviour.Properties.copy(Blocks.STONE)
                    .strength(3.0f, 9.0f)));

    /**
     * Non-solid, non-occluding anchor block with no collision; unbreakable.
     */
    public static final RegistryObject<Block> GIANT_HAND_ANCHOR = BLOCKS.register(
            "giant_hand_anchor",
            () -> new GiantHandAnchorBlock(BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0f, 3_600_000.0f)));

    private ModBlocks() {}
}
