// Stand-in for the Paper server (the plugin host, which no registry here serves): plays the host's part for TalveRa.
package standin.server;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Main-thread tasks go to the server's queue; async tasks run on worker threads, timed at 20 ticks a second. */
final class StandInScheduler implements BukkitScheduler {

    private static final long MILLIS_PER_TICK = 50L;

    private final StandInServer server;
    final ExecutorService workers = Executors.newCachedThreadPool(daemon("Worker-"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Timer-"));

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static java.util.concurrent.ThreadFactory daemon(String prefix) {
        AtomicInteger n = new AtomicInteger(1);
        return r -> {
            Thread t = new Thread(r, prefix + n.getAndIncrement());
            t.setDaemon(true);
            return t;
        };
    }

    private static void check(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    /** The task, with an exception it throws logged as the plugin's, as the server does. */
    private static Runnable logged(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.WARNING, "Plugin generated an exception while executing task", ex);
            }
        };
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        check(plugin);
        FutureTask<Void> run = new FutureTask<>(logged(plugin, task), null);
        server.runOnMain(run);
        return () -> run.cancel(false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin);
        Future<?> run = workers.submit(logged(plugin, task));
        return () -> run.cancel(false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        check(plugin);
        // Delays and periods are wall-clock time at 50 ms a tick, where Bukkit counts them in
        // server ticks, which fall behind when the server lags.
        Future<?> run = timer.schedule(() -> workers.execute(logged(plugin, task)),
                delay * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        return () -> run.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        check(plugin);
        Future<?> run = timer.scheduleAtFixedRate(() -> workers.execute(logged(plugin, task)),
                delay * MILLIS_PER_TICK, Math.max(1L, period) * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        return () -> run.cancel(false);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        check(plugin);
        FutureTask<T> call = new FutureTask<>(task);
        server.runOnMain(call);
        return call;
    }

    void shutdown() {
        timer.shutdownNow();
        workers.shutdownNow();
    }
}
