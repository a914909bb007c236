// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.loot.LootModifierManager;

public class Block extends BlockBehaviour implements ItemLike {
    /** Every block state ever built, indexed by its numeric id. */
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new HashMap<>();

    static {
        // The game's own blocks come first, so air is state 0 and the ids do not depend on which
        // block the code happens to build first.
        Blocks.bootstrap();
    }

    /** The registry name, e.g. "minecraft:stone"; set by Blocks or by the registry that registers it. */
    public String id = "minecraft:unregistered";

    protected final StateDefinition<Block, BlockState> f_49792_;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> statesByValues = new HashMap<>();
    private BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        synchronized (STATES_BY_ID) {
            for (BlockState state : f_49792_.getPossibleStates()) {
                statesByValues.put(state.getValues(), state);
                IDS_BY_STATE.put(state, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
            }
        }
        this.defaultState = f_49792_.any();
    }

    /** createBlockStateDefinition: blocks with properties add them here. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    /** registerDefaultState. */
    protected final void m_49959_(BlockState state) {
        // The game stores any state given; this stub throws when the state belongs to another
        // block.
        if (state.getBlock() != this) throw new IllegalArgumentException(state + " is not a state of " + this);
        this.defaultState = state;
    }

    /** defaultBlockState. */
    public final BlockState m_49966_() { return defaultState; }

    /** The state of this block with exactly these property values. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        BlockState state = statesByValues.get(values);
        if (state == null) throw new IllegalArgumentException("No state of " + this + " with " + values);
        return state;
    }

    /** The level calls this after the block was placed at pos (oldState was there before). */
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}

    /** The level calls this when the block beside (at neighborPos) changed. */
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}

    /** getId: the numeric id of a state, stable for the same set of blocks built in the same order. */
    public static int m_49956_(BlockState state) {
        if (state == null) return 0;
        synchronized (STATES_BY_ID) {
            Integer id = IDS_BY_STATE.get(state);
            return id == null ? 0 : id;
        }
    }

    /** stateById: unknown ids give air. */
    public static BlockState m_49803_(int id) {
        synchronized (STATES_BY_ID) {
            if (id > 0 && id < STATES_BY_ID.size()) return STATES_BY_ID.get(id);
        }
        return Blocks.f_50016_.m_49966_();
    }

    /** box: a shape given in sixteenths of a block. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** asItem: the block's item; a block without a registered item gets a plain one of its own id. */
    @Override
    public Item m_5456_() {
        synchronized (this) {
            // The game makes no item here: a block with no item maps to the air item, never to
            // null or a new BlockItem.
            if (item == null && !properties().noLootTable && !properties().isAir) item = new BlockItem(this, new Item.Properties());
        }
        return item;
    }

    /** Called by BlockItem when an item for this block is made. */
    public void setItem(Item item) { this.item = item; }

    /**
     * getDrops: what breaking the state drops (the block's own item unless it has no loot), after
     * every global loot modifier has seen the list.
     */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        ObjectArrayList<ItemStack> drops = new ObjectArrayList<>();
        Block block = state.getBlock();
        // The game rolls the block's loot table instead; here a lootable block always drops
        // exactly one of its own item.
        if (!block.properties().noLootTable && !state.m_60795_()) {
            Item dropped = block.m_5456_();
            if (dropped != null) drops.add(new ItemStack(dropped));
        }
        LootContext context = new LootContext.Builder(level)
                .withParameter(LootContextParams.f_81461_, state)
                .withParameter(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .create();
        return LootModifierManager.apply(drops, context);
    }

    @Override public String toString() { return "Block{" + id + "}"; }
}
