package com.talvera.notify;

import com.talvera.auth.AuthHealthChecker;
import com.talvera.auth.AuthReport;
import com.talvera.config.PluginConfig;
import com.talvera.util.Text;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Background monitor that turns the health verdict into online-mode <em>advisories</em>
 * — without ever flipping {@code online-mode} itself.
 *
 * <ul>
 *   <li><b>ONLINE server, auth DOWN</b> → tell operators to set {@code online-mode=false}
 *       and restart, and (when enabled) confirm that continuity will save known players.</li>
 *   <li><b>OFFLINE server, auth HEALTHY again</b> → tell operators they can now set
 *       {@code online-mode=true} and restart.</li>
 * </ul>
 *
 * <p>It advises once per state change, with a rate-limited reminder while the problem
 * persists. The scheduled check runs off the main thread; only messaging is dispatched back.
 */
public final class OutageNotifier {

    /**
     * Players need this permission to get advisories in chat; the console warning is written
     * whatever it is set to.
     */
    public static final String NOTIFY_PERMISSION = "talvera.notify";

    public enum Advisory { NONE, SWITCH_TO_OFFLINE, SWITCH_TO_ONLINE }

    /** Result of one evaluated probe. */
    public static final class CheckOutcome {
        public final AuthReport report;
        public final Advisory advisory;
        CheckOutcome(AuthReport report, Advisory advisory) {
            this.report = report;
            this.advisory = advisory;
        }
    }

    private final Plugin plugin;
    private final AuthHealthChecker checker;
    private final Supplier<PluginConfig> configSupplier;

    /**
     * Stays unknown until the first probe that is not rejected as stale.
     */
    private volatile AuthReport lastReport = AuthReport.unknown();
    private volatile Advisory currentAdvisory = Advisory.NONE;
    private volatile Advisory lastNotifiedAdvisory = Advisory.NONE;
    private volatile long lastNotifiedAt = 0L;
    /**
     * Bumped by every stop(). A scheduled tick carries the value it was started with and drops its
     * result once they differ.
     */
    private final AtomicLong monitorGeneration = new AtomicLong();

    private BukkitTask task;

    public OutageNotifier(Plugin plugin, AuthHealthChecker checker, Supplier<PluginConfig> configSupplier) {
        this.plugin = plugin;
        this.checker = checker;
        this.configSupplier = configSupplier;
    }

    public void start() {
        // Calling stop() first cancels any earlier task and bumps the generation, so start() can
        // be called again to reload.
        stop();
        PluginConfig c = configSupplier.get();
        if (!c.monitoringEnabled) {
            // Monitoring is off → there is no advisory state to hold. Clear verdicts and
            // reminder cadence now, not only in the stopped scheduler task.
            currentAdvisory = Advisory.NONE;
            lastNotifiedAdvisory = Advisory.NONE;
            lastNotifiedAt = 0L;
            return;
        }
        // 20 ticks per second, e.g. a 5-minute interval gives 5 * 60 * 20 = 6000 ticks.
        long periodTicks = c.checkIntervalMinutes * 60L * 20L;
        // Read after stop() bumped it, so only this task's ticks match it.
        long generation = monitorGeneration.get();
        try {
            // 10-second initial delay.
            task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                    plugin, () -> runCheckNow(true, generation), 200L, periodTicks);
        } catch (IllegalStateException | IllegalPluginAccessException ex) {
            plugin.getLogger().log(Level.FINE, "Auth monitoring task could not be scheduled.", ex);
        }
    }

    public void stop() {
        // The generation is bumped before cancelling, so a tick that is already running sees
        // itself as stale.
        monitorGeneration.incrementAndGet();
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Run one probe synchronously (call from an async thread). When {@code allowNotify}
     * is true the advisory state machine advises operators; pass false for read-only
     * status queries.
     */
    public CheckOutcome runCheckNow(boolean allowNotify) {
        // -1 is never stale, so manual checks always store their report.
        return runCheckNow(allowNotify, -1L);
    }

    /** Reject monitor ticks scheduled before the current monitor instance was stopped. */
    private CheckOutcome runCheckNow(boolean allowNotify, long expectedGeneration) {
        PluginConfig probeConfig = configSupplier.get();
        AuthReport report = checker.check(probeConfig.endpoints, probeConfig.requestTimeoutSeconds);
        // The probe can take up to the request timeout, and the monitor may have been stopped
        // meanwhile.
        if (staleScheduledCheck(expectedGeneration)) return new CheckOutcome(report, currentAdvisory);

        // Re-read the config after the probe, which may have taken a while.
        PluginConfig stateConfig = configSupplier.get();
        Advisory advisory = evaluate(report, stateConfig);
        // evaluate() can block for up to 5 seconds waiting on the main thread, so staleness is
        // checked again.
        if (staleScheduledCheck(expectedGeneration)) return new CheckOutcome(report, currentAdvisory);
        if (advisory == null) {
            // Runtime online-mode could not be sampled; never infer its opposite.
            // But a fresh /idb status/check report is still fresh and must be visible.
            synchronized (this) {
                // Checked again inside the lock, just before shared state is written.
                if (staleScheduledCheck(expectedGeneration)) {
                    return new CheckOutcome(report, currentAdvisory);
                }
                this.lastReport = report;
                return new CheckOutcome(report, currentAdvisory);
            }
        }

        synchronized (this) {
            if (staleScheduledCheck(expectedGeneration)) {
                return new CheckOutcome(report, currentAdvisory);
            }
            this.lastReport = report;
            // This is the third config read: it decides whether advisory state may be stored at
            // all.
            PluginConfig currentConfig = configSupplier.get();
            // Monitoring may have been disabled after evaluation; do not resurrect advisory state.
            if (currentConfig.monitoringEnabled) {
                if (allowNotify) {
                    handleAdvisory(advisory, currentConfig);
                } else {
                    // A read-only query updates the verdict but not lastNotifiedAdvisory, so the
                    // next scheduled tick still sees a transition and broadcasts it.
                    this.currentAdvisory = advisory;
                    // Keep the reminder cadence consistent with handleAdvisory's NONE branch.
                    if (advisory == Advisory.NONE) {
                        this.lastNotifiedAdvisory = Advisory.NONE;
                        this.lastNotifiedAt = 0L;
                    }
                }
            }
        }
        // This is the freshly evaluated advisory, returned even when monitoring is off and nothing
        // was stored.
        return new CheckOutcome(report, advisory);
    }

    private boolean staleScheduledCheck(long expectedGeneration) {
        // Negative generations mark manual calls, which are never stale.
        return expectedGeneration >= 0 && monitorGeneration.get() != expectedGeneration;
    }

    /**
     * Core policy: map the live online-mode + auth verdict to an advisory. Returns null
     * when the runtime online-mode sample could not be read on the primary thread.
     */
    private Advisory evaluate(AuthReport report, PluginConfig config) {
        Boolean online = onlineModeSnapshot();
        // Null goes back to the caller, which keeps the previous advisory.
        if (online == null) return null;
        AuthReport.Verdict v = report.getVerdict();
        // DEGRADED counts as down only when adviseOnDegraded is set. SWITCH_TO_ONLINE needs a
        // strict HEALTHY, so DEGRADED on an offline server gives NONE.
        boolean down = v == AuthReport.Verdict.DOWN
                || (config.adviseOnDegraded && v == AuthReport.Verdict.DEGRADED);
        if (online && down) return Advisory.SWITCH_TO_OFFLINE;
        if (!online && v == AuthReport.Verdict.HEALTHY) return Advisory.SWITCH_TO_ONLINE;
        return Advisory.NONE;
    }

    /** Sample Bukkit's online-mode flag on its primary thread when an async caller asks. */
    private Boolean onlineModeSnapshot() {
        Server server = plugin.getServer();
        // On the primary thread the flag is read directly. Waiting on a future that is scheduled
        // on this same thread would never finish.
        if (server.isPrimaryThread()) return server.getOnlineMode();
        // A disabled plugin cannot schedule sync work.
        if (!plugin.isEnabled()) return null;
        try {
            // A timeout after 5 seconds throws TimeoutException, which is caught below and gives
            // null.
            return server.getScheduler().callSyncMethod(plugin, server::getOnlineMode)
                    .get(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored for the calling thread.
            Thread.currentThread().interrupt();
            plugin.getLogger().log(Level.FINE,
                    "Interrupted while sampling online-mode on the main thread; "
                            + "leaving advisory unchanged.", ex);
            return null;
        } catch (Exception ex) {
            plugin.getLogger().log(Level.FINE,
                    "Could not sample online-mode on the main thread; "
                            + "leaving advisory unchanged.", ex);
            return null;
        }
    }

    private void handleAdvisory(Advisory advisory, PluginConfig config) {
        Advisory previous = this.currentAdvisory;
        this.currentAdvisory = advisory;

        if (advisory == Advisory.NONE) {
            if (previous != Advisory.NONE) {
                plugin.getLogger().info("Auth/mode advisory cleared - online-mode and auth availability are consistent again.");
            }
            // Resetting lets the next non-NONE advisory count as a transition and broadcast at
            // once.
            this.lastNotifiedAdvisory = Advisory.NONE;
            this.lastNotifiedAt = 0L;
            return;
        }

        long now = System.currentTimeMillis();
        boolean transition = advisory != lastNotifiedAdvisory;
        // Zero or a negative interval turns reminders off. For example, 30 minutes is 1,800,000 ms
        // since the last notice.
        boolean reminderDue = config.reminderIntervalMinutes > 0
                && (now - lastNotifiedAt) >= config.reminderIntervalMinutes * 60_000L;
        if (transition || reminderDue) {
            // This runs while the caller holds the lock; broadcast only logs and queues a task, so
            // it does not wait on the main thread.
            broadcast(advisory);
            lastNotifiedAdvisory = advisory;
            lastNotifiedAt = now;
        }
    }

    private void broadcast(Advisory advisory) {
        String msg = messageFor(advisory);
        plugin.getLogger().warning(msg);
        // When the plugin is disabled, the warning is only logged, because nothing can be
        // scheduled.
        if (!plugin.isEnabled()) return;
        try {
            // Players are only touched on the main thread, because this code runs on an async
            // thread.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    if (p.hasPermission(NOTIFY_PERMISSION)) {
                        p.sendMessage(Text.prefixed(NamedTextColor.YELLOW, msg));
                    }
                }
            });
        } catch (IllegalStateException | IllegalPluginAccessException ignored) {
            // The console log above already recorded the advisory.
        }
    }

    /** The advisory text for a state. Public so command paths can reuse the exact wording. */
    public String messageFor(Advisory advisory) {
        // Config is read when the message is built, so the wording follows the current settings.
        PluginConfig c = configSupplier.get();
        return switch (advisory) {
            case SWITCH_TO_OFFLINE ->
                    "Login/auth services look UNREACHABLE while this server is in ONLINE mode. "
                    + "If players cannot log in, you may need to set online-mode=false in "
                    + "server.properties and restart. "
                    + (c.continuityEnabled
                        ? "Known players will keep their identity; "
                        : "Login continuity is disabled, so known players will not be restored; ")
                    + (c.blockUnknownDuringOutage
                        ? "unknown players will be blocked during the outage. "
                        : "new players are recorded for later migration. ")
                    + "See /idb status.";
            case SWITCH_TO_ONLINE ->
                    "Login/auth services look HEALTHY again while this server is in OFFLINE mode. "
                    + "You should set online-mode=true in server.properties and restart to restore authentication. "
                    + onlineMigrationText(c)
                    + " See /idb status.";
            // This branch covers NONE.
            default -> "No action needed: online-mode and auth availability are consistent.";
        };
    }

    /**
     * Auto-migration takes priority over the IP-match setting; the IP text appears only when
     * auto-migration is on.
     */
    private static String onlineMigrationText(PluginConfig c) {
        if (!c.migrationAutoOnRejoin) {
            return "Returning players' real online UUIDs will be captured on join; "
                    + "use /idb migrate to move temporary outage data manually.";
        }
        if (c.migrationAutoRequireIpMatch) {
            return "Returning players' outage data is auto-migrated on rejoin only when "
                    + "the temporary offline record's IP matches the authenticated rejoin IP; "
                    + "otherwise use /idb migrate after review.";
        }
        return "Returning players' outage data is then auto-migrated on rejoin "
                + "(migration.auto-migrate-on-rejoin); use /idb migrate only for anyone "
                + "who hasn't returned or whose auto-migration was incomplete.";
    }

    public Advisory getCurrentAdvisory() { return currentAdvisory; }

    public AuthReport getLastReport() { return lastReport; }
}
