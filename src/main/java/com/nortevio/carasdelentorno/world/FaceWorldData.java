/*
 * Keeps the single active-face record in the level's saved data under a fixed name. FaceSpawner
 * reads it through get and changes it with activate, postpone and clearActive. Each of these marks
 * the data dirty so it is written on the next save. The core position is stored as a packed long,
 * and the model variant toggles between 0 and 1 on each activation.
 */
package com.nortevio.carasdelentorno.world;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/// Saved per-level state for the single active face: its core position,
/// relocation time and the next model variant.
final class FaceWorldData extends SavedData {
    private static final String NAME = "carasdelentorno_faces";

    private boolean hasActiveFace;
    private long activeCorePos;
    private long nextRelocationAt;
    private int nextVariant;

    static FaceWorldData get(ServerLevel level) {
        // When nothing is saved yet, this creates empty data: no active face and variant 0.
        return level.m_8895_().m_164861_(FaceWorldData::load, FaceWorldData::new, NAME);
    }

    /**
     * Missing keys read as false or 0, so a tag with no variant key at all yields variant 0.
     */
    static FaceWorldData load(CompoundTag tag) {
        FaceWorldData data = new FaceWorldData();
        data.hasActiveFace = tag.m_128471_("HasActiveFace");
        data.activeCorePos = tag.m_128454_("ActiveCorePos");
        data.nextRelocationAt = tag.m_128454_("NextRelocationAt");
        // Older saves may store the variant under earlier keys.
        if (tag.m_128441_("NextVariant")) data.nextVariant = tag.m_128451_("NextVariant") & 1;
        else if (tag.m_128441_("NextMountainVariant")) data.nextVariant = tag.m_128451_("NextMountainVariant") & 1;
        else data.nextVariant = tag.m_128451_("NextModelVariant") & 1;
        return data;
    }

    boolean hasActiveFace() { return hasActiveFace; }
    BlockPos activeCorePos() { return BlockPos.m_122022_(activeCorePos); }
    long nextRelocationAt() { return nextRelocationAt; }
    int nextModelVariant() { return nextVariant; }

    void activate(BlockPos corePos, long relocationAt) {
        hasActiveFace = true;
        activeCorePos = corePos.m_121878_();
        nextRelocationAt = relocationAt;
        // Toggling 0 and 1 makes the next placement use the other model.
        nextVariant ^= 1;
        m_77762_();
    }

    void postpone(long relocationAt) {
        nextRelocationAt = relocationAt;
        m_77762_();
    }

    void clearActive() {
        hasActiveFace = false;
        // The zeroed position is meaningless on its own; hasActiveFace is the flag callers check
        // first.
        activeCorePos = 0L;
        nextRelocationAt = 0L;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("HasActiveFace", hasActiveFace);
        tag.m_128356_("ActiveCorePos", activeCorePos);
        tag.m_128356_("NextRelocationAt", nextRelocationAt);
        tag.m_128405_("NextVariant", nextVariant);
        return tag;
    }
}
