/*
 * Keeps a saved, owner-bound guide through an ordered route of gameplay scenes for the Overworld,
 * advanced by commands or by a periodic server tick. get loads or creates the single stored
 * instance. The command handlers start, next, skip, retry, stop and resume change its fields and
 * flag it for saving, while perform runs the current step's scene action and records whether it
 * finished. Every 20 game ticks, tick reads the progress that scene classes report, jumps forward
 * when they are ahead, then advanceNaturally calls next once the day, readiness and minimum-time
 * gates pass. The save method and load round-trip every field.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.DevCommands;
import com.ixreria.theworldisalive.command.ModFeedback;
import com.ixreria.theworldisalive.entity.HeartEntity;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** One persisted, recoverable guide for the current observed order of gameplay scenes. */
@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class VideoSequence extends SavedData {
    /**
     * The ordered gameplay index. The video time labels are shown to the player but
     * are not used as timers.
     */
    public enum Step {
        /**
         * Declaration order is the route: next moves to ordinal()+1 and tick only accepts higher
         * ordinals, so reordering constants changes progression. The constructor takes connected
         * before hint, unlike the field order.
         */
        EXPLORATION(1, "00:30–03:20", "Exploration and early mining", true, "Explore the map and make tools; /world video sequence next activates the anomalies."),
        CAVE_FACE(1, "03:25–04:50", "Face inside the first cave", true, "Visible underground before the 04:41 entrance revisit; /caveface tests the apparition. It precedes the tree anomalies."),
        SHELTER(1, "04:50–07:45", "Outside and shelter construction", true, "Return outside before the leaves disappear; the time-lapse edit is not a phase timer."),
        TREES(2, "08:00–08:45", "Tree anomalies", true, "Phase 2 active. Observe the trees; the edited video time is not used as a timer."),
        BLEEDING_TREES(3, "09:15–09:45", "Trees with organs and blood", true, "Phase 3 active. Interact with the trees; the exact animation still needs comparison."),
        FIRE_AND_SOIL(4, "10:15–13:15", "Fires and terrain decay", true, "Phase 4 active; the video also shows the player using flint and steel and water."),
        EARLY_BRAIN(4, "13:15–14:45", "First brain cavity", false, "MISSING: rebuild the cavity and its route, which are separate from Notch2."),
        STONE_HAND(4, "15:50–16:00", "First giant hand by the water", false, "MISSING: verify the stone hand's placement and transition."),
        FIRST_RITUAL(4, "16:05–16:50", "Intermediate red ritual", true, "Reconstructed /hand2 scene; wait for its construction. Shape, route and timing are not yet visually matched."),
        RETURN_TO_GREEN(4, "16:55–20:45", "Return to the green world", true, "Restores the ritual's blocks, biomes, actors and return position before the next scene. Does not erase inventory or unrelated edits."),
        FIRST_TREE(5, "21:00–21:45", "First bare tree", true, "Explore the spawn clearing; the next step is returning to the cave."),
        FALLEN_TREE(5, "22:00–22:30", "Broken tree and heart", true, "Break this scene's tree heart and return to the clearing. Another heart does not count."),
        SECOND_TREE(5, "22:45–23:00", "Second bare tree", true, "After the heart, inspect the second tree in the clearing and return to the cave."),
        FALLEN_FACE(5, "23:15–23:30", "Fallen head beside the cave", true, "Inspect the head and its organs, then visit Notch's face."),
        NOTCH_GUTS(5, "23:45–24:45", "Notch with intestines", true, "Observe organs emerging from inside and spilling below; the active sequence continues into the red night."),
        RED_NIGHT(5, "25:15", "Red night", true, "Red atmosphere active. Aim at a mountain wall before the next step."),
        MOUNTAIN_EYES(5, "25:30–25:45", "Eyes emerging from the mountain", true, "A sufficiently wide vertical wall is required; the eyes should follow the player."),
        NOTCH_BRAIN(5, "26:00–26:15", "Notch2: brain, eye and organs", true, "Notch2 is rebuilt in its mountain; the brain remains silent."),
        FIRE_ARCS(5, "26:30–27:15", "Cataclysm: column, sweep and incandescent hand", true, "Harmless visual scene. /cataclysm status; phase 6 follows automatically in the active video sequence."),
        DESTROYED_WORLD(6, "27:30–28:30", "Destroyed world and last tree", true, "Wait for phase 6 to be ready; /world phase 6 status. The next step only topples the tree."),
        LAST_TREE_FALL(6, "28:30–29:15", "Last tree falls", true, "Only the tree falls into the lava; the island remains. Then explore the ruins."),
        RUINS(6, "29:15–31:45", "Exploring the ruins", true, "Build dirt bridges/pillars to explore the destroyed landscape."),
        ORGAN_CAVITY(6, "31:55–32:55", "Giant organ cavity", true, "Local reconstruction: aim at a wall for /organcavity. Exact route location remains unverified; /organcavity status."),
        DIRT_ENTITY(6, "33:05–34:25", "Dirt entity", true, "The entity uses terrain camouflage and a grabbing pose; move to check its stalking behavior."),
        MINE_APPROACH(6, "34:45–35:55", "Mine entrance and passages", false, "MISSING: identify the map's exact underground route."),
        RED_CAVE(6, "36:05–37:15", "Red interior with walkways and organ", false, "MISSING: rebuild the interior and organ; do not confuse this with the final sanctuary."),
        CAVE_EXIT(6, "37:25–37:35", "Flash and return outside", false, "MISSING: transition out of the cave. No death or playable ending is established here."),
        ASCENT(7, "38:15–40:33", "Pillar, swarm and blue transition", true, "Build and climb your pillar. /world phase 7 ascend is a test shortcut, not a confirmed action from the video."),
        SANCTUARY(8, "40:57–42:22", "Sacred tree and altar", true, "Approach the altar, collect THE SEED and use it to continue naturally."),
        SEED_AND_ATTACK(9, "42:24–44:18", "Seed, night, corruption and tentacles", true, "Final attack; the tree aftermath follows."),
        END_CARDS(9, "44:18–44:30.92", "Final tree aftermath", true, "The sequence ends in the world with no overlay or playable epilogue; use /world video finale return or revert to leave.");

        /**
         * phase drives dayUnlocked (capped at 5), sets the world phase override in perform only
         * for phases 1 to 5, and from 7 up makes status, stop and resume involve FinaleSequence.
         */
        final int phase;
        final String time;
        final String title;
        final String hint;
        /** True only when the step's scene is implemented and can be carried out here. */
        final boolean connected;

        Step(int phase, String time, String title, boolean connected, String hint) {
            this.phase = phase;
            this.time = time;
            this.title = title;
            this.connected = connected;
            this.hint = hint;
        }
    }

    /**
     * Set by start and cleared only by releaseToNatural or by load when no owner is stored; stop
     * leaves it true, so start refuses until then.
     */
    private boolean started;
    /**
     * Blocks canControl and tick; set by stop, releaseToNatural, a thrown scene error or an
     * unreadable saved step, and cleared only by resume.
     */
    private boolean paused;
    /**
     * True while a connected step's action has not succeeded; it blocks next and the tick's
     * automatic progress until retry succeeds.
     */
    private boolean awaitingAction;
    private UUID owner;
    /**
     * Whole map day at start: a day time of 50000 gives 50000 / 24000 = day 2.
     */
    private long startDay;
    /**
     * Grows by 20 per tick pass while the owner is present and the guide is active, and is reset
     * to 0 on every step change; advanceNaturally compares it with a per-step minimum.
     */
    private long stepTicks;
    private Step step = Step.EXPLORATION;
    /**
     * Names of missing steps the owner skipped; the set ignores duplicates, keeps skip order, and
     * only its size appears in status.
     */
    private final Set<String> omitted = new LinkedHashSet<>();

    /**
     * Looks up the guide under the key "lookout_video_sequence" in the level's data storage, using
     * load for stored data and the constructor for a fresh guide; commands use the player's
     * current level.
     */
    public static VideoSequence get(ServerLevel level) {
        return level.m_8895_().m_164861_(VideoSequence::load, VideoSequence::new, "lookout_video_sequence");
    }

    public static Step currentStep(ServerLevel level) { return get(level).step; }
    public static boolean isStarted(ServerLevel level) { return get(level).started; }
    /** Ends the guide and leaves further progression to natural gameplay. */
    static void releaseToNatural(ServerLevel level) {
        // started becomes false, so tick, next and resume all stop acting, and start may be run
        // again.
        VideoSequence data = get(level);
        data.started = false;
        data.paused = true;
        data.awaitingAction = false;
        data.m_77762_();
    }

    /** Runs the target step's action on a separate, non-persisted copy of the guide. */
    public static int comparisonCut(ServerPlayer player, Step target) {
        // Missing steps are rejected with their hint. The copy is never registered in storage, so
        // its step and flags are dropped after the call, but world changes and phase overrides
        // made by perform still apply.
        if (!target.connected) return fail(player, target.hint);
        VideoSequence preview = new VideoSequence();
        preview.step = target;
        return preview.perform(player);
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The subtree is gated by a permission check at level 2; bare "sequence" and "status" both
        // report, and the player-only subcommands pass the source's player to the handlers.
        DevCommands.video(event.getDispatcher(), Commands.m_82127_("sequence").requires(source -> source.m_6761_(2))
                .executes(VideoSequence::report)
                .then(Commands.m_82127_("status").executes(VideoSequence::report))
                .then(Commands.m_82127_("missing").executes(c -> {
                    // Lists each step whose connected flag is false and tags it as skipped when
                    // its name is in omitted.
                    VideoSequence data = get(c.getSource().m_81372_());
                    for (Step missing : Step.values()) {
                        if (!missing.connected) c.getSource().m_81324_().m_288197_(() -> Component.m_237113_("Phase " + missing.phase + " · " + missing.title + " (" + missing.time + ")" + (data.omitted.contains(missing.name()) ? " [explicitly skipped]" : " [missing]")), false);
                    }
                    return 1;
                }))
                .then(Commands.m_82127_("start").executes(c -> start(c.getSource().m_81375_())))
                .then(Commands.m_82127_("next").executes(c -> next(c.getSource().m_81375_(), false)))
                .then(Commands.m_82127_("skip").executes(c -> next(c.getSource().m_81375_(), true)))
                .then(Commands.m_82127_("retry").executes(c -> retry(c.getSource().m_81375_())))
                .then(Commands.m_82127_("stop").executes(c -> stop(c.getSource().m_81375_())))
                .then(Commands.m_82127_("resume").executes(c -> resume(c.getSource().m_81375_()))));
    }

    private static int report(CommandContext<CommandSourceStack> context) {
        context.getSource().m_81324_().m_288197_(() -> Component.m_237113_(status(context.getSource().m_81372_())), false);
        return 1;
    }

    /**
     * Builds one line from phase, title, time, flags, hint and skip count, e.g. TREES while paused
     * gives "Phase 2 · Tree anomalies (08:00–08:45) [guide paused]. Phase 2 active…". From phase 7
     * the finale's own status is appended.
     */
    public static String status(ServerLevel level) {
        VideoSequence data = get(level);
        if (!data.started) return "Video guide inactive. /world video sequence start. Some scenes remain missing; this is not a validated exact reproduction.";
        return "Phase " + data.step.phase + " · " + data.step.title + " (" + data.step.time + ")"
                + (data.paused ? " [guide paused]" : "") + (data.step.connected ? "" : " [NOT IMPLEMENTED]") + (data.awaitingAction ? " [action incomplete: /world video sequence retry]" : "") + ". "
                + data.step.hint + (data.omitted.isEmpty() ? "" : " Explicitly skipped steps: " + data.omitted.size() + ".")
                + (data.step.phase >= 7 ? " " + FinaleSequence.status(level) : "");
    }

    private static int start(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Only the Overworld carries the guide; tick also ignores other dimensions.
        if (!level.m_46472_().equals(Level.f_46428_)) return fail(player, "The sequence belongs to the current Overworld.");
        VideoSequence data = get(level);
        // A stopped guide is still started, so it must be resumed, not started again.
        if (data.started) return fail(player, "The guide already exists: /world video sequence status or /world video sequence resume.");
        // Later-phase tests must be reverted by the player first; starting the guide
        // does not clear them.
        if (WorldPhaseData.get(level).phaseOverride() >= 6 || RedWorldData.get(level).isActive()) {
            return fail(player, "Revert active tests first (/world phase 6 revert, /world video finale revert or /reverthand2). Starting the guide does not erase earlier scenes.");
        }
        data.owner = player.m_20148_();
        data.started = true;
        data.paused = false;
        data.step = Step.EXPLORATION;
        // Negative day time is clamped to 0 before dividing into whole days: 30000 gives day 1.
        data.startDay = Math.max(0L, level.m_46468_()) / 24000L;
        data.stepTicks = 0L;
        // The world is forced to phase 1 so day gating in dayUnlocked counts from the first phase.
        WorldPhaseData.get(level).setPhaseOverride(1);
        data.m_77762_();
        tell(player, "Sequence started: days unlock phases; completed scenes and player actions advance the route. Unimplemented scenes remain explicit stops.");
        tell(player, status(level));
        return 1;
    }

    /**
     * Checks started, then owner, then paused, in that order. Each failure sends its message
     * through fail, whose 0 result turns into false here.
     */
    private static boolean canControl(ServerPlayer player, VideoSequence data) {
        if (!data.started) return fail(player, "Run /world video sequence start first.") != 0;
        if (!player.m_20148_().equals(data.owner)) return fail(player, "This guide belongs to the player who started it; individual scene commands remain available.") != 0;
        if (data.paused) return fail(player, "The guide is paused: /world video sequence resume.") != 0;
        return true;
    }

    /**
     * omit is true for "skip" and false for "next"; the gates below run in order and any failure
     * leaves the step unchanged.
     */
    private static int next(ServerPlayer player, boolean omit) {
        VideoSequence data = get(player.m_284548_());
        if (!canControl(player, data)) return 0;
        // END_CARDS is the last constant, so this guard keeps ordinal()+1 inside the array.
        if (data.step == Step.END_CARDS) return fail(player, "Ending sequence finished. " + status(player.m_284548_()));
        // A missing step can only be left by skip, which records its name; a connected step
        // rejects skip.
        if (!data.step.connected) {
            if (!omit) return fail(player, data.step.hint + " /world video sequence skip records the skip; it does not mark the scene as implemented.");
            data.omitted.add(data.step.name());
        } else if (omit) return fail(player, "Skip is reserved for steps flagged as missing. Use /world video sequence next.");
        // A missing step never sets awaitingAction (see below), so this gate only holds connected
        // steps whose action failed.
        if (data.awaitingAction) return fail(player, "The current action did not finish. Resolve the stated condition and use /world video sequence retry.");
        // The current step's scene must be ready before leaving it, for example the ritual must
        // finish building before FIRST_RITUAL is passed.
        String pending = pending(player.m_284548_(), data.step);
        if (pending != null) return fail(player, pending);
        // Only this scene's tree heart counts; a heart from elsewhere does not.
        if (data.step == Step.FALLEN_TREE && hasSceneHeart(player.m_284548_())) {
            return fail(player, "Break the broken tree's heart first. A heart from another scene does not count.");
        }
        // The cataclysm must finish or be stopped before the next scene starts.
        if (data.step == Step.FIRE_ARCS && CataclysmSequence.isRunning(player.m_284548_())) {
            return fail(player, "Wait for /cataclysm to finish or use /cataclysm stop. Phase 6 does not interrupt it automatically.");
        }

        // From RETURN_TO_GREEN, ordinal 9, the target is FIRST_TREE, ordinal 10.
        Step target = Step.values()[data.step.ordinal() + 1];
        data.step = target;
        data.stepTicks = 0L;
        // Set in advance for connected targets so a throw inside perform still leaves the step
        // marked unfinished. Missing targets stay false and wait for skip.
        data.awaitingAction = target.connected;
        data.m_77762_();
        // Missing targets run no action; the player only sees the status with its MISSING hint.
        if (!target.connected) {
            tell(player, status(player.m_284548_()));
            return 1;
        }
        return data.perform(player);
    }

    /**
     * Reruns perform on the same step without advancing; allowed only when awaitingAction is set.
     */
    private static int retry(ServerPlayer player) {
        VideoSequence data = get(player.m_284548_());
        if (!canControl(player, data)) return 0;
        if (!data.awaitingAction) return fail(player, "This step has no failed action to retry. " + status(player.m_284548_()));
        return data.perform(player);
    }

    private int perform(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // outcome above 0 means the scene action succeeded; 0 or less marks the step as
        // unfinished.
        int outcome;
        // A scene factory or action may throw after it has already changed the world.
        // Persist this uncertain step so the player can inspect/revert instead of
        // rerunning it blindly or losing the whole route behind the command error.
        try {
            outcome = switch (step) {
                // These steps have no scene action and succeed at once.
                case EXPLORATION, SHELTER, TREES, BLEEDING_TREES, FIRE_AND_SOIL, RUINS -> 1;
                // If the apparition is already active, the step counts as done instead of spawning
                // a second one.
                case CAVE_FACE -> CaveFaceSequence.active(level) ? 1 : CaveFaceSequence.appear(player, true);
                // Refused while the cavity, phase 6 or the finale preview is active. Otherwise it
                // succeeds if a ritual is already running or a new one starts at the ground under
                // the player.
                case FIRST_RITUAL -> OrganicCavityScene.isActive(level) || Phase6.isActive(level) || FinaleSequence.previewActive(level)
                    ? fail(player, "Restore the cavity, destroyed world and sanctuary before starting the intermediate ritual.")
                    : RitualScene.running(level) || RedRitual.start(level, RedRitual.groundAt(level, player.m_20183_())) ? 1 : 0;
                // Always succeeds; pending then keeps next waiting while the ritual is still
                // active.
                case RETURN_TO_GREEN -> {
                    // Revert the ritual unless a restore is already under way.
                    if (RitualScene.active(level) && !RitualScene.restoring(level)) RitualScene.revert(level);
                    yield 1;
                }
                // All five tree-scene steps force the matching Phase5 step through phase5.
                case FIRST_TREE -> phase5(level, Phase5.Step.FIRST_TREE);
                case FALLEN_TREE -> phase5(level, Phase5.Step.FALLEN_TREE);
                case SECOND_TREE -> phase5(level, Phase5.Step.SECOND_TREE);
                case FALLEN_FACE -> phase5(level, Phase5.Step.FACE);
                case NOTCH_GUTS -> phase5(level, Phase5.Step.NOTCH_GUTS);
                case RED_NIGHT -> { PhaseRedMood.set(level, true); yield 1; }
                // The dispatched command's result becomes the outcome, so a result of 0 counts as
                // a failure.
                case MOUNTAIN_EYES -> runCommand(player, "mountaineyes");
                case NOTCH_BRAIN -> { Phase5Scenes.notchBrain(level); yield 1; }
                case ORGAN_CAVITY -> OrganicCavityScene.start(player);
                case FIRE_ARCS -> CataclysmSequence.start(player);
                case DESTROYED_WORLD -> {
                    int started = Phase6.start(level, player.m_20183_(), 96);
                    // The red atmosphere set at RED_NIGHT is turned off only when phase 6 actually
                    // starts.
                    if (started != 0) PhaseRedMood.set(level, false);
                    yield started;
                }
                case LAST_TREE_FALL -> Phase6.fall(level);
                case DIRT_ENTITY -> runCommand(player, "blockentity");
                case ASCENT -> FinaleSequence.prepare(player, 1);
                case SANCTUARY -> FinaleSequence.visit(player);
                // Already done once phase 9 is reached; otherwise the seed is consumed by command.
                case SEED_AND_ATTACK -> {
                    tell(player, "Test shortcut: the seed effect is triggered by command. In natural gameplay, collect it and use it at the altar.");
                    // If the phase override is already 9, the step counts as done and no seed is
                    // consumed.
                    yield WorldPhaseData.get(level).phaseOverride() == 9 || FinaleSequence.consumeSeed(player) ? 1 : 0;
                }
                case END_CARDS -> FinaleSequence.ending(player);
            default -> 0;
            };
        } catch (RuntimeException failure) {
            // On a throw the step is kept, paused and marked unfinished, so tick stops; resume
            // then retry reruns it.
            awaitingAction = true;
            paused = true;
            m_77762_();
            LogUtils.getLogger().error("Video guide paused at {}", step, failure);
            return fail(player, "The guide stopped after an error. The step is preserved; see latest.log. No scenes were deleted.");
        }
        // A success clears the retry flag and a failure sets it, replacing the value preset by
        // next.
        awaitingAction = outcome <= 0;
        // For steps in phases 1 to 5, success sets the world phase override to the step's phase;
        // later phases are left to their own scene code.
        if (outcome > 0 && step.phase <= 5) WorldPhaseData.get(level).setPhaseOverride(step.phase);
        m_77762_();
        if (outcome <= 0) return fail(player, "The action could not be completed. " + status(level));
        tell(player, status(level));
        return 1;
    }

    private static int phase5(ServerLevel level, Phase5.Step step) {
        // The override is set to 5 even when forcing the scene then fails.
        WorldPhaseData.get(level).setPhaseOverride(5);
        return Phase5.force(level, step) ? 1 : 0;
    }

    /** Returns why the step's scene is not ready yet, or null when it is. */
    static String pending(ServerLevel level, Step at) {
        if (at == Step.CAVE_FACE && !CaveFaceSequence.ready(level)) return "The cave face has not finished forming.";
        if (at == Step.FIRST_RITUAL && !RitualScene.ready(level)) return RitualScene.status(level);
        if (at == Step.RETURN_TO_GREEN && RitualScene.active(level)) return RitualScene.status(level);
        if (at == Step.DESTROYED_WORLD && !Phase6.previewReady(level)) return Phase6.status(level);
        if (at == Step.ORGAN_CAVITY && !OrganicCavityScene.isReady(level)) return OrganicCavityScene.status(level);
        return null;
    }

    private static int runCommand(ServerPlayer player, String command) {
        // Runs the command text through the server dispatcher as the player's own command source.
        return player.m_284548_().m_7654_().m_129892_().m_230957_(player.m_20203_(), command);
    }

    private static boolean hasSceneHeart(ServerLevel level) {
        // Load the chunk near the scene tree, then look for that tree's tagged heart
        // rather than accepting any heart.
        level.m_46745_(Phase5.CAVE.m_7918_(8, 0, 8));
        // Scans every entity in the level and counts only a live heart carrying the
        // "phase5_scene_tree" tag.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof HeartEntity && entity.m_6084_()
                    && entity.m_19880_().contains("phase5_scene_tree")) return true;
        }
        return false;
    }

    private static int stop(ServerPlayer player) {
        VideoSequence data = get(player.m_284548_());
        // Only the owner of a started guide may stop it.
        if (!data.started || !player.m_20148_().equals(data.owner)) return fail(player, "You have no active guide to stop.");
        // Only the guide's running scenes are stopped; terrain changes stay under
        // /world phase 6, /world video finale and /redworld controls.
        data.paused = true;
        // Only a running ritual is reverted here; other scene effects are left in place.
        if (RitualScene.running(player.m_284548_())) RitualScene.revert(player.m_284548_());
        if (data.step.phase >= 7) FinaleSequence.stop(player.m_284548_());
        if (data.step == Step.FIRE_ARCS && CataclysmSequence.isRunning(player.m_284548_())) {
            CataclysmSequence.stop(player.m_284548_());
            // A cut cataclysm leaves the step unfinished, so after resume the owner must use retry
            // rather than next.
            data.awaitingAction = true;
        }
        data.m_77762_();
        tell(player, "Guide stopped. Terrain was not erased or restored: active scenes keep their own controls (/world phase 6 revert, /world video finale revert, /redworld off). /world video sequence resume continues from the saved step.");
        return 1;
    }

    private static int resume(ServerPlayer player) {
        VideoSequence data = get(player.m_284548_());
        if (!data.started || !player.m_20148_().equals(data.owner)) return fail(player, "You have no saved guide to resume.");
        // Resuming an unpaused guide only reports status.
        if (!data.paused) {
            tell(player, status(player.m_284548_()));
            return 1;
        }
        data.paused = false;
        // The finale resumes only when its step's action had finished; otherwise retry reruns it.
        if (data.step.phase >= 7 && !data.awaitingAction) FinaleSequence.resume(player);
        data.m_77762_();
        tell(player, status(player.m_284548_()));
        return 1;
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once every 20 game ticks, at the end of the Overworld's server tick.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_) || level.m_46467_() % 20L != 0L) return;
        VideoSequence data = get(level);
        if (!data.started || data.paused || data.awaitingAction) return;
        // Progress only counts while the owner is online, in this level and alive.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(data.owner);
        if (player == null || player.m_284548_() != level || !player.m_6084_()) return;
        // 400 accumulated ticks equals 20 passes, about 20 seconds of game time.
        data.stepTicks += 20L;
        data.m_77762_();

        Step observed = data.step;
        // FIRST_TREE through NOTCH_GUTS follow the Phase5 data's own step instead of commands.
        if (data.step.ordinal() >= Step.FIRST_TREE.ordinal() && data.step.ordinal() <= Step.NOTCH_GUTS.ordinal()) {
            // These steps follow the phase 5 scene's own progress.
            observed = switch (Phase5.Phase5Data.get(level).step()) {
                case FIRST_TREE -> Step.FIRST_TREE;
                // HEART_BROKEN still maps to FALLEN_TREE, so the guide moves on only when the
                // scene reports SECOND_TREE.
                case FALLEN_TREE, HEART_BROKEN -> Step.FALLEN_TREE;
                case SECOND_TREE -> Step.SECOND_TREE;
                case FACE -> Step.FALLEN_FACE;
                case NOTCH_GUTS -> Step.NOTCH_GUTS;
                default -> data.step;
            };
            // While this scene's heart is still present, any progress reported by Phase5 is
            // ignored.
            if (data.step == Step.FALLEN_TREE && hasSceneHeart(level)) observed = data.step;
        } else if (data.step.ordinal() >= Step.ASCENT.ordinal()) {
            // Phase override 8 or 9, or a shown ending, moves the finale steps; the ending check
            // runs last and wins.
            int phase = WorldPhaseData.get(level).phaseOverride();
            if (phase == 8) observed = Step.SANCTUARY;
            if (phase == 9) observed = Step.SEED_AND_ATTACK;
            if (FinaleSequence.endingShown(level)) observed = Step.END_CARDS;
        }
        // Only forward jumps are taken; an observation behind the saved step is ignored.
        if (observed.ordinal() > data.step.ordinal()) {
            data.step = observed;
            data.stepTicks = 0L;
            data.m_77762_();
            tell(player, status(level));
        }
        // This runs even after a jump, but the reset stepTicks means the new step waits at least
        // one more pass.
        data.advanceNaturally(player);
    }

    /** Calendar day since activation; at most four full map days for four unlocked phases. */
    static boolean dayUnlocked(long startDay, long dayTime, int phase) {
        // Example: startDay 2 and phase 4 need 3 more days, so day 5 unlocks. Phase 7 is capped at
        // 5 and needs 4.
        long currentDay = Math.max(0L, dayTime) / 24000L;
        long required = Math.min(5, phase) - 1L;
        return currentDay - startDay >= required;
    }

    private void advanceNaturally(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Missing steps, the final step and unready scenes never advance on their own.
        if (!step.connected || step == Step.END_CARDS || pending(level, step) != null) return;
        // The phase 5 tree scenes advance through their own progress.
        if (step.ordinal() >= Step.FIRST_TREE.ordinal() && step.ordinal() < Step.NOTCH_GUTS.ordinal()) return;
        // The finale steps advance through the phase they reach, observed in tick.
        if (step == Step.ASCENT || step == Step.SANCTUARY || step == Step.SEED_AND_ATTACK) return;
        // EXPLORATION also waits for the cave face to finish forming before CAVE_FACE begins.
        if (step == Step.EXPLORATION && !CaveFaceSequence.ready(level)) return;
        // FIRE_ARCS moves on only after the cataclysm reports completion.
        if (step == Step.FIRE_ARCS && !CataclysmSequence.hasCompleted(level)) return;
        Step target = Step.values()[step.ordinal() + 1];
        if (!dayUnlocked(startDay, level.m_46468_(), target.phase)) return;
        // Minimum stepTicks per step: 20 lets the step pass on its first tick pass, 1200 keeps
        // RUINS for about 60 seconds, and 400 is about 20 seconds.
        long minimum = switch (step) {
            case EXPLORATION, RETURN_TO_GREEN, FIRE_ARCS -> 20L;
            case RUINS -> 1_200L;
            default -> 400L;
        };
        // Goes through the same next as the command, so all its gates and the scene action apply
        // with the owner as the player.
        if (stepTicks >= minimum) next(player, false);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        VideoSequence data = get(player.m_284548_());
        // Only the guide's owner is reminded of its status on login.
        if (data.started && player.m_20148_().equals(data.owner)) tell(player, status(player.m_284548_()));
    }

    private static void tell(ServerPlayer player, String message) {
        ModFeedback.send(player, Component.m_237113_(message));
    }

    /**
     * Sends the message and returns 0, which command handlers pass on as failure and canControl
     * turns into false.
     */
    private static int fail(ServerPlayer player, String message) {
        tell(player, message);
        return 0;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Started", started);
        tag.m_128356_("StartDay", startDay);
        tag.m_128356_("StepTicks", stepTicks);
        tag.m_128379_("Paused", paused);
        tag.m_128379_("AwaitingAction", awaitingAction);
        // Owner is written only when set; load treats its absence as a guide that was never
        // started.
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("Step", step.name());
        ListTag skipped = new ListTag();
        for (String name : omitted) skipped.add(StringTag.m_129297_(name));
        tag.m_128365_("Omitted", skipped);
        return tag;
    }

    static VideoSequence load(CompoundTag tag) {
        VideoSequence data = new VideoSequence();
        data.started = tag.m_128471_("Started");
        // Negative stored counters are clamped to 0.
        data.startDay = Math.max(0L, tag.m_128454_("StartDay"));
        data.stepTicks = Math.max(0L, tag.m_128454_("StepTicks"));
        data.paused = tag.m_128471_("Paused");
        data.awaitingAction = tag.m_128471_("AwaitingAction");
        // Without an owner no one could control the guide, so it loads as not started.
        if (tag.m_128403_("Owner")) data.owner = tag.m_128342_("Owner");
        else data.started = false;
        try {
            // An unknown name keeps the default EXPLORATION step and pauses the guide.
            data.step = Step.valueOf(tag.m_128461_("Step"));
        } catch (IllegalArgumentException unknownStep) {
            // An unknown step name keeps the guide paused instead of advancing.
            data.paused = true;
        }
        // Reads the skipped names as a list of string entries; a missing list leaves omitted
        // empty.
        ListTag skipped = tag.m_128437_("Omitted", 8);
        for (int i = 0; i < skipped.size(); i++) data.omitted.add(skipped.m_128778_(i));
        return data;
    }
}
