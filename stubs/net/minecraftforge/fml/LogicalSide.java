// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.fml;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Each side's work queue: execute queues a task, runQueued (called at the start of that side's tick) runs them. */
public enum LogicalSide {
    CLIENT,
    SERVER;

    /**
     * Forge's LogicalSide holds no work queue.
     */
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) {
        queue.add(task);
    }

    public void runQueued() {
        int n = queue.size();
        for (int i = 0; i < n; i++) {
            Runnable task = queue.poll();
            if (task == null) break;
            task.run();
        }
    }
}
