package com.talvera.backfill;

import com.talvera.auth.MojangApiClient;
import com.talvera.config.PluginConfig;
import com.talvera.identity.IdentityService;
import com.talvera.util.ServerPaths;
import com.talvera.util.UuidUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The "cache backfill": on startup it scans the world folder, using the configured
 * {@code data-locations} templates, for the UUIDs of players that have data files, resolves the
 * unknown online-style ones through the Mojang session server, and records them as known players.
 *
 * <ul>
 *   <li><b>Runs async</b> — the filesystem scan and the Mojang lookups happen off the main thread.</li>
 *   <li><b>Only online-style UUIDs are looked up.</b> Offline-style UUIDs (Bedrock or cracked) are
 *       never sent to Mojang, nor are UUIDs that are already known or marked unresolvable.</li>
 *   <li><b>Unresolvable UUIDs are remembered.</b> A not-found result marks the UUID as ignored so it is
 *       not re-queried every startup. Transient errors are not recorded and are retried later.</li>
 *   <li><b>Bounded.</b> A rate-limited response stops the run; an optional per-run cap and an optional
 *       delay between requests limit the load. {@link #stop()} cancels the task and the loop bails
 *       between requests.</li>
 *   <li><b>Saved at the end.</b> If anything was added or marked, the identity data is saved when the
 *       run ends, however it ends.</li>
 * </ul>
 */
public final class StartupBackfill {

    private final Plugin plugin;
    private final Supplier<PluginConfig> config;
    private final IdentityService identity;
    private final MojangApiClient mojang;
    private final File worldRoot;

    /**
     * Written by stop() on the calling thread and read by the loop on the async thread, so it must
     * be volatile for the loop to see it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the scheduled handle so stop() can cancel it. run() clears it when it ends.
     */
    private volatile BukkitTask task;

    public StartupBackfill(Plugin plugin, Supplier<PluginConfig> config, IdentityService identity,
                           MojangApiClient mojang, File worldRoot) {
        this.plugin = plugin;
        this.config = config;
        this.identity = identity;
        this.mojang = mojang;
        this.worldRoot = worldRoot;
    }

    /** Kicks off the backfill if it is enabled and there is something to do. Safe to call once on startup. */
    public void start() {
        // Reset so a start() after an earlier stop() is not cancelled straight away.
        cancelled = false;
        PluginConfig cfg = config.get();
        if (!cfg.backfillEnabled) {
            return;
        }
        if (!cfg.useMojangApi) {
            plugin.getLogger().info("Startup cache backfill skipped (identity-resolution.use-mojang-api is false).");
            return;
        }
        if (worldRoot == null) {
            plugin.getLogger().fine("Startup cache backfill skipped: no world folder is available to scan.");
            return;
        }
        try {
            task = plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::run);
        } catch (IllegalStateException | IllegalPluginAccessException ex) {
            // The task could not be scheduled (e.g. the plugin is disabled); nothing to do.
            plugin.getLogger().log(java.util.logging.Level.FINE, "Startup cache backfill could not be scheduled.", ex);
        }
    }

    /** Stops the backfill promptly; the loop bails between requests. */
    public void stop() {
        cancelled = true;
        // Copied to a local first because run() may set the field to null at the same moment from
        // the async thread.
        BukkitTask t = task;
        if (t != null) {
            try {
                t.cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    private void run() {
        // The config is read once per run, so a reload mid-run does not change the cap, delay or
        // timeout already in use.
        PluginConfig cfg = config.get();
        // These counters live outside the try so the finally block can decide whether anything
        // needs saving.
        int added = 0;
        int ignoredNew = 0;
        try {
            // 1. Which UUIDs have data files under the world folder?
            Set<UUID> candidates = scanForUuids(worldRoot, cfg.dataLocations);

            // 2. Which of them are actually unknown online-mode accounts worth asking Mojang about?
            List<UUID> toLookup = selectForLookup(candidates, identity);
            if (toLookup.isEmpty()) {
                plugin.getLogger().fine("Startup cache backfill: nothing to resolve ("
                        + candidates.size() + " UUID(s) scanned, all already known/filtered).");
                return;
            }

            // 3. Bound the run, then resolve one by one through the Mojang client.
            int limit = (cfg.backfillMaxLookupsPerRun > 0)
                    ? Math.min(cfg.backfillMaxLookupsPerRun, toLookup.size())
                    : toLookup.size();
            // The limit is the per-run cap clamped to the pending count; a cap of 0 or less means
            // no cap. For example, a cap of 50 with 120 pending resolves 50, and the log notes the
            // rest.
            plugin.getLogger().info("Startup cache backfill: " + toLookup.size() + " unknown online UUID(s) found"
                    + (limit < toLookup.size() ? "; resolving " + limit + " this run (rest next startup)" : "")
                    + ". Resolving names via the Mojang session server in the background...");

            int failed = 0;
            boolean stoppedEarly = false;
            for (int i = 0; i < limit; i++) {
                // Checked before each request, so a disable never starts a new lookup.
                if (cancelled || !plugin.isEnabled()) {
                    plugin.getLogger().info("Startup cache backfill interrupted (plugin disabling); progress so far saved.");
                    stoppedEarly = true;
                    break;
                }
                UUID uuid = toLookup.get(i);
                MojangApiClient.ProfileLookup result = mojang.lookupProfileByUuid(uuid, cfg.requestTimeoutSeconds);
                // Checked again after the blocking lookup, so a result that arrives during
                // shutdown is dropped rather than written.
                if (cancelled || !plugin.isEnabled()) {
                    stoppedEarly = true;
                    break;
                }

                // Handled before the switch so a rate limit ends the run instead of being counted
                // as a deferred failure.
                if (result.outcome == MojangApiClient.LookupOutcome.RATE_LIMITED) {
                    // Mojang is throttling us. Stop for this run; the rest is retried on the next startup.
                    plugin.getLogger().warning("Startup cache backfill hit a Mojang rate limit;"
                            + " stopping for now. Remaining UUIDs will be retried on the next startup."
                            + " Resolved " + added + " so far.");
                    stoppedEarly = true;
                    break;
                }
                switch (result.outcome) {
                    case RESOLVED -> {
                        // This is 0 when no data file can be found for the UUID.
                        long seenAt = newestDataFileMillis(worldRoot, cfg.dataLocations, uuid);
                        // Counted only when the call reports a change, so a save is not triggered
                        // by no-op updates.
                        if (identity.backfillKnown(uuid, result.profile.name, seenAt)) {
                            added++;
                            if (cfg.verbose) {
                                plugin.getLogger().info("Backfilled known player '" + result.profile.name + "' (" + uuid + ").");
                            }
                        }
                    }
                    case NOT_FOUND -> { if (identity.markIgnored(uuid)) ignoredNew++; }
                    default -> failed++; // transient error: leave uncached so the next startup retries it
                }

                // There is no delay after the last request; with a limit of 3 the loop naps twice.
                // A nap cut short by stop() or disable ends the run.
                if (i < limit - 1 && cfg.backfillRequestDelayMillis > 0 && !nap(cfg.backfillRequestDelayMillis)) {
                    stoppedEarly = true;
                    break;
                }
            }
            plugin.getLogger().info("Startup cache backfill " + (stoppedEarly ? "stopped early" : "finished")
                    + ": " + added + " player(s) added, " + ignoredNew + " UUID(s) marked unresolvable"
                    + (failed > 0 ? ", " + failed + " deferred after transient errors" : "") + ".");
        } catch (Throwable t) {
            // Unexpected errors are logged here, and the finally block still saves whatever was
            // added before the failure.
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Startup cache backfill failed unexpectedly.", t);
        } finally {
            // Progress is saved however the run ends: normally, after a break, or after an
            // exception. A run that changed nothing does not write.
            if (added > 0 || ignoredNew > 0) {
                identity.saveNow();
            }
            // Cleared so a later stop() does not cancel a handle for a task that has already
            // finished.
            task = null;
        }
    }

    // ------------------------------------------------------------------
    // Scanning
    // ------------------------------------------------------------------

    /**
     * Scans every data-location template for distinct UUIDs found in file names, before filtering.
     * The template is split around {@code {uuid}}: the part before it is split at its last '/' into a
     * directory relative to the world root and a file-name prefix, and the part after it is the
     * file-name suffix. Only files whose name starts with that prefix and ends with that suffix, and
     * whose middle parses as a UUID, contribute. Absolute templates and templates with parent segments
     * are skipped, and within-root containment is enforced on every candidate path.
     */
    static Set<UUID> scanForUuids(File worldRoot, List<String> dataLocations) {
        // A linked set removes UUIDs found under more than one template and keeps first-found
        // order, which selectForLookup carries through to the per-run cap.
        LinkedHashSet<UUID> found = new LinkedHashSet<>();
        if (worldRoot == null || dataLocations == null) {
            return found;
        }
        for (String template : dataLocations) {
            if (template == null) continue;
            int marker = template.indexOf("{uuid}");
            if (marker < 0) continue;
            // Backslashes in the directory part are turned into '/' so the split below also works
            // for Windows-style templates.
            String before = template.substring(0, marker).replace('\\', '/');
            String suffix = template.substring(marker + "{uuid}".length());
            // For example, "playerdata/{uuid}.dat" gives dirPart "playerdata", namePrefix "" and
            // suffix ".dat". "{uuid}.json" has no slash, so the world root itself is scanned.
            int slash = before.lastIndexOf('/');
            String dirPart = slash >= 0 ? before.substring(0, slash) : "";
            String namePrefix = slash >= 0 ? before.substring(slash + 1) : before;

            File dir = dirPart.isEmpty() ? worldRoot : new File(worldRoot, dirPart);
            // The checks cover the whole template, suffix included. The directory may equal the
            // world root but must not leave it.
            if (ServerPaths.isAbsolutePath(template) || ServerPaths.hasParentSegment(template)
                    || !ServerPaths.isWithinOrEqual(worldRoot, dir)) {
                continue;
            }
            File[] files = dir.listFiles();
            // listFiles() returns null when the directory is missing, is not a directory, or
            // cannot be read.
            if (files == null) continue;
            for (File f : files) {
                // Each file is checked against the root again, not only its directory.
                if (!f.isFile() || !ServerPaths.isWithin(worldRoot, f)) continue;
                String name = f.getName();
                if (!name.startsWith(namePrefix) || !name.endsWith(suffix)) continue;
                int start = namePrefix.length();
                int end = name.length() - suffix.length();
                // This rejects names where the prefix and suffix overlap or leave nothing between
                // them. For example, prefix "a", suffix "a" and name "a" give start 1 and end 0,
                // which would otherwise make substring throw.
                if (end <= start) continue;
                // A middle that does not parse as a UUID is skipped without a message.
                UuidUtil.parse(name.substring(start, end)).ifPresent(found::add);
            }
        }
        return found;
    }

    /**
     * The newest data-file mtime (ms since epoch) across the player's data-location templates, so a
     * backfilled entry's {@code lastSeen} reflects recency. Returns {@code 0} if no file exists.
     * Within-root containment is enforced.
     */
    static long newestDataFileMillis(File worldRoot, List<String> dataLocations, UUID uuid) {
        if (worldRoot == null || dataLocations == null || uuid == null) return 0;
        // 0 stands for "no file". File.lastModified() also returns 0 for a file it cannot read, so
        // max() ignores such a file.
        long newest = 0;
        for (String template : dataLocations) {
            if (template == null || !template.contains("{uuid}")) continue;
            if (ServerPaths.isAbsolutePath(template) || ServerPaths.hasParentSegment(template)) continue;
            // Every "{uuid}" in the template is replaced with the UUID's standard hyphenated
            // string form.
            File file = new File(worldRoot, template.replace("{uuid}", uuid.toString()));
            if (!ServerPaths.isWithin(worldRoot, file) || !file.isFile()) continue;
            newest = Math.max(newest, file.lastModified());
        }
        return newest;
    }

    /**
     * Filters scanned UUIDs down to the ones worth a Mojang lookup: online-mode-style (real account)
     * UUIDs that have no known entry and are not already marked unresolvable. Order of the input is
     * preserved (for a deterministic per-run cap).
     */
    static List<UUID> selectForLookup(Collection<UUID> candidates, IdentityService identity) {
        List<UUID> out = new ArrayList<>();
        for (UUID uuid : candidates) {
            if (!UuidUtil.isOnlineStyle(uuid)) continue;     // offline-style -> Bedrock / cracked
            if (identity.getKnown(uuid) != null) continue;   // already a known player
            if (identity.isIgnored(uuid)) continue;          // previously unresolvable
            out.add(uuid);
        }
        return out;
    }

    /** Sleeps in short slices so a {@link #stop()} takes effect within ~200ms. Returns false if interrupted/cancelled. */
    private boolean nap(long millis) {
        long remaining = millis;
        while (remaining > 0) {
            if (cancelled || !plugin.isEnabled()) {
                return false;
            }
            // For example, 500 ms sleeps 200, 200 and then 100, checking for cancel before each
            // slice.
            long chunk = Math.min(200L, remaining);
            try {
                Thread.sleep(chunk);
                remaining -= chunk;
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so the scheduler thread still sees the interrupt
                // after this returns false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // A final check so a cancel during the last slice is still reported.
        return !cancelled && plugin.isEnabled();
    }
}
