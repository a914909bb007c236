/*
 * Queues block work per server level and runs it in the END phase of each level tick: first due
 * delayed actions, then one budgeted call of the queue's head job, then HandMountain.tick.
 * Whatever is submitted or scheduled while a scope is current for a level belongs to that scope.
 * cancel can then drop it, and a runtime exception inside it cancels it. All state sits in
 * identity maps keyed by level and is dropped when the level unloads.
 */
package com.ixreria.theworldisalive.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Spends a bounded slice of every server tick on queued block jobs. */
@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class BlockJobs {
    private static final int BUDGET_PER_TICK = 9_000;
    private static final Map<ServerLevel, Deque<Job>> QUEUES = new IdentityHashMap<>();
    private static final Map<ServerLevel, List<Delayed>> DELAYED = new IdentityHashMap<>();
    /**
     * Holds the scope current for each level, set only inside withScope.
     */
    private static final Map<ServerLevel, Scope> CURRENT = new IdentityHashMap<>();

    /** A cancellation group for the jobs and delayed actions created while it is current. */
    public static final class Scope {
        /**
         * Set by cancel or fail; once set, the scope's queued jobs report done, its delayed
         * actions are skipped and new submissions under it are dropped.
         */
        private boolean cancelled;
        private final Consumer<RuntimeException> failure;

        public Scope(Consumer<RuntimeException> failure) { this.failure = failure; }
        public boolean cancelled() { return cancelled; }
        private void fail(RuntimeException exception) {
            cancelled = true;
            failure.accept(exception);
        }
    }

    private record ScopedJob(Scope scope, Job delegate) implements Job {
        @Override public boolean run(ServerLevel level, int budget) {
            if (scope.cancelled) return true;
            // A one-element array lets the lambda hand back the delegate's result.
            boolean[] done = new boolean[1];
            withScope(level, scope, () -> done[0] = delegate.run(level, budget));
            // If the delegate threw, withScope has already cancelled the scope, so returning true
            // gets the job removed.
            return scope.cancelled || done[0];
        }
    }

    public interface Job { boolean run(ServerLevel level, int budget); }
    private record Delayed(long runAt, Runnable action, Scope scope) {}
    private BlockJobs() {}

    public static void submit(ServerLevel level, Job job) {
        Scope scope = CURRENT.get(level);
        // Submissions under a cancelled scope are discarded silently.
        if (scope != null && scope.cancelled) return;
        QUEUES.computeIfAbsent(level, ignored -> new ArrayDeque<>())
                .add(scope == null ? job : new ScopedJob(scope, job));
    }

    public static void submitFirst(ServerLevel level, Job job) {
        Scope scope = CURRENT.get(level);
        if (scope != null && scope.cancelled) return;
        QUEUES.computeIfAbsent(level, ignored -> new ArrayDeque<>())
                .addFirst(scope == null ? job : new ScopedJob(scope, job));
    }

    /**
     * Runs an action with the given scope as the level's current scope, so the
     * jobs and delayed actions it creates belong to that scope, and restores the
     * previous scope afterwards. A runtime failure inside a scope cancels it and
     * is handed to its failure handler instead of propagating.
     */
    public static void withScope(ServerLevel level, Scope scope, Runnable action) {
        if (scope != null && scope.cancelled) return;
        // A null scope is stored as a null value, which hides any outer scope while the action
        // runs.
        Scope previous = CURRENT.put(level, scope);
        try {
            action.run();
        } catch (RuntimeException exception) {
            // Without a scope, failures propagate to the caller.
            if (scope == null) throw exception;
            scope.fail(exception);
        } finally {
            // Restoring the outer scope lets scopes nest.
            if (previous == null) CURRENT.remove(level);
            else CURRENT.put(level, previous);
        }
    }

    /** Cancels the scope and drops its queued jobs and delayed actions. */
    public static void cancel(ServerLevel level, Scope scope) {
        if (scope == null) return;
        scope.cancelled = true;
        var queue = QUEUES.get(level);
        // Only jobs wrapped with this exact scope are removed; unscoped jobs and other scopes'
        // jobs stay queued.
        if (queue != null) queue.removeIf(job -> job instanceof ScopedJob d && d.scope == scope);
        var delayed = DELAYED.get(level);
        if (delayed != null) delayed.removeIf(job -> job.scope == scope);
    }

    /** Runs a job to completion without a budget. */
    public static void runNow(ServerLevel level, Job job) {
        // Runs directly, outside the queue and any scope wrapping, until run returns true.
        while (!job.run(level, Integer.MAX_VALUE)) {}
    }

    public static void schedule(ServerLevel level, int delayTicks, Runnable action) {
        DELAYED.computeIfAbsent(level, ignored -> new ArrayList<>())
                .add(new Delayed(level.m_46467_() + delayTicks, action, CURRENT.get(level)));
    }

    /** Whether any job is queued for the level. */
    public static boolean isBusy(ServerLevel level) {
        var queue = QUEUES.get(level);
        return queue != null && !queue.isEmpty();
    }

    /** Whether the scope, if not cancelled, still has jobs queued for the level. */
    public static boolean isBusy(ServerLevel level, Scope scope) {
        if (scope == null || scope.cancelled) return false;
        var queue = QUEUES.get(level);
        return queue != null && queue.stream()
                .anyMatch(job -> job instanceof ScopedJob d && d.scope == scope);
    }

    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) return;
        runDelayed(level);
        runJobs(level);
        HandMountain.tick(level);
    }

    private static void runJobs(ServerLevel level) {
        var queue = QUEUES.get(level);
        if (queue == null) return;
        Job first = queue.peek();
        // Only the head job runs each tick; a job returning false stays at the head and gets the
        // budget again next tick.
        if (first != null && first.run(level, BUDGET_PER_TICK))
            queue.removeFirstOccurrence(first);
        // Dropping the empty queue keeps idle levels out of the map.
        if (queue.isEmpty()) QUEUES.remove(level);
    }

    private static void runDelayed(ServerLevel level) {
        List<Delayed> pending = DELAYED.get(level);
        if (pending == null) return;
        long now = level.m_46467_();
        List<Delayed> due = new ArrayList<>();
        for (Iterator<Delayed> it = pending.iterator(); it.hasNext();) {
            Delayed delayed = it.next();
            // Due entries are moved out before any of them runs, so actions can schedule new
            // entries without changing the list mid-iteration. Entries with zero delay scheduled
            // here run on the next tick at the earliest.
            if (delayed.runAt <= now) { it.remove(); due.add(delayed); }
        }
        if (pending.isEmpty()) DELAYED.remove(level);
        for (Delayed delayed : due) withScope(level, delayed.scope, delayed.action);
    }

    @SubscribeEvent
    public static void chunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Passes the position of every chunk loaded in a server level to
            // RedWorld.corruptChunk.
            RedWorld.corruptChunk(level, event.getChunk().m_7697_());
        }
    }

    @SubscribeEvent
    public static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Pending jobs and delayed actions of the unloading level are discarded without
            // running.
            QUEUES.remove(level);
            DELAYED.remove(level);
            CURRENT.remove(level);
            HandMountain.unload(level);
        }
    }
}
