/*
 * Declares the mod's blocks in a Forge deferred register under the theworldisalive namespace. Each
 * block comes from a supplier that copies the properties of a vanilla block and then sets two more
 * with constant lambdas. Forge runs the suppliers only when the register fires, so each
 * RegistryObject holds nothing before that.
 */
package com.ixreria.theworldisalive.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    /**
     * This must stay above the entries because static fields initialize in textual order, and each
     * entry below calls BLOCKS.register while it is being initialized.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister
            .create(ForgeRegistries.BLOCKS, "theworldisalive");

    /**
     * Each entry copies properties from a vanilla block with m_60926_. It then passes m_60953_ a
     * lambda that returns the same number for every state (15 here) and passes m_60991_ a
     * three-argument lambda that returns true for any state, level and position.
     */
    public static final RegistryObject<Block> SACRED_WOOD = BLOCKS.register("sacred_wood",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50011_)
                    .m_60953_(s -> 15).m_60991_((s, l, p) -> true)));

    public static final RegistryObject<Block> SACRED_GREEN_LEAVES = BLOCKS.register("sacred_green_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)
                    .m_60953_(s -> 10).m_60991_((s, l, p) -> true)));

    public static final RegistryObject<Block> SACRED_CLOUD = BLOCKS.register("sacred_cloud",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50542_)
                    .m_60953_(s -> 15).m_60991_((s, l, p) -> true)));

    /**
     * Only this entry adds m_60955_(), and only this one is an anonymous Block subclass rather
     * than a plain Block, RotatedPillarBlock or LeavesBlock.
     */
    public static final RegistryObject<Block> SACRED_BLOOD = BLOCKS.register("sacred_blood",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50504_)
                    .m_60955_()
                    .m_60953_(s -> 10)
                    .m_60991_((s, l, p) -> true)) {
                // This override ignores the state, level, position and context, so every call
                // gives the same box. The fifth argument, 14.0, is lower than the 16.0 used for
                // the other upper bounds.
                @Override
                public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                        CollisionContext context) {
                    return Block.m_49796_(0.0, 0.0, 0.0, 16.0, 14.0, 16.0);
                }
            });

    /**
     * All three leaf entries copy from the same vanilla block, f_50050_. Green and red pass 10 to
     * m_60953_, while orange passes 12.
     */
    public static final RegistryObject<Block> SACRED_RED_LEAVES = BLOCKS.register("sacred_red_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)
                    .m_60953_(s -> 10).m_60991_((s, l, p) -> true)));
    public static final RegistryObject<Block> SACRED_ORANGE_LEAVES = BLOCKS.register("sacred_orange_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)
                    .m_60953_(s -> 12).m_60991_((s, l, p) -> true)));

    /**
     * The class only holds static fields, so nothing constructs it.
     */
    private ModBlocks() {
    }
}
