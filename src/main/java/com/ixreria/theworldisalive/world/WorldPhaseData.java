/*
 * Keeps one world-wide record of this mod's progression: the phase and any override, ticks spent
 * in each phase, grass and statue timers, a once-per-world brain claim, and per-column tree
 * records. get always resolves the instance through the overworld's data storage, so every
 * dimension reads and writes the same object. Changes made through the outer class's methods flag
 * the data for saving. m_7176_ writes every field to a compound tag, and load rebuilds them with
 * clamping and defaults for absent keys. Tree, ore and brain rolls depend only on the world seed,
 * the position and a fixed salt, so they repeat identically across reloads.
 */
package com.ixreria.theworldisalive.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class WorldPhaseData extends SavedData {
    private static final String DATA_NAME = "theworldisalive_world";

    /**
     * Tree records keyed by columnKey of the root's x and z, so a tree's height plays no part in
     * the key.
     */
    private final Map<Long, TreeRecord> trees = new HashMap<>();
    private int phaseOverride;
    private boolean storyPhase;
    private int unlockedPhase = 1;
    /**
     * Indexed by phase number; slot 0 is never written, leaving phases 1 to 9 as the valid slots.
     */
    private final long[] phaseTicks = new long[10];
    private long nextGrassAttempt = 2400L;
    /**
     * -1 means no cycle has been claimed yet, so claimTreeCycle(0) succeeds on a fresh world.
     */
    private long lastTreeCycle = -1L;
    private boolean brainSpawned;
    private UUID activeGrassBlock;
    private long camouflagedStatueRespawnAt;

    public static WorldPhaseData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(WorldPhaseData::load, WorldPhaseData::new, DATA_NAME);
    }

    /**
     * Reading the phase also advances unlockedPhase from the overworld day time. An override of 1
     * to 9 is returned as is; without one, an unlockedPhase of 7 still yields 5.
     */
    public int phase(ServerLevel level) {
        observeDay(level.m_7654_().m_129783_().m_46468_());
        if (phaseOverride != 0) return phaseOverride;
        // Without an override the natural progression is capped at phase five.
        return Math.min(5, unlockedPhase);
    }

    /**
     * One phase per 24000-tick day, starting at 1 and capped at 7, with negative times counted as
     * 0. For 50000, 1 + 50000 / 24000 gives 3.
     */
    static int naturalPhase(long dayTime) {
        long safeTime = Math.max(0L, dayTime);
        return (int) Math.min(7L, 1L + safeTime / 24000L);
    }

    void observeDay(long dayTime) {
        int natural = naturalPhase(dayTime);
        // The unlocked phase never rewinds.
        if (natural > unlockedPhase) {
            unlockedPhase = natural;
            m_77762_();
        }
    }

    public int unlockedPhase(ServerLevel level) {
        observeDay(level.m_7654_().m_129783_().m_46468_());
        return unlockedPhase;
    }

    /**
     * Out-of-range phases, including 0, are ignored rather than throwing.
     */
    void tickPhase(int phase) {
        if (phase < 1 || phase >= phaseTicks.length) return;
        phaseTicks[phase] += 1L;
        m_77762_();
    }

    long phaseTicks(int phase) {
        return phase < 1 || phase >= phaseTicks.length ? 0L : phaseTicks[phase];
    }

    long nextGrassAttempt() { return nextGrassAttempt; }

    void nextGrassAttempt(long ticks) {
        nextGrassAttempt = Math.max(0L, ticks);
        m_77762_();
    }

    /**
     * Returns true only when the cycle differs from the last one claimed, so a repeat returns
     * false, while any other value, even an older one, is accepted and replaces it.
     */
    boolean claimTreeCycle(long cycle) {
        if (lastTreeCycle == cycle) return false;
        lastTreeCycle = cycle;
        m_77762_();
        return true;
    }

    public void setPhaseOverride(int phase) { restorePhaseOverride(phase, false); }

    /** Sets a phase override that is marked as coming from the story. */
    void setStoryPhaseOverride(int phase) { restorePhaseOverride(phase, true); }

    /**
     * The phase is clamped to 0..9, so 12 becomes 9 and -3 becomes 0, which clears the override.
     * The story flag is forced false whenever the override is 0.
     */
    void restorePhaseOverride(int phase, boolean fromStory) {
        phaseOverride = Math.max(0, Math.min(9, phase));
        storyPhase = phaseOverride != 0 && fromStory;
        m_77762_();
    }

    boolean isStoryPhase() { return storyPhase; }

    /**
     * Manual means an override is set and it did not come from the story.
     */
    boolean isManualPhase() {
        return phaseOverride != 0 && !storyPhase;
    }

    public int phaseOverride() { return phaseOverride; }

    public boolean hasActiveGrassBlock() { return activeGrassBlock != null; }

    public void setActiveGrassBlock(UUID entityId) {
        activeGrassBlock = entityId;
        m_77762_();
    }

    /**
     * Only the holder's own id frees the slot; a different or null id leaves it untouched.
     */
    public void releaseGrassBlock(UUID entityId) {
        if (activeGrassBlock == null || !activeGrassBlock.equals(entityId)) return;
        activeGrassBlock = null;
        m_77762_();
    }

    public long camouflagedStatueRespawnAt() { return camouflagedStatueRespawnAt; }

    /**
     * The respawn time only moves later: delaying to 500 after 800 keeps 800. The data is flagged
     * even when nothing changes.
     */
    public void delayCamouflagedStatueUntil(long gameTime) {
        camouflagedStatueRespawnAt = Math.max(camouflagedStatueRespawnAt, gameTime);
        m_77762_();
    }

    public void clearCamouflagedStatueRespawn() {
        if (camouflagedStatueRespawnAt == 0L) return;
        camouflagedStatueRespawnAt = 0L;
        m_77762_();
    }

    /**
     * Returns the record for the root's own column, or else any record within one block on both
     * axes, so roots a block apart share one record. Only when neither exists is a record created.
     * It is cursed when the seeded roll modulo 100 falls below 20, about one tree in five.
     */
    public TreeRecord tree(TreeScanner.TreeInfo tree, long worldSeed) {
        BlockPos root = tree.root();
        long key = columnKey(root.m_123341_(), root.m_123343_());
        TreeRecord existing = trees.get(key);
        if (existing != null) return existing;
        for (TreeRecord candidate : trees.values()) {
            if (Math.abs(candidate.x - root.m_123341_()) <= 1 && Math.abs(candidate.z - root.m_123343_()) <= 1) {
                return candidate;
            }
        }

        long roll = mix64(worldSeed ^ key ^ 0x574f524c44414c49L);
        TreeRecord created = new TreeRecord(root.m_123341_(), root.m_123343_(), Math.floorMod(roll, 100L) < 20L);
        trees.put(key, created);
        m_77762_();
        return created;
    }

    /**
     * TreeRecord's mark methods do not flag the data, so callers call this after marking.
     */
    public void changed() { m_77762_(); }

    /**
     * Pure check with no state change; the same seed and position always give the same answer.
     */
    public boolean oreBursts(BlockPos pos, long worldSeed) {
        long roll = mix64(worldSeed ^ pos.m_121878_() ^ 0x4f5245424c4f4f44L);
        return Math.floorMod(roll, 100L) < 20L;
    }

    /** Only one brain spawn can ever be claimed per world. */
    public boolean claimBrainSpawn(BlockPos pos, long worldSeed) {
        if (brainSpawned) return false;
        // The roll is tied to the position, so only about one position in five can claim, and the
        // flag is set only on success.
        long roll = mix64(worldSeed ^ pos.m_121878_() ^ 0x425241494e42454cL);
        if (Math.floorMod(roll, 100L) >= 20L) return false;
        brainSpawned = true;
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("PhaseOverride", phaseOverride);
        // Writing version 1 tells load to read StoryPhase rather than infer it.
        tag.m_128405_("ProgressionVersion", 1);
        tag.m_128379_("StoryPhase", storyPhase);
        tag.m_128405_("UnlockedPhase", unlockedPhase);
        tag.m_128388_("PhaseTicks", phaseTicks);
        tag.m_128356_("NextGrassAttempt", nextGrassAttempt);
        tag.m_128356_("LastTreeCycle", lastTreeCycle);
        tag.m_128379_("BrainSpawned", brainSpawned);
        // Omitted when absent; load checks for the UUID before reading it.
        if (activeGrassBlock != null) tag.m_128362_("ActiveGrassBlock", activeGrassBlock);
        tag.m_128356_("CamouflagedStatueRespawnAt", camouflagedStatueRespawnAt);
        ListTag list = new ListTag();
        for (TreeRecord tree : trees.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("X", tree.x);
            entry.m_128405_("Z", tree.z);
            entry.m_128379_("Cursed", tree.cursed);
            entry.m_128379_("Stained", tree.stained);
            entry.m_128379_("HeartSpawned", tree.heartSpawned);
            list.add(entry);
        }
        tag.m_128365_("Trees", list);
        return tag;
    }

    static WorldPhaseData load(CompoundTag tag) {
        WorldPhaseData data = new WorldPhaseData();
        data.phaseOverride = Math.max(0, Math.min(9, tag.m_128451_("PhaseOverride")));
        // Saves without a progression version treat overrides of six and above
        // as story phases.
        data.storyPhase = tag.m_128441_("ProgressionVersion")
                ? tag.m_128471_("StoryPhase") : data.phaseOverride >= 6;
        // A missing key reads as 0 and is raised to 1, and values above 7 drop to the natural cap
        // of 7.
        data.unlockedPhase = Math.max(1, Math.min(7, tag.m_128451_("UnlockedPhase")));
        long[] saved = tag.m_128467_("PhaseTicks");
        // Copies only the slots both arrays have, so shorter or longer saved arrays load without
        // error; negative counts become 0.
        for (int phase = 1; phase < Math.min(saved.length, data.phaseTicks.length); phase++) {
            data.phaseTicks[phase] = Math.max(0L, saved[phase]);
        }
        // Absent keys fall back to the defaults of a new instance: 2400 here and -1 for the tree
        // cycle.
        data.nextGrassAttempt = tag.m_128441_("NextGrassAttempt")
                ? Math.max(0L, tag.m_128454_("NextGrassAttempt")) : 2_400L;
        data.lastTreeCycle = tag.m_128441_("LastTreeCycle") ? tag.m_128454_("LastTreeCycle") : -1L;
        data.brainSpawned = tag.m_128471_("BrainSpawned");
        data.camouflagedStatueRespawnAt = tag.m_128454_("CamouflagedStatueRespawnAt");
        if (tag.m_128403_("ActiveGrassBlock")) data.activeGrassBlock = tag.m_128342_("ActiveGrassBlock");
        // 10 is the compound tag type.
        ListTag list = tag.m_128437_("Trees", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            TreeRecord record = new TreeRecord(entry.m_128451_("X"), entry.m_128451_("Z"), entry.m_128471_("Cursed"));
            record.stained = entry.m_128471_("Stained");
            record.heartSpawned = entry.m_128471_("HeartSpawned");
            // Keys are recomputed from the stored coordinates, so the map matches what tree()
            // looks up.
            data.trees.put(columnKey(record.x, record.z), record);
        }
        return data;
    }

    private static long columnKey(int x, int z) {
        // x fills the high 32 bits and z, masked against sign extension, the low 32 bits. For
        // example, x = 1 and z = -1 give 0x00000001FFFFFFFF, so distinct columns never share a
        // key.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Spreads the input bits with xor-shifts and multiplications by large constants, so
     * neighbouring keys give unrelated rolls.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Per-column tree state: the curse is fixed at creation, while stained and heartSpawned only
     * ever go from false to true.
     */
    public static final class TreeRecord {
        private final int x;
        private final int z;
        private final boolean cursed;
        private boolean stained;
        private boolean heartSpawned;

        private TreeRecord(int x, int z, boolean cursed) {
            this.x = x;
            this.z = z;
            this.cursed = cursed;
        }

        public boolean cursed() { return cursed; }
        public boolean stained() { return stained; }
        public void markStained() { stained = true; }
        public boolean heartSpawned() { return heartSpawned; }
        public void markHeartSpawned() { heartSpawned = true; }
    }
}
