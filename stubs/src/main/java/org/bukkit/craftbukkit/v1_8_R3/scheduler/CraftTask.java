// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftTask): one scheduled task (once or repeating).
package org.bukkit.craftbukkit.v1_8_R3.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class CraftTask implements BukkitTask {

    private final CraftScheduler scheduler;
    private final int id;
    private final Plugin plugin;
    private final Runnable task;
    /** Ticks between runs; 0 or less runs once. */
    final long period;
    /** The tick at which the task runs next. */
    long nextRun;
    volatile boolean cancelled;

    CraftTask(CraftScheduler scheduler, int id, Plugin plugin, Runnable task, long nextRun, long period) {
        this.scheduler = scheduler;
        this.id = id;
        this.plugin = plugin;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    void run() {
        task.run();
    }

    Runnable getTask() {
        return task;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return plugin;
    }

    @Override
    public boolean isSync() {
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        scheduler.cancelTask(id);
    }

    @Override
    public String toString() {
        return "CraftTask#" + id + "(" + plugin.getName() + ", next tick " + nextRun + (period > 0 ? ", every " + period : "") + ")";
    }
}
