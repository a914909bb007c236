// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One state of a block: the block plus a value for each of its properties. There is exactly one
 * instance per combination, so states compare by identity.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    /** getBlock. */
    public Block m_60734_() { return block; }

    /** The property values, in the block's property order. */
    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    /** getValue. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    /** setValue: the state of the same block that differs only in this property. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, value);
        return block.stateWith(wanted);
    }

    /** is(Block). */
    public boolean m_60713_(Block other) { return block == other; }

    /** is(TagKey): whether the block belongs to the tag. */
    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block.id); }

    /** isAir. */
    public boolean m_60795_() { return block.properties().isAir; }

    /** hasBlockEntity. */
    public boolean m_155947_() { return block instanceof EntityBlock; }

    /** getFluidState. */
    public FluidState m_60819_() { return block.m_5888_(this); }

    /** canOcclude. */
    public boolean m_60815_() { return block.properties().canOcclude; }

    /** canBeReplaced. */
    public boolean m_247087_() { return block.properties().replaceable; }

    /** blocksMotion: something solid stands in the way of a moving entity. */
    public boolean m_280555_() { return !block.properties().liquid && !m_60812_(null, null).toAabbs().isEmpty(); }

    /** getDestroySpeed: the hardness; below zero means unbreakable. */
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.properties().destroyTime; }

    /** getShape. */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return block.m_5940_(this, level, pos, CollisionContext.empty()); }

    /** getCollisionShape. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.m_5939_(this, level, pos, CollisionContext.empty()); }

    /** isCollisionShapeFullBlock. */
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return isFullBlock(m_60812_(level, pos)); }

    /** isSolidRender: occludes and fills the whole block. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return m_60815_() && isFullBlock(m_60808_(level, pos)); }

    /** getMapColor. */
    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return block.properties().mapColor; }

    /** getRenderShape. */
    public RenderShape m_60799_() { return block.m_7514_(this); }

    /** getLightEmission. */
    public int m_60791_() { return block.properties().lightEmission.applyAsInt(this); }

    /** emissiveRendering. */
    public boolean m_60788_(BlockGetter level, BlockPos pos) { return block.properties().emissiveRendering.test(this, level, pos); }

    /** getSeed: a number fixed for the position, for per-position model variation. */
    public long m_60726_(BlockPos pos) {
        // The game derives the seed by another formula, so the same position gets a different
        // number here.
        long h = pos.m_121878_() * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 31);
    }

    /** rotate. */
    public BlockState m_60717_(Rotation rotation) { return block.m_6843_(this, rotation); }

    /** canSurvive at that position. */
    public boolean m_60710_(LevelReader level, BlockPos pos) { return block.m_7898_(this, level, pos); }

    /**
     * Only a single box reaching every face counts as full here. The game compares the whole shape
     * against a full cube.
     */
    private static boolean isFullBlock(VoxelShape shape) {
        var boxes = shape.toAabbs();
        if (boxes.size() != 1) return false;
        AABB box = boxes.get(0);
        return box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1;
    }

    @Override public String toString() {
        StringBuilder text = new StringBuilder("Block{").append(block.id).append('}');
        if (!values.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (!first) text.append(',');
                first = false;
                text.append(entry.getKey().getName()).append('=').append(nameOf(entry.getKey(), entry.getValue()));
            }
            text.append(']');
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
