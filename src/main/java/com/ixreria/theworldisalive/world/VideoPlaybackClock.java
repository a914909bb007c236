/*
 * Maps a video's playback time to sequence steps and reports each newly reached step once. Jumping
 * back more than 0.15 s or forward more than 3 s counts as a scrub, which clears the executed step
 * and any block so the step can fire again. Losing the player resets everything, and a block
 * suppresses steps until then.
 */
package com.ixreria.theworldisalive.world;

final class VideoPlaybackClock {
    double previous = Double.NaN;
    int executed = -1;
    boolean blocked;
    String reason = "";

    static double start(VideoSequence.Step step) {
        // Reads the "m:ss" text before an en dash, so "1:23.5–1:40" gives 83.5 seconds.
        String[] times = step.time.split("\u2013", 2)[0].split(":");
        return Integer.parseInt(times[0]) * 60 + Double.parseDouble(times[1]);
    }

    static int index(double time) {
        int index = 0;
        for (VideoSequence.Step step : VideoSequence.Step.values()) {
            // Keeps the last step in enum order whose start has passed, and returns 0 if none has.
            if (time >= start(step)) index = step.ordinal();
        }
        return index;
    }

    void block(String reason) {
        blocked = true;
        this.reason = reason;
    }

    int sample(double time, boolean playing, boolean playerAvailable) {
        // The first sample has a NaN previous value and is never a scrub.
        boolean scrub = Double.isFinite(previous) && (time < previous - 0.15 || time - previous > 3.0);
        previous = time;
        if (!playerAvailable) {
            executed = -1;
            blocked = false;
            reason = "";
            return -1;
        }
        if (scrub) {
            blocked = false;
            reason = "";
            executed = -1;
        }
        // While paused only a scrub can fire a step, so seeking a paused video still reports where
        // it landed.
        if (blocked || (!playing && !scrub)) return -1;

        int target = index(time);
        // Nothing fires before the first step's start or when the same step has already been
        // reported.
        if (time < start(VideoSequence.Step.values()[0]) || target == executed) return -1;
        executed = target;
        return target;
    }
}
