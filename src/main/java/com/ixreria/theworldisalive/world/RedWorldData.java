/*
 * Keeps the Red World state that must outlive a restart: the active flag, the set of claimed
 * chunks as packed longs, and an opaque hand tag. get() loads the data under NAME or creates it,
 * load() reads it back, and m_7176_ writes the same three keys. Every mutator flags the data so
 * the change is saved.
 */
package com.ixreria.theworldisalive.world;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved state of the Red World: whether corruption is active, which chunks
 * have been claimed, and the hand data.
 */
public final class RedWorldData extends SavedData {

    private static final String NAME = "theworldisalive_red";

    private boolean active;
    private final LongOpenHashSet corrupted = new LongOpenHashSet();
    private CompoundTag hand = new CompoundTag();

    public static RedWorldData get(ServerLevel level) {
        // Uses the level's data storage, so each level holds its own instance, loaded from NAME if
        // present and otherwise new and empty.
        return level.m_8895_().m_164861_(RedWorldData::load, RedWorldData::new, NAME);
    }

    private RedWorldData() {
    }

    private static RedWorldData load(CompoundTag tag) {
        RedWorldData data = new RedWorldData();
        data.active = tag.m_128471_("Active");
        for (long chunk : tag.m_128467_("Corrupted")) {
            data.corrupted.add(chunk);
        }
        data.hand = tag.m_128469_("Hand");
        return data;
    }

    public CompoundTag hand() {
        return hand;
    }

    public void setHand(CompoundTag tag) {
        // Stores the caller's tag itself, so later changes to that tag change the saved hand data
        // too.
        hand = tag;
        m_77762_();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean value) {
        active = value;
        m_77762_();
    }

    /** @return true when the chunk has not been corrupted before. */
    public boolean claim(ChunkPos pos) {
        // add() returns false for a key already in the set, so a chunk that has already been
        // claimed returns false and leaves the data unflagged.
        if (!corrupted.add(pos.m_45588_())) return false;
        m_77762_();
        return true;
    }

    /**
     * Resets all three fields, which makes every chunk claimable again and turns off the active
     * flag.
     */
    public void clear() {
        active = false;
        corrupted.clear();
        hand = new CompoundTag();
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Active", active);
        tag.m_128388_("Corrupted", corrupted.toLongArray());
        tag.m_128365_("Hand", hand);
        return tag;
    }
}
