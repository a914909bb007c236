/*
 * Keeps two maps keyed by packed block positions: before holds the first state seen at each
 * position and after holds the latest state written there. write sets a block only when the
 * position still holds what the journal last wrote, so a change made elsewhere is not overwritten.
 * restore walks before in insertion order and puts the originals back. save and load store the
 * states as a palette with parallel index arrays.
 */
package com.ixreria.theworldisalive.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Records the original and placed state of each block the ritual changed, so it can be restored. */
final class SceneJournal {
    /**
     * Insertion order makes restore and save process positions in the order they were first
     * changed.
     */
    private final Map<Long, BlockState> before = new LinkedHashMap<>();
    private final Map<Long, BlockState> after = new HashMap<>();

    /**
     * Returns true without writing when the block already equals the target. A tracked position is
     * written only while it still holds the journal's last state. An untracked position with
     * onlyAir is written only when m_60795_ holds. For example, stone to dirt to air keeps stone
     * in before and air in after.
     */
    boolean write(ServerLevel level, BlockPos pos, BlockState state, boolean onlyAir) {
        BlockState current = level.m_8055_(pos);
        if (current.equals(state)) return true;
        if (current.m_155947_() || !level.m_46739_(pos)) return false;

        BlockState expected = after.get(pos.m_121878_());
        if (expected != null && !expected.equals(current)) return false;
        if (expected == null && onlyAir && !current.m_60795_()) return false;
        // A failed set leaves both maps unchanged.
        if (!level.m_7731_(pos, state, 18)) {
            return false;
        }
        // putIfAbsent keeps the first original, so writing to a position again never replaces it.
        before.putIfAbsent(pos.m_121878_(), current);
        after.put(pos.m_121878_(), state);
        return true;
    }

    boolean owns(BlockPos pos) { return after.containsKey(pos.m_121878_()); }
    int size() { return before.size(); }
    long[] positions() { return before.keySet().stream().mapToLong(Long::longValue).toArray(); }

    /**
     * Handles up to limit entries and stops early once 4 ms have passed, checked after each entry.
     * Only positions still holding the journaled state are set back; other positions are dropped
     * without being restored. It throws when the set fails and the block is not already the
     * original. Returns true once the journal is empty.
     */
    boolean restore(ServerLevel level, int limit) {
        Iterator<Map.Entry<Long, BlockState>> iterator = before.entrySet().iterator();
        long deadline = System.nanoTime() + 4_000_000L;
        for (int n = 0; n < limit && iterator.hasNext(); n++) {
            var entry = iterator.next();
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            if (level.m_8055_(pos).equals(after.get(entry.getKey()))
                    && !level.m_7731_(pos, entry.getValue(), 18)
                    && !level.m_8055_(pos).equals(entry.getValue())) {
                throw new IllegalStateException("Restoration rejected at " + pos);
            }
            after.remove(entry.getKey());
            iterator.remove();
            if (System.nanoTime() >= deadline) break;
        }
        return before.isEmpty();
    }

    /**
     * Each distinct state is written to the palette once. For example, three positions all changed
     * from stone to air give a two-entry palette with Before [0,0,0] and After [1,1,1].
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag palette = new ListTag();
        Map<BlockState, Integer> ids = new HashMap<>();
        long[] positions = new long[before.size()];
        int[] old = new int[positions.length];
        int[] now = new int[positions.length];
        int i = 0;
        for (var entry : before.entrySet()) {
            positions[i] = entry.getKey();
            old[i] = id(ids, palette, entry.getValue());
            now[i++] = id(ids, palette, after.get(entry.getKey()));
        }
        tag.m_128365_("Palette", palette);
        tag.m_128388_("Positions", positions);
        tag.m_128385_("Before", old);
        tag.m_128385_("After", now);
        return tag;
    }

    private static int id(Map<BlockState, Integer> ids, ListTag palette, BlockState state) {
        return ids.computeIfAbsent(state, value -> {
            int id = palette.size();
            palette.add(NbtUtils.m_129202_(value));
            return id;
        });
    }

    /**
     * Rebuilds the palette, then pairs each position with its before and after states by index; it
     * throws when the three arrays differ in length.
     */
    static SceneJournal load(CompoundTag tag) {
        SceneJournal journal = new SceneJournal();
        ListTag palette = tag.m_128437_("Palette", 10);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            states.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                palette.m_128728_(i)));
        }
        long[] positions = tag.m_128467_("Positions");
        int[] old = tag.m_128465_("Before");
        int[] now = tag.m_128465_("After");
        if (positions.length != old.length || positions.length != now.length) {
            throw new IllegalStateException("Incomplete sacred-tree restore journal");
        }
        for (int i = 0; i < positions.length; i++) {
            journal.before.put(positions[i], states.get(old[i]));
            journal.after.put(positions[i], states.get(now[i]));
        }
        return journal;
    }
}
