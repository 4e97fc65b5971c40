// Stand-in for CraftBukkit 1.8.8 (org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler): the BukkitScheduler, ticked by the main thread.
package org.bukkit.craftbukkit.v1_8_R3.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** A delay of 0 (or less) means the next tick; a repeating task's period is at least 1 tick. */
public class CraftScheduler implements BukkitScheduler {

    private final AtomicInteger ids = new AtomicInteger(1);
    private final PriorityQueue<CraftTask> pending = new PriorityQueue<>(
            Comparator.<CraftTask>comparingLong(t -> t.nextRun).thenComparingInt(CraftTask::getTaskId));
    private final Map<Integer, CraftTask> tasks = new ConcurrentHashMap<>();
    private final BiConsumer<String, Throwable> errorHandler;
    private volatile long currentTick;

    /** errorHandler gets what a task threw. */
    public CraftScheduler(BiConsumer<String, Throwable> errorHandler) {
        this.errorHandler = errorHandler;
    }

    private CraftTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // CraftBukkit throws IllegalPluginAccessException here with the same message; this
            // stub throws IllegalStateException instead.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        CraftTask craftTask;
        synchronized (pending) {
            craftTask = new CraftTask(this, ids.getAndIncrement(), plugin, task, currentTick + Math.max(1L, delay), period);
            tasks.put(craftTask.getTaskId(), craftTask);
            pending.add(craftTask);
        }
        return craftTask;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1).getTaskId();
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return scheduleSyncDelayedTask(plugin, task, 0L);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of -1 or less still gives a task that repeats every tick in this stub, while
        // CraftBukkit turns such a period into a task that runs once.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, 0L, -1);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        CraftTask task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
            synchronized (pending) {
                pending.remove(task);
            }
            if (task.getTask() instanceof Future) {
                ((Future<?>) task.getTask()).cancel(false);
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (CraftTask task : new ArrayList<>(tasks.values())) {
            if (task.getOwner() == plugin) {
                cancelTask(task.getTaskId());
            }
        }
    }

    /** Cancels every task (the server does this when it stops). */
    public void cancelAllTasks() {
        for (Integer id : new ArrayList<>(tasks.keySet())) {
            cancelTask(id);
        }
    }

    @Override
    public boolean isQueued(int taskId) {
        CraftTask task = tasks.get(taskId);
        return task != null && !task.cancelled;
    }

    /** The tasks not yet finished or cancelled. */
    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(tasks.values());
    }

    public long getCurrentTick() {
        return currentTick;
    }

    /** Whether a task that runs only once is due by the given tick. */
    public boolean hasOneShotDueBy(long tick) {
        synchronized (pending) {
            for (CraftTask task : pending) {
                if (task.period <= 0 && task.nextRun <= tick && !task.cancelled) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs, on the calling (main) thread, every task due by this tick, in order of due tick and then of scheduling. */
    public void mainThreadHeartbeat(long tick) {
        currentTick = tick;
        while (true) {
            CraftTask task;
            synchronized (pending) {
                task = pending.peek();
                if (task == null || task.nextRun > tick) {
                    return;
                }
                pending.poll();
            }
            if (task.cancelled) {
                continue;
            }
            try {
                task.run();
            } catch (Throwable ex) {
                // CraftBukkit logs this same message as a warning through the owning plugin's
                // logger, where this stub hands it to the errorHandler callback instead.
                errorHandler.accept("Task #" + task.getTaskId() + " for " + task.getOwner().getDescription().getFullName()
                        + " generated an exception", ex);
            }
            synchronized (pending) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = tick + task.period;
                    pending.add(task);
                } else {
                    tasks.remove(task.getTaskId(), task);
                }
            }
        }
    }
}
