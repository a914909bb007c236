// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data and behaviour kept at one block position. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    /** level (null until placed in one). */
    protected Level f_58857_;
    /** worldPosition. */
    protected final BlockPos f_58858_;
    /** remove. */
    protected boolean f_58859_;
    private BlockState blockState;
    /**
     * Setting changed is all the stub does; the game's setChanged also tells the level the chunk
     * needs saving and updates nearby comparators.
     */
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getType. */
    public BlockEntityType<?> m_58903_() { return type; }

    /** getLevel. */
    public Level m_58904_() { return f_58857_; }

    /** setLevel. */
    public void m_142339_(Level level) { this.f_58857_ = level; }

    /** getBlockPos. */
    public BlockPos m_58899_() { return f_58858_; }

    /** getBlockState. */
    public BlockState m_58900_() { return blockState; }

    /** setBlockState: the level calls it when the block at the position changes state. */
    public void m_155250_(BlockState state) { this.blockState = state; }

    /** isRemoved. */
    public boolean m_58901_() { return f_58859_; }

    /** setRemoved. */
    public void m_7651_() { this.f_58859_ = true; }

    /** Forge: called once the block entity is in a loaded level. */
    public void onLoad() {}

    /** setChanged: the data changed and must be saved with the chunk. */
    public void m_6596_() { this.changed = true; }

    /** Whether it changed since the last save; the level clears it when saving. */
    public boolean isChanged() { return changed; }
    public void clearChanged() { this.changed = false; }

    /** saveAdditional: subclasses write their data. */
    protected void m_183515_(CompoundTag tag) {}

    /** load: subclasses read their data. */
    public void m_142466_(CompoundTag tag) {}

    /** saveWithoutMetadata: the data alone. */
    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** saveWithFullMetadata: the data plus id and position, as stored in a chunk. */
    public final CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        tag.m_128359_("id", type.id);
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** getUpdateTag: what a client gets with the chunk; nothing by default. */
    public CompoundTag m_5995_() { return new CompoundTag(); }

    /** getUpdatePacket: what a client gets when the block is updated; nothing by default. */
    public Packet<ClientGamePacketListener> m_58483_() { return null; }

    /** Forge: the client received the update packet; by default it loads the tag. */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) m_142466_(tag);
    }
}
