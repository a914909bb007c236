/*
 * Sets the Overworld clock for a video step, using 6000 for the listed daytime steps and 18000 for
 * all others. The current day number is kept and weather is cleared for 12000 ticks. Steps of
 * phase 7 and above leave time and weather unchanged.
 */
package com.ixreria.theworldisalive.world;

import net.minecraft.server.level.ServerLevel;

final class VideoReferenceLighting {

    static int dayTime(VideoSequence.Step step) {
        return switch (step) {
            case EXPLORATION, BLEEDING_TREES, FIRE_AND_SOIL, RETURN_TO_GREEN,
                    FIRST_TREE, FALLEN_TREE, SECOND_TREE, DESTROYED_WORLD, LAST_TREE_FALL, RUINS, ORGAN_CAVITY,
                    DIRT_ENTITY, MINE_APPROACH, CAVE_EXIT, ASCENT -> 6000;
            default -> 18000;
        };
    }

    static void apply(ServerLevel world, VideoSequence.Step step) {
        if (step.phase >= 7) {
            return;
        }
        // floorDiv keeps the day start correct for any day time; 50,000 gives 48,000, so a daytime
        // step sets 54,000.
        long dayStart = Math.floorDiv(world.m_46468_(), 24_000L) * 24_000L;
        world.m_8615_(dayStart + dayTime(step));
        world.m_8606_(12_000, 0, false, false);
    }
}
