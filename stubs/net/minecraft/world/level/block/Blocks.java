// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The game's own blocks that the mod names, each with its usual id and settings. */
public final class Blocks {
    private static final Map<String, Block> BY_ID_MUTABLE = new LinkedHashMap<>();
    /** Every block made here, by id, in creation order (for the registries). */
    public static final Map<String, Block> BY_ID = Collections.unmodifiableMap(BY_ID_MUTABLE);

    public static final Block f_50016_ = reg("air", new AirBlock(Properties.of().mapColor(MapColor.NONE).air().noCollission().replaceable().noLootTable()));
    public static final Block f_50069_ = reg("stone", new Block(rock(1.5F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block STONE = f_50069_;
    public static final Block f_50228_ = reg("diorite", new Block(rock(1.5F, 6.0F).mapColor(MapColor.QUARTZ)));
    public static final Block f_50334_ = reg("andesite", new Block(rock(1.5F, 6.0F).mapColor(MapColor.STONE)));
    /**
     * Grass block here is a plain block with one state. The game's grass block has a snowy
     * property and spreads onto nearby dirt.
     */
    public static final Block f_50440_ = reg("grass_block", new Block(rock(0.6F, 0.6F).mapColor(MapColor.GRASS)));
    public static final Block f_50493_ = reg("dirt", new Block(rock(0.5F, 0.5F).mapColor(MapColor.DIRT)));
    public static final Block f_50546_ = reg("coarse_dirt", new Block(rock(0.5F, 0.5F).mapColor(MapColor.DIRT)));
    public static final Block f_50599_ = reg("podzol", new Block(rock(0.5F, 0.5F).mapColor(MapColor.PODZOL)));
    public static final Block f_50652_ = reg("cobblestone", new Block(rock(2.0F, 6.0F).mapColor(MapColor.STONE)));
    public static final Block f_50752_ = reg("bedrock", new Block(rock(-1.0F, 3600000.0F).mapColor(MapColor.STONE)));
    public static final Block f_49990_ = reg("water", new LiquidBlock(Fluids.f_76193_, liquid(0).mapColor(MapColor.WATER)));
    public static final Block f_49991_ = reg("lava", new LiquidBlock(Fluids.f_76195_, liquid(15).mapColor(MapColor.FIRE)));
    public static final Block f_49993_ = reg("red_sand", new Block(rock(0.5F, 0.5F).mapColor(MapColor.COLOR_ORANGE)));
    /**
     * Gravel is a plain block here and never falls. The game's gravel drops when nothing is below
     * it; red sand, above, behaves the same way in the game.
     */
    public static final Block f_49994_ = reg("gravel", new Block(rock(0.6F, 0.6F).mapColor(MapColor.STONE)));
    public static final Block f_49999_ = reg("oak_log", new RotatedPillarBlock(rock(2.0F, 2.0F).mapColor(MapColor.WOOD)));
    public static final Block f_50001_ = reg("birch_log", new RotatedPillarBlock(rock(2.0F, 2.0F).mapColor(MapColor.SAND)));
    public static final Block f_50011_ = reg("oak_wood", new RotatedPillarBlock(rock(2.0F, 2.0F).mapColor(MapColor.WOOD)));
    public static final Block f_50050_ = reg("oak_leaves", new LeavesBlock(rock(0.2F, 0.2F).mapColor(MapColor.PLANT).noOcclusion()));
    public static final Block f_50052_ = reg("birch_leaves", new LeavesBlock(rock(0.2F, 0.2F).mapColor(MapColor.PLANT).noOcclusion()));
    public static final Block f_50034_ = reg("grass", new Block(plant().mapColor(MapColor.PLANT)));
    public static final Block f_50359_ = reg("tall_grass", new Block(plant().mapColor(MapColor.PLANT)));
    public static final Block f_50062_ = reg("sandstone", new Block(rock(0.8F, 0.8F).mapColor(MapColor.SAND)));
    public static final Block f_50064_ = reg("cut_sandstone", new Block(rock(0.8F, 0.8F).mapColor(MapColor.SAND)));
    public static final Block f_50080_ = reg("obsidian", new Block(rock(50.0F, 1200.0F).mapColor(MapColor.COLOR_BLACK)));
    public static final Block f_50083_ = reg("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE).noCollission().replaceable().noLootTable().lightLevel(s -> 15)));
    public static final Block f_50108_ = reg("red_wool", new Block(rock(0.8F, 0.8F).mapColor(MapColor.COLOR_RED)));
    public static final Block f_50109_ = reg("black_wool", new Block(rock(0.8F, 0.8F).mapColor(MapColor.COLOR_BLACK)));
    /** One snow layer: two sixteenths high, nothing to collide with, replaced when built over. */
    public static final Block f_50125_ = reg("snow", new Shaped(rock(0.1F, 0.1F).mapColor(MapColor.SNOW).noOcclusion().replaceable(),
            Block.m_49796_(0, 0, 0, 16, 2, 16), Shapes.empty()));
    public static final Block f_50127_ = reg("snow_block", new Block(rock(0.2F, 0.2F).mapColor(MapColor.SNOW)));
    /**
     * This fence has one state and its shape is only the centre post, with a collision 24
     * sixteenths high. The game's fence has north, east, south, west and waterlogged properties,
     * and its shape grows arms toward the neighbours it joins.
     */
    public static final Block f_50132_ = reg("oak_fence", new Shaped(rock(2.0F, 3.0F).mapColor(MapColor.WOOD).noOcclusion(),
            Block.m_49796_(6, 0, 6, 10, 16, 10), Block.m_49796_(6, 0, 6, 10, 24, 10)));
    public static final Block f_50134_ = reg("netherrack", new Block(rock(0.4F, 0.4F).mapColor(MapColor.NETHER)));
    public static final Block f_50136_ = reg("soul_soil", new Block(rock(0.5F, 0.5F).mapColor(MapColor.COLOR_BROWN)));
    public static final Block f_50137_ = reg("basalt", new RotatedPillarBlock(rock(1.25F, 4.2F).mapColor(MapColor.COLOR_BLACK)));
    /**
     * This portal is a plain block with one state. The game's nether portal has an axis property
     * and breaks when its frame is no longer whole.
     */
    public static final Block f_50142_ = reg("nether_portal", new Block(Properties.of().mapColor(MapColor.NONE).noCollission().strength(-1.0F, 0.0F).noLootTable().lightLevel(s -> 11)));
    public static final Block f_50148_ = reg("orange_stained_glass", new Block(rock(0.3F, 0.3F).mapColor(MapColor.COLOR_ORANGE).noOcclusion()));
    public static final Block f_50207_ = reg("gray_stained_glass", new Block(rock(0.3F, 0.3F).mapColor(MapColor.COLOR_GRAY).noOcclusion()));
    public static final Block f_50214_ = reg("red_stained_glass", new Block(rock(0.3F, 0.3F).mapColor(MapColor.COLOR_RED).noOcclusion()));
    public static final Block f_50195_ = reg("mycelium", new Block(rock(0.6F, 0.6F).mapColor(MapColor.COLOR_PURPLE)));
    public static final Block f_50197_ = reg("nether_bricks", new Block(rock(2.0F, 6.0F).mapColor(MapColor.NETHER)));
    public static final Block f_50257_ = reg("end_portal", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).noCollission().strength(-1.0F, 3600000.0F).noLootTable().lightLevel(s -> 15)));
    /**
     * This frame has one state and one 13-sixteenths shape. The game's frame has facing and eye
     * properties, and its outline grows when an eye is set in it.
     */
    public static final Block f_50258_ = reg("end_portal_frame", new Shaped(rock(-1.0F, 3600000.0F).mapColor(MapColor.COLOR_GREEN).lightLevel(s -> 1),
            Block.m_49796_(0, 0, 0, 16, 13, 16), Block.m_49796_(0, 0, 0, 16, 13, 16)));
    public static final Block f_50287_ = reg("white_terracotta", new Block(rock(1.25F, 4.2F).mapColor(MapColor.TERRACOTTA_WHITE)));
    public static final Block f_50330_ = reg("redstone_block", new Block(rock(5.0F, 6.0F).mapColor(MapColor.FIRE)));
    public static final Block f_50354_ = reg("packed_ice", new Block(rock(0.5F, 0.5F).mapColor(MapColor.ICE)));
    public static final Block f_50375_ = reg("barrier", new Block(rock(-1.0F, 3600000.8F).mapColor(MapColor.NONE).noOcclusion().noLootTable()));
    public static final Block f_50394_ = reg("red_sandstone", new Block(rock(0.8F, 0.8F).mapColor(MapColor.COLOR_ORANGE)));
    public static final Block f_50396_ = reg("cut_red_sandstone", new Block(rock(0.8F, 0.8F).mapColor(MapColor.COLOR_ORANGE)));
    public static final Block f_50450_ = reg("magma_block", new Block(rock(0.5F, 0.5F).mapColor(MapColor.NETHER).lightLevel(s -> 3)));
    public static final Block f_50451_ = reg("nether_wart_block", new Block(rock(1.0F, 1.0F).mapColor(MapColor.COLOR_RED)));
    public static final Block f_50452_ = reg("red_nether_bricks", new Block(rock(2.0F, 6.0F).mapColor(MapColor.NETHER)));
    public static final Block f_50471_ = reg("smooth_sandstone", new Block(rock(2.0F, 6.0F).mapColor(MapColor.SAND)));
    public static final Block f_50498_ = reg("light_gray_concrete", new Block(rock(1.8F, 1.8F).mapColor(MapColor.COLOR_LIGHT_GRAY)));
    public static final Block f_50504_ = reg("red_concrete", new Block(rock(1.8F, 1.8F).mapColor(MapColor.COLOR_RED)));
    public static final Block f_50505_ = reg("black_concrete", new Block(rock(1.8F, 1.8F).mapColor(MapColor.COLOR_BLACK)));
    public static final Block f_50541_ = reg("black_glazed_terracotta", new Block(rock(1.4F, 1.4F).mapColor(MapColor.COLOR_BLACK)));
    public static final Block f_50542_ = reg("white_concrete", new Block(rock(1.8F, 1.8F).mapColor(MapColor.SNOW)));
    public static final Block f_50568_ = reg("blue_ice", new Block(rock(2.8F, 2.8F).mapColor(MapColor.ICE)));
    public static final Block f_50580_ = reg("dead_brain_coral_block", new Block(rock(1.5F, 6.0F).mapColor(MapColor.COLOR_GRAY)));
    public static final Block f_50582_ = reg("dead_fire_coral_block", new Block(rock(1.5F, 6.0F).mapColor(MapColor.COLOR_GRAY)));
    public static final Block f_50695_ = reg("crimson_stem", new RotatedPillarBlock(rock(2.0F, 2.0F).mapColor(MapColor.CRIMSON_STEM)));
    public static final Block f_50697_ = reg("crimson_hyphae", new RotatedPillarBlock(rock(2.0F, 2.0F).mapColor(MapColor.CRIMSON_HYPHAE)));
    public static final Block f_50699_ = reg("crimson_nylium", new Block(rock(0.4F, 0.4F).mapColor(MapColor.CRIMSON_NYLIUM)));
    public static final Block f_50701_ = reg("shroomlight", new Block(rock(1.0F, 1.0F).mapColor(MapColor.COLOR_RED).lightLevel(s -> 15)));
    public static final Block f_50712_ = reg("chiseled_nether_bricks", new Block(rock(2.0F, 6.0F).mapColor(MapColor.NETHER)));
    public static final Block f_50730_ = reg("blackstone", new Block(rock(1.5F, 6.0F).mapColor(MapColor.COLOR_BLACK)));
    public static final Block f_50736_ = reg("cracked_polished_blackstone_bricks", new Block(rock(1.5F, 6.0F).mapColor(MapColor.COLOR_BLACK)));
    public static final Block f_152496_ = reg("tuff", new Block(rock(1.5F, 6.0F).mapColor(MapColor.TERRACOTTA_GRAY)));
    /**
     * This powder snow never collides with anything. In the game, powder snow's collision depends
     * on the entity, so one wearing leather boots can stand on it.
     */
    public static final Block f_152499_ = reg("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.25F, 0.25F).noCollission()));
    public static final Block f_152537_ = reg("dripstone_block", new Block(rock(1.5F, 1.0F).mapColor(MapColor.TERRACOTTA_BROWN)));
    public static final Block f_152549_ = reg("rooted_dirt", new Block(rock(0.5F, 0.5F).mapColor(MapColor.DIRT)));
    public static final Block f_152550_ = reg("deepslate", new RotatedPillarBlock(rock(3.0F, 6.0F).mapColor(MapColor.DEEPSLATE)));
    public static final Block f_152551_ = reg("cobbled_deepslate", new Block(rock(3.5F, 6.0F).mapColor(MapColor.DEEPSLATE)));
    public static final Block f_152597_ = reg("smooth_basalt", new Block(rock(1.25F, 4.2F).mapColor(MapColor.COLOR_BLACK)));
    public static final Block f_220835_ = reg("stripped_mangrove_log", new RotatedPillarBlock(rock(2.0F, 2.0F).mapColor(MapColor.COLOR_RED)));
    public static final Block f_220864_ = reg("mud", new Block(rock(0.5F, 0.5F).mapColor(MapColor.TERRACOTTA_CYAN)));

    private Blocks() {}

    /** Makes sure the blocks above exist (Block calls it before building any block of its own). */
    static void bootstrap() {}

    /**
     * reg only sets the block's id field and records it in this class's own map; the game's Blocks
     * hands each block to the built-in block registry instead.
     */
    private static Block reg(String name, Block block) {
        block.id = "minecraft:" + name;
        BY_ID_MUTABLE.put(block.id, block);
        return block;
    }

    private static Properties rock(float destroyTime, float explosionResistance) {
        return Properties.of().strength(destroyTime, explosionResistance);
    }

    private static Properties plant() {
        return Properties.of().noCollission().replaceable();
    }

    private static Properties liquid(int light) {
        return Properties.of().noCollission().replaceable().liquid().noLootTable().strength(100.0F, 100.0F).lightLevel(s -> light);
    }

    /** A block whose outline and collision are not the full cube. */
    private static final class Shaped extends Block {
        private final VoxelShape shape;
        private final VoxelShape collision;

        Shaped(BlockBehaviour.Properties properties, VoxelShape shape, VoxelShape collision) {
            super(properties);
            this.shape = shape;
            this.collision = collision;
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return shape; }

        @Override
        public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return collision; }
    }
}
