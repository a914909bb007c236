/*
 * Turns the terrain around a chosen center into a ruined landscape, stores that work as world
 * saved data and can later undo it block by block. `start` picks the center, holds every player
 * and queues the loaded chunks. On each level tick, `prepareChunks` rewrites one column at a time
 * through `column` and `put`, which records each changed block's old and new state in the
 * `before`/`after` journal. Finished chunks are sent to the players waiting for them. When the
 * queue empties, the tree is planted and the stage becomes `ACTIVE`. `revert` switches to
 * `RESTORING`, `restoreBatch` replays the journal backwards, and any runtime error moves to
 * `FAILED` with the journal kept for a later revert.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.ModFeedback;
import com.ixreria.theworldisalive.entity.LastTreeEntity;
import com.ixreria.theworldisalive.network.RitualNetwork;
import com.ixreria.theworldisalive.registry.ModEntities;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class Phase6 extends SavedData {
    /**
     * Stage values kept in `stage` and saved as an int; `OFF` is 0, so a fresh or empty save
     * starts inactive.
     */
    private static final int OFF = 0, PREPARING = 1, ACTIVE = 2, RESTORING = 3, FAILED = 4;
    /**
     * `initialTotal` and `initialDone` count the chunks of the current `PREPARING` run and feed
     * the percentage in `status`; `previousPhase` and `previousStoryPhase` are what `restoreBatch`
     * hands back to `WorldPhaseData` once restoring ends.
     */
    private int stage, radius, previousPhase, initialTotal, initialDone;
    private boolean previousStoryPhase;
    private String failure = "";
    private BlockPos center = BlockPos.f_121853_;
    private UUID tree;
    /**
     * Column keys are block positions packed with y set to 0, so one entry covers a whole column;
     * chunk keys are packed `ChunkPos` values.
     */
    private final Set<Long> treatedColumns = new HashSet<>(), readyChunks = new HashSet<>();
    /**
     * Insertion order makes `prepareChunks` work the oldest chunk first; the value is how many of
     * that chunk's 256 columns are already done, so work resumes mid-chunk across ticks and saves.
     */
    private final LinkedHashMap<Long, Integer> pendingChunks = new LinkedHashMap<>();
    /**
     * Chunk key to the players whose copy of that chunk was withheld by `deferChunk` and must be
     * sent once the chunk is ready.
     */
    private final Map<Long, Set<UUID>> waitingPlayers = new LinkedHashMap<>();
    /**
     * Saved position, rotation and flags of each frozen player, restored by `releaseHolds` or on
     * logout.
     */
    private final Map<UUID, Hold> holds = new LinkedHashMap<>();
    /**
     * Restoration journal keyed by packed block position: `before` keeps the first original state,
     * `after` the last state this code placed.
     */
    private final Map<Long, BlockState> before = new LinkedHashMap<>(), after = new HashMap<>();
    /**
     * Not saved: `delivering` blocks re-deferral while `deliver` sends chunks, and `wasExpanding`
     * remembers whether expansion ran on the previous tick. After a reload it starts false, so an
     * `ACTIVE` world that still expands goes back to `PREPARING` on its first tick.
     */
    private transient boolean delivering, wasExpanding;

    /**
     * One instance per level, created empty or loaded from the save under this name.
     */
    public static Phase6 get(ServerLevel level) { return level.m_8895_().m_164861_(Phase6::load, Phase6::new, "phase6_test_terrain"); }
    public static boolean isActive(ServerLevel level) { return get(level).stage != OFF; }
    static boolean isProgressing(ServerLevel level) { int stage = get(level).stage; return stage == PREPARING || stage == ACTIVE; }
    static boolean lastTreeFalling(ServerLevel level) {
        Phase6 data = get(level);
        if (data.stage != ACTIVE || data.tree == null) return false;
        // Load the chunk holding the tree before looking the entity up.
        level.m_46745_(data.center.m_7918_(24, 0, 0));
        return level.m_8791_(data.tree) instanceof LastTreeEntity tree && tree.isFalling();
    }
    static boolean lastTreeSettled(ServerLevel level) {
        Phase6 data = get(level);
        if (data.stage != ACTIVE || data.tree == null) return false;
        level.m_46745_(data.center.m_7918_(24, 0, 0));
        return level.m_8791_(data.tree) instanceof LastTreeEntity tree && tree.settled();
    }
    static boolean previewReady(ServerLevel level) { return get(level).stage == ACTIVE; }
    static boolean previewFailed(ServerLevel level) { return get(level).stage == FAILED; }
    static boolean previewChanging(ServerLevel level) { int stage = get(level).stage; return stage == PREPARING || stage == RESTORING; }
    static BlockPos previewTree(ServerLevel level) { return get(level).center.m_7918_(24, 2, 0); }

    /**
     * A position counts as protected while any stage other than `OFF` is set and its column was
     * treated, or its chunk is queued, or it lies in the square of half-width `radius + 2` around
     * the center. For example, radius 40 covers 42 blocks each way in x and z.
     */
    public static boolean protects(ServerLevel level, BlockPos p) {
        Phase6 d = get(level);
        return d.stage != OFF && (d.treatedColumns.contains(p.m_175288_(0).m_121878_()) || d.pendingChunks.containsKey(new ChunkPos(p).m_45588_())
                || Math.abs(p.m_123341_() - d.center.m_123341_()) <= d.radius + 2 && Math.abs(p.m_123343_() - d.center.m_123343_()) <= d.radius + 2);
    }

    /**
     * Expansion needs both a progressing stage and the world phase reading 6; any other phase
     * pauses it.
     */
    private boolean expands(ServerLevel level) {
        return (stage == PREPARING || stage == ACTIVE) && WorldPhaseData.get(level).phase(level) == 6;
    }

    /**
     * Returns 0 without changes if a run is already under way, otherwise 1.
     */
    public static int start(ServerLevel level, BlockPos at, int radius) {
        BloodFlood.pause(level);
        Phase6 d = get(level);
        if (d.stage != OFF) return 0;
        // The center height is the lower of the generated ocean-floor height and the current
        // surface, minus 2, but never below the build floor plus 4. For example, natural 70 and
        // surface 64 give y 62.
        int natural = level.m_7726_().m_8481_().m_214096_(at.m_123341_(), at.m_123343_(), Heightmap.Types.OCEAN_FLOOR_WG, level, level.m_7726_().m_214994_());
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_());
        d.center = at.m_175288_(Math.max(level.m_141937_() + 4, Math.min(natural, surface) - 2));
        // Clamps the radius to 1..192, so 500 becomes 192 and 0 becomes 1.
        d.radius = Math.max(1, Math.min(192, radius));
        d.stage = PREPARING; d.failure = ""; d.initialTotal = d.initialDone = 0;
        d.previousPhase = WorldPhaseData.get(level).phaseOverride();
        d.previousStoryPhase = WorldPhaseData.get(level).isStoryPhase();
        WorldPhaseData.get(level).setStoryPhaseOverride(6);
        // `wasExpanding` is set here so the first tick does not treat the run as a resumed
        // expansion. The square reach rounds the radius up to chunks: radius 40 gives (40+15)/16 =
        // 3, a 7 by 7 block of chunks.
        d.wasExpanding = true; d.holdPlayers(level); d.queueLoadedSquare(level, new ChunkPos(d.center), (d.radius + 15) / 16); d.queuePlayerViews(level); d.m_77762_(); return 1;
    }

    /**
     * Returns true when the chunk has been queued and the player recorded as waiting for it. It
     * returns false while `deliver` is sending, when expansion is off, for chunks already ready,
     * or after an error, which also moves the data to `FAILED`.
     */
    public static boolean deferChunk(ServerLevel level, ServerPlayer player, LevelChunk chunk) {
        Phase6 d = get(level);
        if (d.delivering || !d.expands(level) || d.readyChunks.contains(chunk.m_7697_().m_45588_())) return false;
        try {
            long key = chunk.m_7697_().m_45588_(); d.enqueue(key);
            d.waitingPlayers.computeIfAbsent(key, ignored -> new HashSet<>()).add(player.m_20148_());
            if (d.stage == PREPARING) d.hold(player);
            d.m_77762_(); return true;
        } catch (RuntimeException problem) { d.fail(level, problem); return false; }
    }

    /**
     * Skips chunks that are ready or already queued, so a chunk is counted once in `initialTotal`;
     * only chunks queued during `PREPARING` are counted.
     */
    private void enqueue(long key) {
        if (!readyChunks.contains(key) && !pendingChunks.containsKey(key)) { pendingChunks.put(key, 0); if (stage == PREPARING) initialTotal++; }
    }
    /**
     * Only chunks that are already loaded are queued; unloaded ones are left for `deferChunk` when
     * they are later sent.
     */
    private void queueLoadedSquare(ServerLevel level, ChunkPos at, int reach) {
        for (int x = -reach; x <= reach; x++) for (int z = -reach; z <= reach; z++) {
            LevelChunk chunk = level.m_7726_().m_7131_(at.f_45578_ + x, at.f_45579_ + z);
            if (chunk != null) enqueue(chunk.m_7697_().m_45588_());
        }
    }
    private void queuePlayerViews(ServerLevel level) {
        // One chunk beyond the server's configured view distance, around each player's chunk.
        int reach = level.m_7654_().m_6846_().m_11312_() + 1;
        for (ServerPlayer p : level.m_6907_()) queueLoadedSquare(level, p.m_146902_(), reach);
    }

    /**
     * Returns 1 when restoring starts. It returns 0 when the cave face cannot be reverted, when
     * the organic cavity scene is still active, or when there is nothing to revert or a revert is
     * already running.
     */
    public static int revert(ServerLevel level) {
        BloodFlood.pause(level);
        if (CaveFaceSequence.active(level) && CaveFaceSequence.revert(level) == 0) {
            for (ServerPlayer p : level.m_6907_()) ModFeedback.send(p, Component.m_237113_("Phase 6 could not restore the saved cave face safely."));
            return 0;
        }
        if (OrganicCavityScene.isActive(level)) {
            for (ServerPlayer p : level.m_6907_()) ModFeedback.send(p, Component.m_237113_("Run /organcavity revert first and wait for completion; its terrain depends on the phase 6 ruins."));
            return 0;
        }
        Phase6 d = get(level);
        if (d.stage == OFF || d.stage == RESTORING) return 0;
        // Clearing the queue stops further rewriting; withheld chunks are sent at once so waiting
        // players are not left without them.
        d.stage = RESTORING; d.failure = ""; d.pendingChunks.clear(); d.holdPlayers(level); d.flushWaiting(level);
        // The tree entity is looked up only after its chunk is loaded, then removed, so a later
        // `plant` can create a new one.
        level.m_46745_(d.center.m_7918_(24, 0, 0)); if (d.tree != null && level.m_8791_(d.tree) != null) level.m_8791_(d.tree).m_146870_();
        d.tree = null; d.m_77762_(); return 1;
    }

    /**
     * Returns 1 only when the tree exists and its topple call reports success.
     */
    public static int fall(ServerLevel level) {
        Phase6 d = get(level);
        if (d.stage != ACTIVE || d.tree == null) return 0;
        level.m_46745_(d.center.m_7918_(24, 0, 0));
        return level.m_8791_(d.tree) instanceof LastTreeEntity t && t.topple() ? 1 : 0;
    }

    public static String status(ServerLevel level) {
        Phase6 d = get(level);
        return switch (d.stage) {
            // The percentage is computed with long math and a divisor of at least 1. For example,
            // 30 of 120 chunks gives 25%, and 0 of 0 gives 0%.
            case PREPARING -> "Preparing the full visible landscape: " + (100L * d.initialDone / Math.max(1, d.initialTotal)) + "% ("
                    + d.pendingChunks.size() + " chunks remaining; " + d.treatedColumns.size() + " columns replaced)";
            case ACTIVE -> "Ready. Tree: " + d.center.m_7918_(24, 2, 0).m_123344_() + (d.expands(level)
                    ? ". New chunks arrive already destroyed." : ". Expansion paused during another phase.");
            case RESTORING -> "Restoring: " + d.before.size() + " blocks remaining";
            case FAILED -> "Paused after an error: " + d.failure + ". The journal is preserved: /world phase 6 revert.";
            default -> "Inactive";
        };
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per level per tick, at the end phase, on the server only.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Phase6 d = get(level);
        try {
            // Expansion resuming after a pause sends an `ACTIVE` run back to `PREPARING` with
            // fresh counters, so chunks generated during the pause get rewritten.
            if (d.stage == ACTIVE && d.expands(level) && !d.wasExpanding) { d.stage = PREPARING; d.initialTotal = d.initialDone = 0; d.queuePlayerViews(level); }
            d.wasExpanding = d.expands(level);
            // Players stay frozen for the whole of preparing or restoring and are released in
            // every other stage.
            if (d.stage == PREPARING || d.stage == RESTORING) d.holdPlayers(level); else d.releaseHolds(level);
            if (d.expands(level)) {
                // Player views are re-queued every 20 game ticks to pick up chunks loaded by
                // movement.
                if (level.m_46467_() % 20 == 0) d.queuePlayerViews(level); d.prepareChunks(level);
                // The tree is planted before switching to `ACTIVE`, and holds are released only
                // after that.
                if (d.stage == PREPARING && d.pendingChunks.isEmpty()) { d.plant(level); d.stage = ACTIVE; d.releaseHolds(level); for (ServerPlayer p : level.m_6907_()) RitualNetwork.ashAtmosphere(p, true); d.m_77762_(); }
            } else if (d.stage == RESTORING) d.restoreBatch(level);
            else if (!d.waitingPlayers.isEmpty()) d.flushWaiting(level);
            if (d.stage == ACTIVE && level.m_46467_() % 40 == 0) for (ServerPlayer p : level.m_6907_()) RitualNetwork.ashAtmosphere(p, d.expands(level));
            // Thrown after this tick's work so that `fail` keeps the journal; losing phase 6
            // mid-preparation ends in `FAILED` rather than a half-done `ACTIVE`.
            if (d.stage == PREPARING && !d.expands(level)) throw new IllegalStateException("Another phase started before the transformation completed");
        } catch (RuntimeException problem) { d.fail(level, problem); }
    }

    // Works through pending chunks column by column, bounded by a column budget and a time deadline per tick.
    private void prepareChunks(ServerLevel level) {
        // Each call stops after 512 columns (two full chunks) or about 4 ms, whichever comes
        // first.
        long deadline = System.nanoTime() + 4_000_000L; int budget = 512;
        while (budget > 0 && !pendingChunks.isEmpty()) {
            Map.Entry<Long, Integer> entry = pendingChunks.entrySet().iterator().next();
            long key = entry.getKey(); ChunkPos pos = new ChunkPos(key); LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            // A queued chunk that has since unloaded is dropped with its waiting players;
            // `initialTotal` shrinks but never below `initialDone`, so the percentage stays at or
            // under 100.
            if (chunk == null) { pendingChunks.remove(key); waitingPlayers.remove(key); if (stage == PREPARING) initialTotal = Math.max(initialDone, initialTotal - 1); continue; }
            int cursor = entry.getValue();
            // Cursor bits pick the column inside the chunk: the low 4 bits are the x offset and
            // the rest the z offset. For example, cursor 37 gives x offset 5 and z offset 2.
            while (cursor < 256 && budget-- > 0) {
                int x = pos.m_45604_() + (cursor & 15), z = pos.m_45605_() + (cursor >> 4);
                // The cursor is stored after every column so a save or deadline break resumes
                // exactly at the next one.
                column(level, x - center.m_123341_(), z - center.m_123343_()); cursor++; pendingChunks.put(key, cursor);
                if (System.nanoTime() >= deadline) break;
            }
            // During `PREPARING`, a finished chunk goes to every player watching it; afterwards it
            // goes only to players who were recorded as waiting.
            if (cursor == 256) {
                readyChunks.add(key); pendingChunks.remove(key); if (stage == PREPARING) initialDone++; deliver(level, chunk, stage == PREPARING);
            }
            m_77762_(); if (System.nanoTime() >= deadline) return;
        }
    }

    /**
     * Depends on the level's chunk map also implementing `Phase6ChunkDelivery`; the cast fails
     * with an exception otherwise.
     */
    private void deliver(ServerLevel level, LevelChunk chunk, boolean allWatching) {
        Set<UUID> waiting = waitingPlayers.get(chunk.m_7697_().m_45588_());
        // Outside the all-watching case, a chunk nobody waited for is not sent.
        if (!allWatching && waiting == null) return;
        // Set for the duration of sending so `deferChunk` does not intercept these deliveries; the
        // finally block resets it even if sending throws.
        delivering = true;
        try {
            Phase6ChunkDelivery bridge = (Phase6ChunkDelivery) level.m_7726_().f_8325_;
            for (ServerPlayer p : level.m_7726_().f_8325_.m_183262_(chunk.m_7697_(), false))
                if (p.m_284548_() == level && (allWatching || waiting.contains(p.m_20148_()))) bridge.phase6$deliver(p, chunk);
            waitingPlayers.remove(chunk.m_7697_().m_45588_());
        } finally { delivering = false; }
    }

    /**
     * Iterates over a copy of the keys because `deliver` removes entries from `waitingPlayers`.
     */
    private void flushWaiting(ServerLevel level) {
        for (long key : new ArrayList<>(waitingPlayers.keySet())) {
            ChunkPos pos = new ChunkPos(key); LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk != null) deliver(level, chunk, false); else waitingPlayers.remove(key);
        }
    }

    // Only blocks still matching the placed state are restored, so later player edits are kept.
    private void restoreBatch(ServerLevel level) {
        Iterator<Map.Entry<Long, BlockState>> iterator = before.entrySet().iterator(); long deadline = System.nanoTime() + 5_000_000L;
        // Up to 2000 journal entries or about 5 ms per tick.
        for (int n = 0; n < 2000 && iterator.hasNext(); n++) {
            Map.Entry<Long, BlockState> e = iterator.next(); BlockPos pos = BlockPos.m_122022_(e.getKey());
            // A block is put back only if it still holds the state this code placed. It throws
            // only when the write is refused and the block did not end up original anyway; other
            // player-changed blocks are left untouched.
            if (level.m_8055_(pos).equals(after.get(e.getKey())) && !level.m_7731_(pos, e.getValue(), 18)
                    && !level.m_8055_(pos).equals(e.getValue())) throw new IllegalStateException("Restoration rejected at " + pos);
            // Every visited entry leaves the journal whether or not it was rewritten, so each
            // position is tried once.
            after.remove(e.getKey()); iterator.remove(); if (System.nanoTime() >= deadline) break;
        }
        if (before.isEmpty()) {
            stage = OFF;
            // The phase override is restored only if it is still 6; an override changed by someone
            // else is kept.
            if (WorldPhaseData.get(level).phaseOverride() == 6) WorldPhaseData.get(level).restorePhaseOverride(previousPhase, previousStoryPhase);
            treatedColumns.clear(); readyChunks.clear(); pendingChunks.clear(); flushWaiting(level); releaseHolds(level);
            for (ServerPlayer p : level.m_6907_()) { RitualNetwork.ashAtmosphere(p, false); ModFeedback.send(p, Component.m_237113_("Phase 6 reverted; the player's later edits were preserved.")); }
        }
        m_77762_();
    }

    /**
     * The first call stores the player's state; later calls reuse it, so the player is pinned to
     * where the hold began. A drift of more than 0.1 blocks (squared distance 0.01) teleports them
     * back.
     */
    private void hold(ServerPlayer p) {
        boolean fresh = !holds.containsKey(p.m_20148_());
        holds.putIfAbsent(p.m_20148_(), new Hold(p.m_20182_(), p.m_146908_(), p.m_146909_(), p.m_20068_(), p.m_20147_()));
        Hold h = holds.get(p.m_20148_()); p.m_20242_(true); p.m_20331_(true); p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0;
        if (p.m_20182_().m_82557_(h.pos) > .01) p.m_8999_(p.m_284548_(), h.pos.f_82479_, h.pos.f_82480_, h.pos.f_82481_, h.yaw, h.pitch);
        // The transition signal goes out when the hold starts and then every 20 ticks of the
        // player's own tick count.
        if (fresh || p.f_19797_ % 20 == 0) RitualNetwork.transition(p, true);
    }
    private void holdPlayers(ServerLevel level) { for (ServerPlayer p : level.m_6907_()) hold(p); m_77762_(); }
    /**
     * Offline or dead players keep their hold entry, so they are released on a later call or on
     * logout.
     */
    private void releaseHolds(ServerLevel level) {
        Iterator<Map.Entry<UUID, Hold>> iterator = holds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Hold> entry = iterator.next(); ServerPlayer p = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (p == null || !p.m_6084_()) continue; Hold h = entry.getValue();
            if (p.m_284548_() == level) {
                // A safe spot is searched near the current position; the last argument says
                // whether the player can stay without ground, from the saved flag or their flying
                // ability.
                Optional<Vec3> safe = SceneSafety.safePosition(level, p, p.m_20182_(), h.noGravity || p.m_150110_().f_35935_);
                // With no safe spot the player stays held and their screen transition is cleared;
                // the message repeats every 100 ticks of the player's own tick count.
                if (safe.isEmpty()) { RitualNetwork.transition(p, false); if (p.f_19797_ % 100 == 0) ModFeedback.send(p, Component.m_237113_("No safe ground to leave the transition; temporary protection remains active. /world phase 6 revert restores the terrain.")); continue; }
                Vec3 pos = safe.get(); p.m_8999_(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, p.m_146908_(), p.m_146909_());
            }
            // Players in another level get their flags back without a teleport.
            p.m_20242_(h.noGravity); p.m_20331_(h.invulnerable); p.f_19789_ = 0; RitualNetwork.transition(p, false); iterator.remove(); m_77762_();
        }
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return; Phase6 d = get(p.m_284548_()); Hold h = d.holds.remove(p.m_20148_());
        if (h != null) { p.m_20242_(h.noGravity); p.m_20331_(h.invulnerable); d.m_77762_(); }
        // The logged-out player is dropped from every waiting set, so later deliveries skip them.
        for (Set<UUID> waiting : d.waitingPlayers.values()) waiting.remove(p.m_20148_());
    }

    /**
     * Keeps the journal and center so a later revert can still undo everything placed. Flushing is
     * guarded so a delivery error cannot stop the players from being notified.
     */
    private void fail(ServerLevel level, RuntimeException problem) {
        failure = problem.getClass().getSimpleName() + ": " + Objects.toString(problem.getMessage(), "no details"); stage = FAILED; m_77762_();
        LogUtils.getLogger().error("Phase-six preparation stopped; restoration journal retained", problem); releaseHolds(level);
        try { flushWaiting(level); } catch (RuntimeException deliveryProblem) { LogUtils.getLogger().error("Could not flush deferred phase-six chunks", deliveryProblem); }
        for (ServerPlayer p : level.m_6907_()) { RitualNetwork.transition(p, false); ModFeedback.send(p, Component.m_237113_("Phase 6 stopped to prevent further damage. " + status(level))); }
    }

    // Places a block and journals the original state; skips protected scenes, the tree pad and blocks edited since.
    private void put(ServerLevel level, BlockPos p, BlockState state) {
        if (FinaleSequence.protects(level, p) || OrganicCavityScene.protects(level, p) || CaveFaceSequence.protects(level, p)) return;
        // `tx` and `tz` are offsets from the tree spot, 24 blocks east of the center.
        int tx = p.m_123341_() - center.m_123341_() - 24, tz = p.m_123343_() - center.m_123343_();
        // Once a tree exists, its pad is left alone: squared distance up to 30 and y within one
        // block of the center. For example, offsets (5, 2) give 29 and are skipped, while (5, 3)
        // give 34 and are not. `plant` places the pad before `tree` is set, so its own writes
        // pass.
        if (tree != null && (long) tx * tx + (long) tz * tz <= 30 && p.m_123342_() >= center.m_123342_() - 1 && p.m_123342_() <= center.m_123342_() + 1) return;
        // Unchanged blocks, blocks holding a block entity and one specific block are never
        // replaced, so they never enter the journal.
        BlockState original = level.m_8055_(p); if (original.equals(state) || original.m_155947_() || original.m_60713_(Blocks.f_50752_)) return;
        // A position placed earlier but changed since is not overwritten again.
        if (after.containsKey(p.m_121878_()) && !original.equals(after.get(p.m_121878_()))) return;
        // Unloaded or unwritable positions are skipped. During `PREPARING`, flag 16 writes without
        // the client-update bit, since whole chunks are delivered afterwards; later writes use 18,
        // which adds that bit (2).
        if (!level.m_46739_(p)) return; if (!level.m_7731_(p, state, stage == PREPARING ? 16 : 18) && !level.m_8055_(p).equals(state)) throw new IllegalStateException("Phase-six placement rejected at " + p);
        // `putIfAbsent` keeps the very first original, so repeated edits of one block still
        // restore to the pre-phase state.
        before.putIfAbsent(p.m_121878_(), original); after.put(p.m_121878_(), state);
    }

    /**
     * `x` and `z` are offsets from the center, and each column is processed at most once.
     */
    void column(ServerLevel level, int x, int z) {
        int wx = center.m_123341_() + x, wz = center.m_123343_() + z, sea = center.m_123342_(); long key = new BlockPos(wx, 0, wz).m_121878_(); if (treatedColumns.contains(key)) return;
        // The local water level starts at the center height, is capped two below this column's
        // top, and then moves down through open blocks to no lower than the build floor plus 4.
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, wx, wz); sea = Math.min(sea, top - 2);
        while (sea > level.m_141937_() + 4 && level.m_8055_(new BlockPos(wx, sea, wz)).m_60795_()) sea--;
        // Island columns lie within about 9.5 blocks of the center (for example, 6 and 7 give 85,
        // under 90) or in a wave-shaped band where sine plus cosine exceeds 1.4 on the side with x
        // below 10.
        boolean island = (long) x * x + (long) z * z < 90 || Math.sin(x * .09) + Math.cos(z * .11) > 1.4 && x < 10;
        // The bay is the circle of radius 15 around the tree spot at offset (24, 0).
        boolean treeBay = (long) (x - 24) * (x - 24) + (long) z * z < 225;
        // Walks down from the top to three below the water level, but never to the lowest build
        // layer. Branch order sets priority: tag matches first, then solid blocks at or under the
        // water level, then the surface rule, and everything else takes the default state.
        for (int y = top; y >= Math.max(sea - 3, level.m_141937_() + 1); y--) {
            BlockPos p = new BlockPos(wx, y, wz); BlockState s = level.m_8055_(p);
            if (s.m_204336_(BlockTags.f_13106_)) put(level, p, Math.floorMod(y + x, 4) == 0 ? Blocks.f_50450_.m_49966_() : Blocks.f_50137_.m_49966_());
            else if (s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13041_) || s.m_60713_(Blocks.f_50034_) || s.m_60713_(Blocks.f_50359_)) put(level, p, Blocks.f_50016_.m_49966_());
            else if (y <= sea && !s.m_60795_()) put(level, p, y == sea && !island ? Blocks.f_49991_.m_49966_() : Blocks.f_50730_.m_49966_());
            else if ((!treeBay && (island || top > sea + 9) || y > sea + 12) && s.m_60819_().m_76178_()) {
                // Only solid blocks within three of the top, or touching open air sideways, get
                // the surface blocks, chosen by a repeating pattern where one in five positions
                // differs.
                if (!s.m_60795_() && s.m_60838_(level, p) && (y >= top - 3 || exposed(level, p)))
                    put(level, p, Math.floorMod(x * 17 + z * 7, 5) == 0 ? Blocks.f_50546_.m_49966_() : Blocks.f_50137_.m_49966_());
            }
            else put(level, p, Blocks.f_50016_.m_49966_());
        }
        treatedColumns.add(key);
    }

    /**
     * Checks only the four side neighbours, reading their chunks directly; a neighbour in an
     * unloaded chunk counts as covered.
     */
    private boolean exposed(ServerLevel level, BlockPos p) {
        for (BlockPos adjacent : List.of(p.m_122012_(), p.m_122019_(), p.m_122029_(), p.m_122024_())) {
            LevelChunk neighbor = level.m_7726_().m_7131_(adjacent.m_123341_() >> 4, adjacent.m_123343_() >> 4);
            if (neighbor != null && neighbor.m_8055_(adjacent).m_60795_()) return true;
        }
        return false;
    }

    private void plant(ServerLevel level) { if (tree != null) return; BlockPos root = center.m_7918_(24, 1, 0);
        // Lays a roughly circular pad of radius √30 in three layers under and at the root.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) if (x * x + z * z <= 30) {
            put(level, root.m_7918_(x, -2, z), Blocks.f_50493_.m_49966_()); put(level, root.m_7918_(x, -1, z), Blocks.f_50493_.m_49966_()); put(level, root.m_7918_(x, 0, z), Blocks.f_50440_.m_49966_()); }
        // The entity is spawned centered on the block above the root, and its id is stored only
        // after spawning succeeds.
        LastTreeEntity entity = new LastTreeEntity(ModEntities.LAST_TREE.get(), level); entity.m_6034_(root.m_123341_() + .5, root.m_123342_() + 1, root.m_123343_() + .5); entity.m_20049_("phase6_last_tree"); if (!level.m_7967_(entity)) throw new IllegalStateException("Could not create the last tree"); tree = entity.m_20148_();
        // Resends every chunk touched by the pad to all watchers, so clients see the pad placed
        // with flag 16.
        for (int cx = root.m_123341_() - 5 >> 4; cx <= root.m_123341_() + 5 >> 4; cx++) for (int cz = root.m_123343_() - 5 >> 4; cz <= root.m_123343_() + 5 >> 4; cz++) {
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz); if (chunk != null) deliver(level, chunk, true); }
    }

    /**
     * Keys and cursors of the pending queue are written as two parallel arrays in the same
     * iteration order.
     */
    @Override public CompoundTag m_7176_(CompoundTag t) {
        t.m_128388_("TreatedColumns", treatedColumns.stream().mapToLong(Long::longValue).toArray());
        t.m_128388_("ReadyChunks", readyChunks.stream().mapToLong(Long::longValue).toArray());
        t.m_128388_("PendingChunks", pendingChunks.keySet().stream().mapToLong(Long::longValue).toArray());
        t.m_128385_("PendingCursors", pendingChunks.values().stream().mapToInt(Integer::intValue).toArray()); t.m_128405_("Stage", stage); t.m_128405_("Radius", radius); t.m_128405_("InitialTotal", initialTotal); t.m_128405_("InitialDone", initialDone); t.m_128405_("PreviousPhase", previousPhase); t.m_128379_("PreviousStoryPhase", previousStoryPhase); t.m_128356_("Center", center.m_121878_()); t.m_128359_("Failure", failure);
        if (tree != null) t.m_128362_("Tree", tree); ListTag held = new ListTag();
        for (Map.Entry<UUID, Hold> entry : holds.entrySet()) { Hold h = entry.getValue(); CompoundTag p = new CompoundTag(); p.m_128362_("Player", entry.getKey()); p.m_128347_("X", h.pos.f_82479_); p.m_128347_("Y", h.pos.f_82480_); p.m_128347_("Z", h.pos.f_82481_); p.m_128350_("Yaw", h.yaw); p.m_128350_("Pitch", h.pitch); p.m_128379_("NoGravity", h.noGravity); p.m_128379_("Invulnerable", h.invulnerable); held.add(p); }
        t.m_128365_("HeldPlayers", held);
        // Each distinct block state is written once into the palette, and the journal is stored as
        // positions plus before and after palette indices.
        ListTag palette = new ListTag(); Map<BlockState, Integer> ids = new HashMap<>(); long[] positions = new long[before.size()]; int[] old = new int[positions.length], now = new int[positions.length]; int i = 0;
        for (Map.Entry<Long, BlockState> e : before.entrySet()) { positions[i] = e.getKey(); old[i] = paletteId(ids, palette, e.getValue()); now[i] = paletteId(ids, palette, after.get(e.getKey())); i++; }
        t.m_128365_("Palette", palette); t.m_128388_("Positions", positions); t.m_128385_("Before", old); t.m_128385_("After", now); return t;
    }
    /**
     * Gives a state its existing index or appends it. For example, a first pair of two new states
     * gets ids 0 and 1.
     */
    private static int paletteId(Map<BlockState, Integer> ids, ListTag palette, BlockState state) { return ids.computeIfAbsent(state, s -> { int id = palette.size(); palette.add(NbtUtils.m_129202_(s)); return id; }); }

    /**
     * Keys that are missing read as zero, false or empty, so an empty tag loads as an `OFF`
     * instance with an empty journal.
     */
    static Phase6 load(CompoundTag t) { Phase6 d = new Phase6(); d.stage = t.m_128451_("Stage"); d.radius = t.m_128451_("Radius"); d.initialTotal = t.m_128451_("InitialTotal"); d.initialDone = t.m_128451_("InitialDone"); d.failure = t.m_128461_("Failure");
        for (long key : t.m_128467_("TreatedColumns")) d.treatedColumns.add(key); for (long key : t.m_128467_("ReadyChunks")) d.readyChunks.add(key);
        // Cursors are clamped to 0..256, and pending chunks without a cursor restart at 0.
        long[] pending = t.m_128467_("PendingChunks"); int[] cursors = t.m_128465_("PendingCursors"); for (int i = 0; i < pending.length; i++) d.pendingChunks.put(pending[i], i < cursors.length ? Math.max(0, Math.min(256, cursors[i])) : 0);
        d.previousPhase = t.m_128451_("PreviousPhase"); d.previousStoryPhase = t.m_128471_("PreviousStoryPhase"); d.center = BlockPos.m_122022_(t.m_128454_("Center"));
        if (t.m_128403_("Tree")) d.tree = t.m_128342_("Tree"); ListTag held = t.m_128437_("HeldPlayers", 10);
        for (int i = 0; i < held.size(); i++) { CompoundTag p = held.m_128728_(i); if (p.m_128403_("Player")) d.holds.put(p.m_128342_("Player"), new Hold(new Vec3(p.m_128459_("X"), p.m_128459_("Y"), p.m_128459_("Z")), p.m_128457_("Yaw"), p.m_128457_("Pitch"), p.m_128471_("NoGravity"), p.m_128471_("Invulnerable"))); }
        ListTag list = t.m_128437_("Palette", 10); List<BlockState> palette = new ArrayList<>(); for (int i = 0; i < list.size(); i++) palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), list.m_128728_(i)));
        // Arrays of different lengths stop loading with an exception instead of producing a
        // partial journal.
        long[] positions = t.m_128467_("Positions"); int[] old = t.m_128465_("Before"), now = t.m_128465_("After"); if (old.length != positions.length || now.length != positions.length) throw new IllegalStateException("Truncated phase 6 journal; the original backup will not be discarded");
        for (int i = 0; i < positions.length; i++) { d.before.put(positions[i], palette.get(old[i])); d.after.put(positions[i], palette.get(now[i])); }
        return d;
    }

    /**
     * Everything needed to pin a player in place and later restore their gravity and
     * invulnerability flags.
     */
    private record Hold(Vec3 pos, float yaw, float pitch, boolean noGravity, boolean invulnerable) {}
}
