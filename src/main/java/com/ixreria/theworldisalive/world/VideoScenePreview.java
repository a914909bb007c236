/*
 * A per-player state machine, polled repeatedly, that brings the world into the state of one
 * chosen video step. Each tick returns 0 while still working, 1 when the scene is ready, or -1
 * with the reason in message. Conflicting active scenes (ritual, finale, organic cavity, phase 6)
 * are unwound first. The target is then built along the path for its phase: 7 and above through
 * the finale, 6 through phase 6, and the rest through the ritual, phase-5, cave-face, mountain-eye
 * or comparison-cut scenes. Boolean flags and attempt counters carry progress between polls.
 */
package com.ixreria.theworldisalive.world;

import com.ixreria.theworldisalive.command.MountainEyesCommand;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class VideoScenePreview {
    final VideoSequence.Step target;
    final double seconds;
    /**
     * One-shot flags, so each revert, prepare, apply or scene start is issued at most once while
     * later polls only watch its status.
     */
    private boolean resetFinale, restoreFinale, restoreCavity, restorePhase6, prepareFinale, preparePhase6,
            appliedFinale, startedScene;
    /**
     * The attempt counters are passed as candidate indices to the cave-face and mountain-eye
     * previews and rise once per poll; polls drives the timeout.
     */
    private int caveAttempt, eyeAttempt, polls;
    /**
     * Status text that is rewritten as work progresses and holds the failure reason after -1 is
     * returned.
     */
    String message = "Preparing selected scene...";

    VideoScenePreview(int targetIndex, double seconds) {
        target = VideoSequence.Step.values()[targetIndex];
        this.seconds = seconds;
    }

    int tick(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (level != player.f_8924_.m_129783_()) return fail("The preview belongs to the Overworld.");
        if (!target.connected) return fail(target.hint);
        // The limit is 1200 polls, one minute if polled every server tick.
        if (++polls > 20 * 60) {
            return fail("Scene preparation timed out. Journals are preserved; check the scene status before retrying.");
        }

        // Any ritual other than a targeted one is reverted first; revert is only called when not
        // already restoring, so repeated polls do not restart it.
        if (RitualScene.active(level) && target != VideoSequence.Step.FIRST_RITUAL) {
            if (RitualScene.failed(level)) return fail(RitualScene.status(level));
            if (!RitualScene.restoring(level)) RitualScene.revert(level);
            message = RitualScene.status(level);
            return 0;
        }

        if (target.phase < 7 && FinaleSequence.previewActive(level)) {
            if (!restoreFinale) {
                if (FinaleSequence.revert(level) <= 0)
                    return fail("Could not safely leave the sanctuary; its return point is preserved.");
                restoreFinale = true;
            }
            message = FinaleSequence.status(level);
            return 0;
        }

        // Phase 6 state is unwound innermost first: the cavity, then the cave face, then phase 6
        // itself, each waiting on the next poll.
        if (target.phase <= 5 && Phase6.isActive(level)) {
            if (OrganicCavityScene.isActive(level)) {
                if (!restoreCavity) {
                    OrganicCavityScene.revert(level);
                    restoreCavity = true;
                }
                message = OrganicCavityScene.status(level);
                return 0;
            }
            if (CaveFaceSequence.active(level) && CaveFaceSequence.revert(level) <= 0) {
                return fail("Could not restore the cave face before restoring phase 6.");
            }
            if (!restorePhase6) {
                if (Phase6.revert(level) <= 0) return fail(Phase6.status(level));
                restorePhase6 = true;
            }
            message = Phase6.status(level);
            return 0;
        }

        if (target.phase >= 7) {
            if (Phase6.previewChanging(level)) {
                message = Phase6.status(level);
                return 0;
            }
            if (Phase6.previewFailed(level)) return fail(Phase6.status(level));
            // The finale is reset at most once, and only when its current preview state conflicts
            // with the requested step and time.
            if (!resetFinale && FinaleSequence.previewNeedsReset(level, target, seconds)) {
                if (FinaleSequence.revert(level) <= 0)
                    return fail("Could not safely restore the later sanctuary state.");
                resetFinale = true;
            }
            if (FinaleSequence.previewRestoring(level)) {
                message = FinaleSequence.status(level);
                return 0;
            }
            if (!FinaleSequence.previewReady(level)) {
                if (!prepareFinale) {
                    // A non-positive prepare result is tolerated if the preview became active
                    // anyway.
                    if (FinaleSequence.prepare(player, 0) <= 0 && !FinaleSequence.previewActive(level)) {
                        return fail(FinaleSequence.status(level));
                    }
                    prepareFinale = true;
                }
                message = FinaleSequence.status(level);
                return 0;
            }
            if (!appliedFinale) {
                if (FinaleSequence.previewAt(player, target, seconds) <= 0) return result(0);
                appliedFinale = true;
            }
            message = "Preparing the selected tree, wound and blood lake without advancing the video clock...";
            // Keeps returning 0 until the prepared state appears; END_CARDS then also runs the
            // ending and maps its result.
            if (!FinaleSequence.previewPrepared(level)) return 0;
            if (target == VideoSequence.Step.END_CARDS) return result(FinaleSequence.ending(player));
            return 1;
        }
        if (target.phase == 6) {
            if (CataclysmSequence.isRunning(level)) {
                message = "Waiting for the cataclysm's final motion before starting destruction.";
                return 0;
            }
            if (Phase6.previewFailed(level)) return fail(Phase6.status(level));
            if (!Phase6.previewReady(level)) {
                if (!preparePhase6) {
                    // The phase 6 start is issued once; later polls just wait for its preview to
                    // become ready.
                    if (!Phase6.isActive(level)) Phase6.start(level, Phase5.NOTCH, 96);
                    preparePhase6 = true;
                }
                message = Phase6.status(level);
                return 0;
            }
            // The override is reapplied on every ready poll. Phase 6 targets other than the two
            // tree views fall through to the shared code below and end in a comparison cut.
            WorldPhaseData.get(level).setPhaseOverride(6);
            if (target == VideoSequence.Step.DESTROYED_WORLD || target == VideoSequence.Step.LAST_TREE_FALL) {
                BlockPos tree = Phase6.previewTree(level);
                // The viewpoint is 3 blocks up and 12 blocks north of the tree, looking at the
                // centre of the block 4 above it.
                if (!view(player, Vec3.m_82539_(tree.m_7918_(0, 3, -12)), Vec3.m_82512_(tree.m_6630_(4))))
                    return -1;
                if (target == VideoSequence.Step.LAST_TREE_FALL) Phase6.fall(level);
                return 1;
            }
        }
        // Red mood is on for every step at or after RED_NIGHT in enum order and off before it.
        if (target.phase <= 5) PhaseRedMood.set(level, target.ordinal() >= VideoSequence.Step.RED_NIGHT.ordinal());
        if (target == VideoSequence.Step.FIRST_RITUAL) {
            if (RitualScene.failed(level)) return fail(RitualScene.status(level));
            if (RitualScene.restoring(level)) {
                message = RitualScene.status(level);
                return 0;
            }
            if (!startedScene) {
                // The ritual cut is started once; afterwards each poll reports the ritual's
                // readiness.
                if (VideoSequence.comparisonCut(player, target) <= 0) return result(0);
                startedScene = true;
            }
            message = RitualScene.status(level);
            return RitualScene.ready(level) ? 1 : 0;
        }
        if (target == VideoSequence.Step.RETURN_TO_GREEN) {
            WorldPhaseData.get(level).setPhaseOverride(4);
            return 1;
        }
        // On the first pass the cavity is started by the comparison cut below, which sets
        // startedScene; later polls only report its state.
        if (target == VideoSequence.Step.ORGAN_CAVITY && startedScene) {
            message = OrganicCavityScene.status(level);
            return OrganicCavityScene.failed(level) ? -1 : OrganicCavityScene.isReady(level) ? 1 : 0;
        }
        Phase5.Step phase5 = switch (target) {
            case FIRST_TREE -> Phase5.Step.FIRST_TREE;
            case FALLEN_TREE -> Phase5.Step.FALLEN_TREE;
            case SECOND_TREE -> Phase5.Step.SECOND_TREE;
            case FALLEN_FACE -> Phase5.Step.FACE;
            case NOTCH_GUTS -> Phase5.Step.NOTCH_GUTS;
            default -> null;
        };
        if (phase5 != null) {
            WorldPhaseData.get(level).setPhaseOverride(5);
            return Phase5.view(player, phase5) ? 1
                    : fail("Scene built, but its local viewing position failed. This is not a successful comparison.");
        }
        if (target == VideoSequence.Step.CAVE_FACE) {
            // The player is placed only on the first attempt. Each later poll tries the next
            // cave-face candidate, fails on a negative status and otherwise returns the status
            // unchanged.
            if (caveAttempt == 0 && !view(player, Vec3.m_82539_(Phase5.CAVE.m_7918_(0, 0, 30)),
                    Vec3.m_82512_(Phase5.CAVE.m_6625_(5)))) return -1;
            int status = CaveFaceSequence.preview(player, caveAttempt++);
            message = "Checking the original cave's interior walls, without carving a substitute chamber...";
            return status < 0
                    ? fail("The face does not fit the original cave's sampled walls. No substitute chamber was carved.")
                    : status;
        }
        if (target.phase <= 4) {
            if (!view(player, Vec3.m_82539_(Phase5.SPAWN.m_7918_(0, 2, 14)),
                    Vec3.m_82512_(Phase5.SPAWN.m_6630_(2)))) return -1;
        } else if (target == VideoSequence.Step.NOTCH_BRAIN || target == VideoSequence.Step.MOUNTAIN_EYES
                || target == VideoSequence.Step.FIRE_ARCS || target == VideoSequence.Step.RED_NIGHT) {
            BlockPos focus = Phase5Scenes.notchViewingFocus(level);
            // On the first attempt the view is placed 48 blocks north of and 12 below the focus;
            // eye attempts 0 to 44 then each try one more anchor pair.
            if (eyeAttempt == 0 && !view(player, Vec3.m_82539_(focus.m_7918_(0, -12, -48)),
                    Vec3.m_82512_(focus.m_6630_(6)))) return -1;
            if (target == VideoSequence.Step.MOUNTAIN_EYES) {
                if (eyeAttempt >= 45) return fail("No supported eye pair fits the sampled mountain. Existing eyes were preserved.");
                var wall = MountainEyesCommand.preview(player, Vec3.m_82512_(focus.m_6630_(6)), eyeAttempt++);
                message = "Checking a supported pair of mountain anchors...";
                // Null means this candidate did not fit, so the next poll tries the next index.
                if (wall == null) return 0;
                face(player, wall);
                return 1;
            }
        }
        int result = VideoSequence.comparisonCut(player, target);
        // A successful cavity cut returns 0 so later polls can wait for the cavity to be ready.
        if (target == VideoSequence.Step.ORGAN_CAVITY && result > 0) {
            startedScene = true;
            message = OrganicCavityScene.status(level);
            return 0;
        }
        return result(result);
    }

    private int result(int result) {
        // Any non-positive result becomes a failure with a generic message.
        return result > 0 ? 1
                : fail("Scene could not be placed. Check the detailed Minecraft message; no automatic retry loop.");
    }

    private int fail(String reason) {
        message = reason;
        return -1;
    }

    /**
     * Returns false after setting the failure message, and every caller then returns -1.
     */
    private boolean view(ServerPlayer player, Vec3 preferred, Vec3 focus) {
        var safe = SceneSafety.viewingPosition(player.m_284548_(), player, preferred, focus);
        if (safe.isEmpty()) {
            fail("No safe scene viewing position. Terrain and return journals are preserved.");
            return false;
        }
        Vec3 at = safe.get();
        player.m_8999_(player.m_284548_(), at.f_82479_, at.f_82480_, at.f_82481_,
                player.m_146908_(), player.m_146909_());
        // The fall distance is cleared so the teleport does not carry over a prior fall.
        player.f_19789_ = 0.0F;
        face(player, focus);
        return true;
    }

    /**
     * Yaw is 0 facing +Z, and a focus due east gives atan2(-1, 0) = -90 degrees; pitch is negative
     * when the focus is above the eyes.
     */
    static void face(ServerPlayer player, Vec3 focus) {
        Vec3 delta = focus.m_82546_(player.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_, Math.hypot(delta.f_82479_, delta.f_82481_)));
        player.m_8999_(player.m_284548_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
    }
}
