// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Goals by priority (lower first); each tick stops goals that cannot continue and starts those that can. */
public class GoalSelector {
    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    }

    private final List<Entry> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    /**
     * No flags: goals never exclude each other, unlike the game.
     */
    public void m_25373_() {
        for (Entry e : goals) {
            if (e.running && !e.goal.m_8045_()) {
                e.running = false;
                e.goal.m_8041_();
            } else if (!e.running && e.goal.m_8036_()) {
                e.running = true;
                e.goal.m_8056_();
            }
        }
        for (Entry e : goals) if (e.running) e.goal.m_8037_();
    }
}
