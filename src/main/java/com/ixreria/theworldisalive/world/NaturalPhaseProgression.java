package com.ixreria.theworldisalive.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide natural progression from phase 5 through the cataclysm, Phase 6 and the finale preparation. */
public final class NaturalPhaseProgression extends SavedData {
    private int stage;
    private int elapsed;

    static NaturalPhaseProgression get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                NaturalPhaseProgression::load, NaturalPhaseProgression::new, "lookout_natural_progression");
    }

    public static void tick(ServerLevel level) {
        // Runs only in the level the Level.f_46428_ constant names and only every 20 game ticks,
        // so each "elapsed += 20" below counts one second of that level's time.
        if (level.m_46472_() != Level.f_46428_ || level.m_46467_() % 20L != 0) {
            return;
        }

        // Progression halts entirely while the video sequence runs; no stage counter advances
        // during it.
        if (VideoSequence.isStarted(level)) {
            return;
        }

        // Only the first live, non-spectator player drives progression; with nobody eligible the
        // state stays frozen rather than counting down.
        ServerPlayer player = level.m_6907_().stream()
                .filter(candidate -> candidate.m_6084_() && !candidate.m_5833_())
                .findFirst()
                .orElse(null);
        if (player == null) {
            return;
        }
        advanceForPlayer(level, player);
    }

    static void advanceForPlayer(ServerLevel level, ServerPlayer player) {
        if (VideoSequence.isStarted(level)) {
            return;
        }

        NaturalPhaseProgression data = get(level);
        WorldPhaseData phases = WorldPhaseData.get(level);
        /* A manually set phase takes precedence over natural progression. */
        if (phases.isManualPhase()) {
            return;
        }

        /* Once Phase 6 has started, the later stages only proceed while the shared phase is 6. */
        if (data.stage >= 3 && phases.phase(level) != 6) {
            return;
        }

        switch (data.stage) {
            case 0 -> {
                if (canStartCataclysm(phases.unlockedPhase(level), Phase5.Phase5Data.get(level).step())
                        && phases.phase(level) == 5) {
                    /* Show the red mood for 60 seconds before the cataclysm starts. */
                    PhaseRedMood.set(level, true);
                    data.advance(1);
                }
            }
            case 1 -> {
                // 1,200 ticks at 20 per call is the 60 seconds of red mood; a zero result from the
                // cataclysm start keeps retrying each second.
                data.elapsed += 20;
                if (data.elapsed >= 1_200) {
                    if (CataclysmSequence.start(player) != 0) {
                        data.advance(2);
                    }
                }
            }
            case 2 -> {
                // Called every second in stage 2 so a cataclysm interrupted by a reload is
                // resumed.
                CataclysmSequence.resumeForNatural(player);
                if (CataclysmSequence.hasCompleted(level)
                        && (Phase6.isProgressing(level) || Phase6.start(level, player.m_20183_(), 96) != 0)) {
                    /* Phase 6 has begun; clear the Phase 5 red mood. */
                    PhaseRedMood.set(level, false);
                    data.advance(3);
                }
            }
            case 3 -> {
                if (Phase6.previewReady(level)) {
                    data.elapsed += 20;
                    /* Start the last tree's fall after 20 seconds of preview, unless it is already falling. */
                    if (Phase6.lastTreeFalling(level) || (data.elapsed >= 400 && Phase6.fall(level) != 0)) {
                        data.advance(4);
                    }
                }
            }
            case 4 -> {
                if (Phase6.lastTreeSettled(level)) {
                    data.elapsed += 20;
                    // elapsed only grows once the tree has settled, so the 60-second wait starts
                    // from landing, not from entering stage 4.
                    if (canBeginAscent(phases.unlockedPhase(level), data.elapsed)
                            && FinaleSequence.prepare(player, 1) != 0) {
                        data.advance(5);
                    }
                }
            }
            case 5 -> {
                FinaleSequence.continueNaturalPreparation(player);
                if (!FinaleSequence.previewActive(level)) {
                    /* While no finale preview is showing, retry the preparation every 60 seconds. */
                    data.elapsed += 20;
                    if (data.elapsed >= 1_200) {
                        data.elapsed = 0;
                        // The result is ignored here: stage 5 has no later stage, so the only goal
                        // is another attempt.
                        FinaleSequence.prepare(player, 1);
                    }
                }
            }
            default -> {
                return;
            }
        }
        // Saved every second even without a stage change, so elapsed survives a restart.
        data.m_77762_();
    }

    /**
     * Resets the timer on every transition, so each stage measures its own wait from zero.
     */
    private void advance(int nextStage) {
        stage = nextStage;
        elapsed = 0;
        m_77762_();
    }

    /** The cataclysm needs phase 6 unlocked and Phase 5 at its NOTCH_GUTS step. */
    static boolean canStartCataclysm(int unlockedPhase, Phase5.Step finaleStep) {
        return unlockedPhase >= 6 && finaleStep == Phase5.Step.NOTCH_GUTS;
    }

    /** The ascent needs phase 7 unlocked and the last tree on the ground for 60 seconds. */
    static boolean canBeginAscent(int unlockedPhase, int ticksAfterLastTreeSettles) {
        return unlockedPhase >= 7 && ticksAfterLastTreeSettles >= 1_200;
    }

    static NaturalPhaseProgression load(CompoundTag tag) {
        NaturalPhaseProgression data = new NaturalPhaseProgression();
        // Clamps a stored stage into 0 to 5 so a bad save never lands in the no-op default branch.
        data.stage = Math.max(0, Math.min(5, tag.m_128451_("Stage")));
        data.elapsed = Math.max(0, tag.m_128451_("Elapsed"));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Stage", stage);
        tag.m_128405_("Elapsed", elapsed);
        return tag;
    }
}
