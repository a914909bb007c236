package com.ixreria.theworldisalive.world;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * The phase 5 story: a bare tree, the fallen tree and its heart, a second bare tree, the fallen
 * head beside the cave and finally Notch with his intestines.
 */
public final class Phase5 {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Fixed places in the bundled Part 2 world: the first cave's entrance, Notch's face and the spawn clearing. */
    public static final BlockPos CAVE = new BlockPos(60, 70, -112);
    public static final BlockPos NOTCH = new BlockPos(240, 96, 175);
    public static final BlockPos SPAWN = new BlockPos(238, 135, -169);

    /**
     * Ticks a step is shown before the next scene is built, counted only while a player is
     * present during phase 5: 60 s of the first tree, 30 s after the heart breaks, 60 s of the
     * second tree and 60 s of the fallen head. The fallen tree waits for its heart instead.
     */
    private static final int FIRST_TREE_TICKS = 1_200;
    private static final int HEART_BROKEN_TICKS = 600;
    private static final int SECOND_TREE_TICKS = 1_200;
    private static final int FACE_TICKS = 1_200;

    /** Declaration order is the story order. */
    public enum Step { NONE, FIRST_TREE, FALLEN_TREE, HEART_BROKEN, SECOND_TREE, FACE, NOTCH_GUTS }

    private Phase5() {
    }

    public static void tick(ServerLevel level) {
        // Runs in the overworld once a second, so "elapsed += 20" counts game ticks.
        if (level.m_46472_() != Level.f_46428_ || level.m_46467_() % 20L != 0) return;
        // The story only runs while the phase data reports phase 5.
        if (WorldPhaseData.get(level).phase(level) != 5) return;
        // Like the phase clock, the story only moves while a live, non-spectator player is here.
        if (level.m_6907_().stream().noneMatch(player -> player.m_6084_() && !player.m_5833_())) return;

        Phase5Data data = Phase5Data.get(level);
        // elapsed is zeroed by every step change, so it counts time in the current step only.
        data.elapsed += 20;
        switch (data.step) {
            // NONE moves straight to the first tree on the first counted second. There is no scene
            // to build and no wait.
            case NONE -> data.set(Step.FIRST_TREE);
            case FIRST_TREE -> { if (data.elapsed >= FIRST_TREE_TICKS) advance(level, data, Step.FALLEN_TREE); }
            // FALLEN_TREE moves on only through heartBroken; NOTCH_GUTS is the last step.
            case HEART_BROKEN -> { if (data.elapsed >= HEART_BROKEN_TICKS) advance(level, data, Step.SECOND_TREE); }
            case SECOND_TREE -> { if (data.elapsed >= SECOND_TREE_TICKS) advance(level, data, Step.FACE); }
            case FACE -> { if (data.elapsed >= FACE_TICKS) advance(level, data, Step.NOTCH_GUTS); }
            default -> { }
        }
        // Marked dirty every counted second, since elapsed changed.
        data.m_77762_();
    }

    /**
     * A scene that cannot be placed now (no site for the head, no wall for Notch) keeps the
     * current step and is tried again after another full wait.
     */
    private static void advance(ServerLevel level, Phase5Data data, Step next) {
        try {
            // On success force already zeroed elapsed through set. Both a refusal and an exception
            // fall through and restart the full wait.
            if (force(level, next)) return;
        } catch (RuntimeException failure) {
            LOGGER.error("Phase 5 could not build the {} scene; retrying later", next, failure);
        }
        data.elapsed = 0;
    }

    /**
     * Builds the step's own scene and moves the story there. Only the head can refuse (false):
     * then neither the world nor the step changes.
     */
    public static boolean force(ServerLevel level, Step step) {
        switch (step) {
            case FALLEN_TREE -> Phase5Scenes.tree(level);
            case FACE -> {
                // The arrow cases never fall through, so only FACE can return false.
                if (!Phase5Scenes.head(level)) return false;
            }
            case NOTCH_GUTS -> Phase5Scenes.notch(level);
            default -> { }
        }
        // This runs for steps without a scene too, so force can move the story backwards as well
        // as forwards.
        Phase5Data.get(level).set(step);
        return true;
    }

    /** Only the heart of this story's fallen tree calls this; a heart broken at any other step is ignored. */
    public static void heartBroken(ServerLevel level) {
        Phase5Data data = Phase5Data.get(level);
        // set zeroes elapsed, so the 30 s after the heart breaks is counted from the break itself.
        if (data.step == Step.FALLEN_TREE) data.set(Step.HEART_BROKEN);
    }

    /**
     * Forces the step, then moves the player to a safe spot that sees its scene. False when the
     * scene or the viewing spot could not be placed.
     */
    public static boolean view(ServerPlayer player, Step step) {
        ServerLevel level = player.m_284548_();
        // For a step without a scene nothing is built, but the step still changes before the
        // player moves.
        if (!force(level, step)) return false;
        BlockPos focus = switch (step) {
            case FALLEN_TREE, HEART_BROKEN -> CAVE.m_7918_(8, 1, 8);
            // force succeeded just above, so the head has been placed.
            case FACE -> Phase5Scenes.headCenter(level).m_6630_(3);
            case NOTCH_GUTS -> Phase5Scenes.notchViewingFocus(level).m_6630_(6);
            // The bare trees stand in the spawn clearing.
            default -> SPAWN.m_6630_(2);
        };
        // The tree is seen from the cave side (+z), the head from in front of its face (+z) and
        // Notch from the valley below his wall (-z). The head's own bulk hides its focus from the
        // ground before it, so its spot is near enough for the search to reach the face itself.
        BlockPos preferred = switch (step) {
            case FALLEN_TREE, HEART_BROKEN -> focus.m_7918_(0, 2, 12);
            case FACE -> focus.m_7918_(0, 4, 12);
            // The Notch spot is 18 blocks below the focus and 48 toward -z.
            case NOTCH_GUTS -> focus.m_7918_(0, -18, -48);
            default -> focus.m_7918_(0, 0, 14);
        };
        // The candidate spot is the block's bottom centre. The sight target is the block's centre.
        Vec3 at = Vec3.m_82539_(preferred), target = Vec3.m_82512_(focus);
        var safe = SceneSafety.viewingPosition(level, player, at, target);
        if (safe.isEmpty()) return false;
        Vec3 spot = safe.get();
        player.m_8999_(level, spot.f_82479_, spot.f_82480_, spot.f_82481_, player.m_146908_(), player.m_146909_());
        // Clearing the fall distance keeps the teleport from dealing fall damage.
        player.f_19789_ = 0.0F;
        VideoScenePreview.face(player, target);
        return true;
    }

    public static final class Phase5Data extends SavedData {
        private Step step = Step.NONE;
        /** Ticks spent in the current step. */
        private int elapsed;

        public static Phase5Data get(ServerLevel level) {
            // Progress is saved under this name, so renaming it starts the story over.
            return level.m_8895_().m_164861_(Phase5Data::load, Phase5Data::new, "lookout_phase5");
        }

        public Step step() {
            return step;
        }

        private void set(Step next) {
            step = next;
            elapsed = 0;
            m_77762_();
        }

        private static Phase5Data load(CompoundTag tag) {
            Phase5Data data = new Phase5Data();
            try {
                data.step = Step.valueOf(tag.m_128461_("Step"));
            } catch (IllegalArgumentException unknownStep) {
                // An unknown name starts the story over rather than skipping ahead.
                data.step = Step.NONE;
            }
            // A negative saved count is read as 0.
            data.elapsed = Math.max(0, tag.m_128451_("Elapsed"));
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Saved by name, so reordering Step is harmless to saves. Renaming a constant sends
            // old saves back to NONE.
            tag.m_128359_("Step", step.name());
            tag.m_128405_("Elapsed", elapsed);
            return tag;
        }
    }
}
