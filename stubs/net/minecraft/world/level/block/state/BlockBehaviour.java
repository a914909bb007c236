// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What every block does unless it says otherwise; driven by its {@link Properties}. */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) {
        // The stub keeps a copy of the given Properties, so properties() returns an object
        // distinct from the one passed in, and later changes to the caller's object don't reach
        // the block. The game's BlockBehaviour keeps the passed object itself.
        this.f_60439_ = properties.copyOf();
    }

    public Properties properties() { return f_60439_; }

    /** getShape: the outline, a full cube by default. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** getCollisionShape: the outline, or nothing for blocks without collision. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60439_.hasCollision ? m_5940_(state, level, pos, context) : Shapes.empty();
    }

    /** getRenderShape. */
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    /** rotate: unchanged unless the block has a direction-like property. */
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    /** getFluidState: no fluid unless the block holds one. */
    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); }

    /** canSurvive. */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    /** A test on a state in place, e.g. whether it renders emissive. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** The settings a block is built from; {@code copy} takes another block's. */
    public static class Properties {
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean replaceable;
        public boolean liquid;
        public boolean noLootTable;
        public MapColor mapColor = MapColor.NONE;
        public float destroyTime;
        public float explosionResistance;
        public ToIntFunction<BlockState> lightEmission = state -> 0;
        public StatePredicate emissiveRendering = (state, level, pos) -> false;

        protected Properties() {}

        public static Properties of() { return new Properties(); }
        public static Properties m_284310_() { return of(); }

        public static Properties copy(BlockBehaviour block) { return block.f_60439_.copyOf(); }
        public static Properties m_60926_(BlockBehaviour block) { return copy(block); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }
        public Properties m_60913_(float destroyTime, float explosionResistance) { return strength(destroyTime, explosionResistance); }
        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }
        public Properties m_60910_() { return noCollission(); }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }
        public Properties m_60955_() { return noOcclusion(); }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }
        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) { return lightLevel(lightEmission); }

        public Properties emissiveRendering(StatePredicate predicate) {
            this.emissiveRendering = predicate;
            return this;
        }
        public Properties m_60991_(StatePredicate predicate) { return emissiveRendering(predicate); }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties air() { this.isAir = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }

        Properties copyOf() {
            Properties copy = new Properties();
            copy.hasCollision = hasCollision;
            copy.canOcclude = canOcclude;
            copy.isAir = isAir;
            copy.replaceable = replaceable;
            copy.liquid = liquid;
            copy.noLootTable = noLootTable;
            copy.mapColor = mapColor;
            copy.destroyTime = destroyTime;
            copy.explosionResistance = explosionResistance;
            copy.lightEmission = lightEmission;
            copy.emissiveRendering = emissiveRendering;
            return copy;
        }
    }
}
