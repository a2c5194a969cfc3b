package com.talvera.migration;

import com.talvera.util.ServerPaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Safely migrates player data files from one UUID to another (typically an offline-mode UUID to the
 * premium UUID). This is destructive and irreversible in practice, so it is built around backups,
 * dry runs, and "never lose progress" rules — see {@link Options#apply}.
 *
 * <p>Platform access is limited to the small Bukkit-side {@link Environment} and the shared path
 * helpers in {@link ServerPaths}; the actual copy/merge decisions live in this class. Migrations of
 * the same UUIDs are serialized by per-UUID locks. If a player is online, migration fails closed
 * before reading, backing up, or writing any data; operators must disconnect them first and then retry.
 */
public final class PlayerDataMigrator {

    /** Knobs for a single migration run. */
    public static final class Options {
        /** {@code false} = dry run (classify only); {@code true} = write to disk. */
        public boolean apply;
        /** Also copy the source file over the target even if the target already progressed further (still backed up). */
        public boolean overwrite;
        /** Back up the source (and any file replaced) before writing anything. */
        public boolean backup = true;
        /** After fully and safely migrating a file, remove the now-redundant source file. */
        public boolean removeSource;
    }

    /**
     * Snapshot of the server facts the migrator depends on, extracted behind a tiny interface so the
     * migration decision flow ({@link #migrate}) does not depend on Bukkit directly. The Bukkit
     * adapter supplies the live primary-world folder, plugin data folder, primary-thread-marshalled
     * online check, and plugin logger.
     */
    interface Environment {
        /** The primary world's folder, or {@code null} when no world is loaded yet. */
        File worldRoot();

        /** Plugin data folder, where backups are written. */
        File dataFolder();

        /** Whether the given player is currently online on this server. */
        boolean isOnline(UUID uuid);

        /** Plugin logger for best-effort warnings (e.g. a source that could not be removed). */
        Logger logger();
    }

    /**
     * Per-UUID mutual-exclusion locks, so two concurrent operations on <em>disjoint</em> UUID pairs
     * (A↔B and C↔D) can run in parallel, while operations sharing a UUID run one at a time. A lock is
     * taken for both the source and target UUID, acquired in a single canonical (sorted) order to rule
     * out deadlock between overlapping pairs. Entries are never evicted.
     */
    private final Map<UUID, ReentrantLock> locks = new ConcurrentHashMap<>();
    private final Environment env;

    /**
     * Builds the Bukkit-backed Environment, which resolves the primary world folder right away.
     */
    public PlayerDataMigrator(Plugin plugin) {
        this(new BukkitEnvironment(plugin));
    }

    /**
     * Accepts any Environment, so the migration flow runs without a live server.
     */
    PlayerDataMigrator(Environment env) {
        this.env = env;
    }

    /**
     * Migrates {@code source} → {@code target} across {@code dataLocations} (UUID templates relative to
     * the world folder). The two UUIDs must be non-null and distinct, and at least one template must be
     * configured; templates are validated before any file is touched. Never throws for data/I-O
     * problems; they are reported per item in the returned {@link MigrationResult}. Invalid arguments
     * are returned as an {@link MigrationResult.Status#ERROR ERROR} item.
     */
    public MigrationResult migrate(UUID sourceUuid, UUID targetUuid, List<String> dataLocations, Options options) {
        // A null options object behaves as a dry run with backups on.
        Options effectiveOptions = options != null ? options : new Options();
        // Argument errors are returned before any lock is taken or any file is looked at.
        if (sourceUuid == null || targetUuid == null) {
            MigrationResult result = new MigrationResult(sourceUuid, targetUuid, effectiveOptions.apply);
            result.add(MigrationResult.Status.ERROR,
                    "Source and target UUIDs are both required; refusing to migrate with a missing UUID.");
            return result;
        }
        if (dataLocations == null || dataLocations.isEmpty()) {
            MigrationResult result = new MigrationResult(sourceUuid, targetUuid, effectiveOptions.apply);
            result.add(MigrationResult.Status.ERROR, "No migration data-location templates are configured; add at least one entry containing {uuid}.");
            return result;
        }
        if (sourceUuid.equals(targetUuid)) {
            MigrationResult result = new MigrationResult(sourceUuid, targetUuid, effectiveOptions.apply);
            result.add(MigrationResult.Status.ERROR, "Source and target UUIDs are identical (" + sourceUuid
                    + "); refusing to migrate a UUID onto itself.");
            return result;
        }
        // Serialize this UUID pair against any concurrent migration of the same pair (source OR
        // target). Disjoint pairs acquire different locks and therefore run in parallel. Taking both
        // locks in a canonical sorted order (UUID.compareTo) prevents A↔B vs B↔A deadlocking.
        UUID lo = sourceUuid.compareTo(targetUuid) <= 0 ? sourceUuid : targetUuid;
        // The same UUID pair, given in either direction, yields the same lo and hi, and therefore
        // the same lock order.
        UUID hi = sourceUuid.compareTo(targetUuid) <= 0 ? targetUuid : sourceUuid;
        ReentrantLock loLock = locks.computeIfAbsent(lo, k -> new ReentrantLock());
        ReentrantLock hiLock = locks.computeIfAbsent(hi, k -> new ReentrantLock());
        // Distinct UUIDs map to distinct entries, each with its own lock. The flag keeps lock and
        // unlock calls paired one-to-one.
        boolean two = loLock != hiLock;
        loLock.lock();
        if (two) {
            hiLock.lock();
        }
        try {
            return doMigrate(sourceUuid, targetUuid, dataLocations, effectiveOptions);
        } finally {
            if (two) {
                hiLock.unlock();
            }
            // Locks are released in the reverse order of acquisition.
            loLock.unlock();
        }
    }

    /** The actual migration body, run while holding the per-UUID-pair lock(s) for this source/target. */
    private MigrationResult doMigrate(UUID sourceUuid, UUID targetUuid, List<String> dataLocations, Options options) {
        MigrationResult result = new MigrationResult(sourceUuid, targetUuid, options.apply);

        File worldRoot = env.worldRoot();
        if (worldRoot == null) {
            result.add(MigrationResult.Status.ERROR, "No world is loaded; cannot locate player data.");
            return result;
        }

        // SAFETY: migrating a player that is currently in use would race the live player-data save
        // (and the server may rewrite/overwrite the files we are reading or replacing), producing
        // corrupt or lost data. Check BOTH the source and the target UUID against the live roster.
        // Both dry runs and actual migrations fail closed while either party is online.
        UUID onlineParty = onlinePlayer(sourceUuid, targetUuid);
        if (onlineParty != null) {
            result.add(MigrationResult.Status.BLOCKED_ONLINE, onlineParty + " is online; disconnect them before migrating (their data is in use).");
            return result;
        }

        // With --overwrite the direction is forced, so stats and advancements are not scored and
        // their target files need no validation. Otherwise, an opaque pair with a non-empty target
        // means the direction comes from JSON scoring, so preflight must also validate target JSON
        // files whose source is absent.
        boolean progressNeeded = !options.overwrite
                && hasOpaqueConflictRequiringProgress(worldRoot, dataLocations, sourceUuid, targetUuid);
        // Preflight runs before the backup directory is reserved. An aborted run therefore leaves
        // no backup directory and no partial writes.
        if (preflightMergeableJson(result, worldRoot, dataLocations, sourceUuid, targetUuid, progressNeeded)) {
            return result;
        }

        File backupDir = null;
        // backupDir stays null in a dry run or when backups are off. Every write path that uses it
        // is reached only when both apply and backup are true.
        if (options.backup && options.apply) {
            try {
                File backupRoot = new File(env.dataFolder(), "backups");
                // uniqueDir atomically RESERVES the directory (Files.createDirectory succeeds for
                // exactly one creator and retries on AlreadyExists), so a second migration in the same
                // millisecond can never collide with the first and merge/clobber its backup. A suffix
                // only appears when more than one call lands in the same millisecond, keeping the
                // first backup dir name unchanged for the common case.
                backupDir = uniqueDir(backupRoot, backupName(sourceUuid, targetUuid));
            } catch (IOException ex) {
                result.add(MigrationResult.Status.ERROR, "Could not create backup directory: " + ex.getMessage()
                        + " - migration aborted.");
                return result;
            }
            result.setBackupDir(backupDir);
        }

        // Decide direction once, from real progress: when both files exist, keep whichever has more
        // play time (tie-break: advancements). --overwrite always copies source over target.
        Progress sourceProgress = progressOf(worldRoot, dataLocations, sourceUuid);
        Progress targetProgress = progressOf(worldRoot, dataLocations, targetUuid);
        // The comparison is strict: equal progress keeps the existing target, and so does any
        // target that is ahead.
        boolean sourceWins = options.overwrite || sourceProgress.compareTo(targetProgress) > 0;
        // Computed once and shared by every opaque item in this run.
        String progressNote = progressNote(options.overwrite, sourceWins, sourceProgress, targetProgress);

        for (String template : dataLocations) {
            if (template == null) {
                result.add(MigrationResult.Status.ERROR, "null data-location template - skipped (check migration.data-locations).");
                continue;
            }
            // SAFETY: the UUID placeholder is ALWAYS required. Without it the source and target
            // resolve to the same file (or a template that never names a UUID). Reject the template
            // loudly instead of touching files.
            if (!template.contains("{uuid}")) {
                result.add(MigrationResult.Status.ERROR, template + " has no {uuid} placeholder - skipped (check migration.data-locations).");
                continue;
            }
            // SAFETY: reject absolute paths before any File resolution, so migration data can never
            // target arbitrary locations through absolute paths.
            if (ServerPaths.isAbsolutePath(template)) {
                result.add(MigrationResult.Status.ERROR, template
                        + " is an absolute path - skipped (migration.data-locations must be relative to the world folder).");
                continue;
            }
            // SAFETY: reject parent-directory segments before any File resolution. A template such as
            // "../foo/{uuid}.dat" must not even be considered as a migration source/target.
            if (ServerPaths.hasParentSegment(template)) {
                result.add(MigrationResult.Status.ERROR, template
                        + " contains a '..' segment - skipped (check migration.data-locations).");
                continue;
            }
            String srcRel = template.replace("{uuid}", sourceUuid.toString());
            String dstRel = template.replace("{uuid}", targetUuid.toString());
            File src = new File(worldRoot, srcRel);
            File dst = new File(worldRoot, dstRel);
            // SAFETY: never read or write outside the world folder, no matter what the template says.
            if (!isWithin(worldRoot, src) || !isWithin(worldRoot, dst)) {
                result.add(MigrationResult.Status.ERROR, template + " resolves outside the world folder - skipped (check migration.data-locations).");
                continue;
            }

            if (!src.isFile()) {
                // A source directory entry would otherwise look like "exists" to File.exists().
                // Treat every non-regular-file source path as a config error and skip without writes.
                if (src.exists()) {
                    result.add(MigrationResult.Status.ERROR, srcRel + " exists but is not a regular file - skipped");
                    continue;
                }
                result.add(MigrationResult.Status.MISSING_SOURCE, srcRel + " (not present - skipped)");
                continue;
            }
            if (dst.exists() && !dst.isFile()) {
                result.add(MigrationResult.Status.ERROR, dstRel + " exists but is not a regular file - skipped");
                continue;
            }
            // SAFETY: if both templates land on the same filesystem file, copying would at best be a
            // no-op and at worst hide a broken template/link arrangement. Treat it as an error before
            // backups, writes, merges, or source removal can touch the file.
            if (sameExistingFile(result, src, dst, srcRel, dstRel, "skipped")) {
                continue;
            }

            // Must be read after the same-file check, and before any write for this template.
            boolean destExists = dst.exists();
            // An empty destination file counts as "no real data", like a missing destination.
            boolean destHasData = destExists && dst.length() > 0L;

            DataMerge.FileKind kind = DataMerge.FileKind.of(srcRel);

            // Opaque binary (e.g. .dat): cannot be safely merged — apply the progress/overwrite copy
            // policy. The filename decides whether it is opaque; an empty source is reported as an
            // error and never planned/copied over a destination.
            if (kind == DataMerge.FileKind.OPAQUE) {
                // An empty opaque source would look like a fresh file. Copying it could wipe a
                // real destination, so it is rejected before any planning.
                if (src.length() == 0L) {
                    result.add(MigrationResult.Status.ERROR, srcRel + " exists but is empty/truncated - skipped");
                    continue;
                }
                migrateOpaque(result, options, backupDir, src, dst, srcRel, dstRel, destExists, destHasData, sourceWins, progressNote);
                continue;
            }

            // Mergeable files ignore sourceWins. Both sides are combined, so no progress can be
            // lost whichever side is ahead.
            migrateMergeable(result, options, backupDir, kind, src, dst, srcRel, dstRel, destExists);
        }
        // If we announced a backup dir but every item wrote nothing (all errors), remove it so we
        // don't leave a stray empty directory behind (best-effort; a failure here is harmless).
        cleanupEmptyBackupDir(backupDir);
        return result;
    }

    /**
     * Fully inspects every existing mergeable JSON pair before the first backup/write. A merge failure
     * for one pair must not save data, create a backup, copy an opaque file, or delete a source in the
     * same run.
     */
    private boolean preflightMergeableJson(MigrationResult result, File worldRoot, List<String> dataLocations,
            UUID sourceUuid, UUID targetUuid, boolean progressNeeded) {
        // A failure does not stop the loop, so one run reports every bad pair instead of only the
        // first.
        boolean failed = false;
        for (String template : dataLocations) {
            ResolvedLocation location = resolveLocation(worldRoot, template, sourceUuid, targetUuid);
            if (location == null || location.kind == DataMerge.FileKind.OPAQUE) {
                continue;
            }
            boolean sourceExists = location.src.exists();
            boolean targetExists = location.dst.exists();
            boolean sourceIsFile = location.src.isFile();
            boolean targetIsFile = location.dst.isFile();
            if (sourceExists && !sourceIsFile) {
                failed = true;
                result.add(MigrationResult.Status.ERROR, location.srcRel
                        + " exists but is not a regular file - migration aborted before touching files");
            }
            // A non-file target only matters when something will read or replace it: a source
            // exists for this template, or progress scoring will read the target side.
            if (targetExists && !targetIsFile && (sourceExists || progressNeeded)) {
                failed = true;
                result.add(MigrationResult.Status.ERROR, location.dstRel
                        + " exists but is not a regular file - migration aborted before touching files");
            }
            if (sourceIsFile && targetIsFile
                    && sameExistingFile(result, location.src, location.dst, location.srcRel, location.dstRel,
                    "migration aborted before touching files")) {
                failed = true;
                continue;
            }
            if (sourceIsFile) {
                // Validation still runs after an earlier failure, so all problems are listed
                // together.
                failed |= !validateMergeableFile(result, location.src, location.srcRel, "source");
            }
            // A target is read by the merge only when its source is a file, and by progressOf only
            // when progress decides the direction. Targets needed by neither are left unvalidated.
            if (targetIsFile && (sourceIsFile || progressNeeded)) {
                failed |= !validateMergeableFile(result, location.dst, location.dstRel, "target");
            }
        }
        // true means abort the whole run before anything is written.
        return failed;
    }

    private static boolean sameExistingFile(MigrationResult result, File src, File dst,
            String srcRel, String dstRel, String action) {
        // A missing file cannot be the same file as the other path, and Files.isSameFile needs
        // both paths to exist.
        if (!src.exists() || !dst.exists()) {
            return false;
        }
        try {
            if (!Files.isSameFile(src.toPath(), dst.toPath())) {
                return false;
            }
            result.add(MigrationResult.Status.ERROR, srcRel + " and " + dstRel
                    + " resolve to the same filesystem file - " + action
                    + " (check migration.data-locations and world-folder links).");
            return true;
        } catch (IOException ex) {
            result.add(MigrationResult.Status.ERROR, srcRel + " -> " + dstRel
                    + " : could not verify source and target are distinct (" + ex.getMessage() + ") - "
                    + action + ".");
            // When distinctness cannot be proven, the pair is treated as the same file. The caller
            // then skips or aborts instead of writing.
            return true;
        }
    }

    private boolean validateMergeableFile(MigrationResult result, File file, String relPath, String side) {
        try {
            String body = readString(file);
            // Only a blank source is rejected here. A blank target is passed on to
            // validateMergeableJson to judge.
            if ("source".equals(side) && body.isBlank()) {
                result.add(MigrationResult.Status.ERROR, relPath
                        + " exists but is empty/truncated - migration aborted before touching files");
                return false;
            }
            DataMerge.validateMergeableJson(body, side);
            return true;
        } catch (DataMerge.MergeException ex) {
            result.add(MigrationResult.Status.ERROR, relPath + " : " + ex.getMessage()
                    + " - migration aborted before touching files");
            return false;
        } catch (IOException ex) {
            result.add(MigrationResult.Status.ERROR, relPath + " : could not be read (" + ex.getMessage()
                    + ") - migration aborted before touching files");
            return false;
        }
    }

    private boolean hasOpaqueConflictRequiringProgress(File worldRoot, List<String> dataLocations,
            UUID sourceUuid, UUID targetUuid) {
        for (String template : dataLocations) {
            ResolvedLocation location = resolveLocation(worldRoot, template, sourceUuid, targetUuid);
            // The length check matches destHasData in doMigrate. An empty opaque target is
            // replaced without a progress comparison, so it does not force target validation.
            if (location != null
                    && location.kind == DataMerge.FileKind.OPAQUE
                    && location.src.isFile()
                    && location.dst.isFile()
                    && location.dst.length() > 0L) {
                return true;
            }
        }
        return false;
    }

    private static final class ResolvedLocation {
        final String srcRel;
        final String dstRel;
        final File src;
        final File dst;
        final DataMerge.FileKind kind;

        ResolvedLocation(String srcRel, String dstRel, File src, File dst, DataMerge.FileKind kind) {
            this.srcRel = srcRel;
            this.dstRel = dstRel;
            this.src = src;
            this.dst = dst;
            this.kind = kind;
        }
    }

    private static ResolvedLocation resolveLocation(File worldRoot, String template,
            UUID sourceUuid, UUID targetUuid) {
        // These checks mirror the main loop. A null result means that loop will report the
        // template itself, so preflight stays silent about it.
        if (template == null
                || !template.contains("{uuid}")
                || ServerPaths.isAbsolutePath(template)
                || ServerPaths.hasParentSegment(template)) {
            return null;
        }
        String srcRel = template.replace("{uuid}", sourceUuid.toString());
        String dstRel = template.replace("{uuid}", targetUuid.toString());
        File src = new File(worldRoot, srcRel);
        File dst = new File(worldRoot, dstRel);
        if (!isWithin(worldRoot, src) || !isWithin(worldRoot, dst)) {
            return null;
        }
        // The kind is taken from the source path. Both paths come from the same template, and UUID
        // strings hold only hex digits and dashes, so the file suffix is identical on both sides.
        return new ResolvedLocation(srcRel, dstRel, src, dst, DataMerge.FileKind.of(srcRel));
    }

    /** Merges a vanilla stats/advancements JSON pair (target-superset, never lose progress). */
    private void migrateMergeable(MigrationResult result, Options options, File backupDir,
            DataMerge.FileKind kind, File src, File dst, String srcRel, String dstRel, boolean destOccupied) {
        if (!options.apply) {
            result.add(MigrationResult.Status.WOULD_MERGE, srcRel + " + " + dstRel
                    + (destOccupied ? " (combine into one; " : " (fold in; ") + "source removed after merge)");
            return;
        }
        try {
            String srcBody = readString(src);
            // Authoritative TOCTOU guard: the file may have changed since preflight. Do not treat a
            // momentary empty source as valid to merge (it would look like "no progress" and could
            // drop destination data before the source is removed).
            if (srcBody.isBlank()) {
                result.add(MigrationResult.Status.ERROR, srcRel + " exists but is empty/truncated - left untouched");
                return;
            }
            // Without an existing destination the merge gets null and builds the result from the
            // source alone.
            String dstBody = destOccupied ? readString(dst) : null;
            String merged = kind == DataMerge.FileKind.STATS
                    ? DataMerge.mergeStats(srcBody, dstBody)
                    : DataMerge.mergeAdvancements(srcBody, dstBody);

            // Backups are written before the destination. A failed backup throws IOException, so
            // the pair's destination is left unchanged.
            if (options.backup) {
                backupFile(src, new File(backupDir, "source/" + srcRel));
                if (destOccupied) {
                    backupFile(dst, new File(backupDir, "replaced/" + dstRel));
                }
            }
            // The merged body replaces the destination in one rename. A crash leaves either the
            // old file or the new one, never a half-written one.
            atomicWriteString(dst, merged);
            result.add(MigrationResult.Status.MERGED, srcRel + " -> " + dstRel + (destOccupied ? " (merged)" : " (copied)"));

            try {
                Files.deleteIfExists(src.toPath());
                result.add(MigrationResult.Status.REMOVED_SOURCE, srcRel + " (folded into target)");
            } catch (IOException ex) {
                // The merged destination is complete, so the data decision already succeeded. Keep
                // the source on disk for manual cleanup and report it distinctly.
                env.logger().log(Level.WARNING,
                        "Merged " + srcRel + " into " + dstRel + " but could not remove the source file afterwards.", ex);
                result.add(MigrationResult.Status.MERGED_SOURCE_RETAINED,
                        srcRel + " was merged into " + dstRel + " but could NOT be deleted ("
                        + ex.getMessage() + "). Remove it manually - re-migrating this pair again would"
                        + " merge it twice.");
            }
        } catch (DataMerge.MergeException ex) {
            // Defense in depth: whole-run preflight catches malformed/incompatible files before the
            // first write, but one unreadable leaf must never turn into a partial migration. Leave
            // this pair untouched and continue so the rest of the player's chosen data can still merge.
            env.logger().log(Level.WARNING, "Migration merge skipped for " + srcRel + ": " + ex.getMessage());
            result.add(MigrationResult.Status.ERROR, srcRel + " -> " + dstRel + " : " + ex.getMessage()
                    + " - left untouched");
        } catch (IOException ex) {
            // Non-malformed I/O failures (for example permissions or a concurrent filesystem mutation)
            // are reported distinctly from validation errors.
            env.logger().log(Level.WARNING, "Migration merge error for " + srcRel, ex);
            result.add(MigrationResult.Status.ERROR, srcRel + " -> " + dstRel + " : " + ex.getMessage());
        }
    }

    /** Copies an opaque binary file when its progress indicates it should win. */
    private void migrateOpaque(MigrationResult result, Options options, File backupDir, File src, File dst,
            String srcRel, String dstRel, boolean destExists, boolean destHasData, boolean sourceWins,
            String progressNote) {
        if (!destHasData) {
            // Fresh target OR a present-but-empty target — the latter is safe to replace and is
            // reported distinctly so the dry run / result explains what changed. The replaced empty
            // file is still backed up and labelled OVERWROTE in apply mode. A backups-off run never
            // replaces an existing file, even an empty destination.
            boolean replacingEmpty = destExists; // a present but empty file, not a missing one
            String emptyDestinationNote = "(destination exists but is empty/truncated; replacing after backup)";
            // Even an empty existing file is only replaced once a backup can be made. This mirrors
            // the rule for non-empty targets.
            if (replacingEmpty && !options.backup) {
                result.add(MigrationResult.Status.SKIPPED_NO_BACKUP, dstRel
                        + " exists but is empty/truncated and would be replaced, but backups are disabled"
                        + " - refusing (enable migration.backup).");
                return;
            }
            if (!options.apply) {
                result.add(replacingEmpty ? MigrationResult.Status.WOULD_OVERWRITE : MigrationResult.Status.WOULD_COPY,
                        srcRel + " -> " + dstRel
                        + (replacingEmpty ? " " + emptyDestinationNote : "")
                        + sourceRemovalPreview(options));
                return;
            }
            copyOpaque(result, options, backupDir, src, dst, srcRel, dstRel, replacingEmpty,
                    replacingEmpty
                    ? emptyDestinationNote
                    : null);
            return;
        }
        // The target wins on equal progress too, which matches the tie message in progressNote.
        if (!sourceWins) {
            result.add(options.apply ? MigrationResult.Status.KEPT_TARGET : MigrationResult.Status.WOULD_KEEP_TARGET,
                    dstRel + " kept " + progressNote
                    + (options.apply ? "" : keptTargetSourcePreview(options)));
            if (options.apply) {
                // Redundant-source removal happens only in apply mode. A dry run only previews it.
                removeRedundantSource(result, options, backupDir, src, srcRel);
            }
            return;
        }
        // Source wins and would replace an existing target: this copy ALWAYS needs a backup of the
        // file it displaces. With backups disabled there is no way to undo it, so never overwrite —
        // refuse, report it distinctly (backup missing), and leave the target untouched. This holds
        // for both a dry run and an apply run.
        if (!options.backup) {
            result.add(MigrationResult.Status.SKIPPED_NO_BACKUP, dstRel
                    + " would be replaced but backups are disabled - refusing (enable migration.backup).");
            return;
        }
        if (!options.apply) {
            result.add(MigrationResult.Status.WOULD_OVERWRITE, srcRel + " -> " + dstRel + " " + progressNote
                    + sourceRemovalPreview(options));
            return;
        }
        // An existing target is being displaced, so copyOpaque also backs it up under "replaced/".
        copyOpaque(result, options, backupDir, src, dst, srcRel, dstRel, true, progressNote);
    }

    private static String sourceRemovalPreview(Options options) {
        return options.removeSource ? " (source would be removed afterwards)" : "";
    }

    private static String keptTargetSourcePreview(Options options) {
        if (!options.removeSource) {
            return "";
        }
        // This preview mirrors removeRedundantSource: without backups the source is kept rather
        // than removed.
        return options.backup
                ? " (redundant source would be backed up and removed)"
                : " (redundant source would be retained: backups are disabled)";
    }

    /** Copies {@code src} over {@code dst} with backups; a single IOException must not abort the run. */
    private void copyOpaque(MigrationResult result, Options options, File backupDir, File src, File dst,
            String srcRel, String dstRel, boolean replacing, String progressNote) {
        try {
            if (options.backup) {
                backupFile(src, new File(backupDir, "source/" + srcRel));
                if (replacing) {
                    backupFile(dst, new File(backupDir, "replaced/" + dstRel));
                }
            }
            atomicCopy(src, dst);
            if (replacing) {
                result.add(MigrationResult.Status.OVERWROTE, srcRel + " -> " + dstRel + " " + progressNote);
            } else {
                result.add(MigrationResult.Status.COPIED, srcRel + " -> " + dstRel);
            }
            // The source is removed only after the copy has fully succeeded. A failed copy is
            // reported as ERROR first and never reaches this point.
            if (options.removeSource) {
                try {
                    Files.deleteIfExists(src.toPath());
                    result.add(MigrationResult.Status.REMOVED_SOURCE, srcRel + " (removed after copy)");
                } catch (IOException ex) {
                    // The copy already succeeded, so a failed cleanup of the source is data-safe.
                    // It must not flip the mapping to ERROR.
                    env.logger().log(Level.WARNING,
                            "Copied " + srcRel + " to " + dstRel + " but could not remove the source file afterwards.", ex);
                    result.add(MigrationResult.Status.COPIED_SOURCE_RETAINED,
                            srcRel + " was copied to " + dstRel + " but could NOT be deleted afterwards ("
                            + ex.getMessage() + "). The copy is complete; remove the leftover source manually"
                            + " or re-run with --remove-source.");
                }
            }
        } catch (IOException ex) {
            // Isolate per-file failures so one bad file cannot abort the rest of the batch.
            env.logger().log(Level.WARNING, "Migration I/O error for " + srcRel, ex);
            result.add(MigrationResult.Status.ERROR, srcRel + " -> " + dstRel + " : " + ex.getMessage());
        }
    }

    private void removeRedundantSource(MigrationResult result, Options options, File backupDir,
            File src, String srcRel) {
        if (!options.removeSource) {
            return;
        }
        // Without a backup the redundant source would be the last copy of that data, so it is
        // kept.
        if (!options.backup) {
            result.add(MigrationResult.Status.SOURCE_RETAINED_NO_BACKUP, srcRel
                    + " was kept because --remove-source would discard it while backups are disabled.");
            return;
        }
        try {
            // The source must be backed up before it is deleted. If the backup fails, the source
            // stays on disk.
            backupFile(src, new File(backupDir, "source/" + srcRel));
        } catch (IOException ex) {
            env.logger().log(Level.WARNING,
                    "Kept the target for " + srcRel + " but could not back up the redundant source file,"
                            + " so it was retained.", ex);
            result.add(MigrationResult.Status.SOURCE_RETAINED_NO_BACKUP, srcRel
                    + " was kept because --remove-source could not create a backup for it (" + ex.getMessage()
                    + "). The target remains authoritative; fix the backup problem before trying to remove the"
                    + " source.");
            return;
        }
        try {
            Files.deleteIfExists(src.toPath());
            result.add(MigrationResult.Status.REMOVED_SOURCE, srcRel + " (removed; target kept)");
        } catch (IOException ex) {
            // Never turn an already-safe target-wins decision into ERROR. The file remains on disk for
            // manual cleanup, and the backup above holds a copy of it.
            env.logger().log(Level.WARNING,
                    "Kept the target for " + srcRel + " but could not remove the redundant source file afterwards.", ex);
            result.add(MigrationResult.Status.KEPT_TARGET_SOURCE_RETAINED,
                    srcRel + " target was kept and the source was backed up, but the source could NOT be"
                            + " deleted (" + ex.getMessage() + "). The data decision is complete; remove the"
                            + " leftover source manually or re-run with --remove-source once the cause is fixed.");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Progress (drives direction for opaque files and reporting for mergeable ones)
    // ---------------------------------------------------------------------------------------

    /** What "more progress" means for one UUID: play time first, advancement criteria as a tie-break. */
    private static final class Progress implements Comparable<Progress> {
        final long playTimeTicks;
        final int advancements;

        Progress(long playTimeTicks, int advancements) {
            this.playTimeTicks = playTimeTicks;
            this.advancements = advancements;
        }

        @Override
        public int compareTo(Progress other) {
            int byTime = Long.compare(this.playTimeTicks, other.playTimeTicks);
            return byTime != 0 ? byTime : Integer.compare(this.advancements, other.advancements);
        }

        double hours() {
            // For example, 144000 ticks is 2.0h.
            return playTimeTicks / 72000.0; // 20 ticks/s * 3600 s/h
        }
    }

    private Progress progressOf(File worldRoot, List<String> dataLocations, UUID uuid) {
        // Missing, unreadable-path or non-regular files add nothing. Values from several templates
        // of the same kind are summed.
        long playTime = 0;
        int advancements = 0;
        for (String template : dataLocations) {
            if (template == null
                    || !template.contains("{uuid}")
                    || ServerPaths.isAbsolutePath(template)
                    || ServerPaths.hasParentSegment(template)) {
                continue;
            }
            String rel = template.replace("{uuid}", uuid.toString());
            File file = new File(worldRoot, rel);
            if (!isWithin(worldRoot, file) || !file.isFile()) {
                continue;
            }
            // Opaque files add no progress. Only stats play time and advancement criteria are
            // scored.
            switch (DataMerge.FileKind.of(rel)) {
                case STATS -> playTime += DataMerge.playTimeTicks(readQuietly(file));
                case ADVANCEMENTS -> advancements += DataMerge.advancementCriteriaCount(readQuietly(file));
                default -> {
                }
            }
        }
        return new Progress(playTime, advancements);
    }

    private static String progressNote(boolean overwrite, boolean sourceWins, Progress source, Progress target) {
        if (overwrite) {
            return "(--overwrite: forcing the source file)";
        }
        // Equal progress always produces the keep-target note, because sourceWins is false
        // whenever the two compare equal.
        if (source.compareTo(target) == 0) {
            return "(no decisive progress difference; keeping the existing target file)";
        }
        Progress more = sourceWins ? source : target;
        Progress less = sourceWins ? target : source;
        String side = sourceWins ? "source" : "target";
        if (more.playTimeTicks != less.playTimeTicks) {
            return String.format(Locale.ROOT, "(more progress on %s: %.1fh vs %.1fh play time)", side, more.hours(), less.hours());
        }
        return String.format(Locale.ROOT, "(equal play time; more progress on %s: %d vs %d advancement criteria)", side, more.advancements, less.advancements);
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------------------------

    private String readString(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Best-effort read for progress scoring only; returns null when the file cannot be read. */
    private String readQuietly(File file) {
        try {
            return readString(file);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Whether {@code child} resolves to a filesystem location inside {@code root}. Delegates to
     * {@link ServerPaths}.
     */
    static boolean isWithin(File root, File child) {
        return ServerPaths.isWithin(root, child);
    }

    /** Creates {@code dir} (and parents) if missing; throws if it still isn't a directory afterwards. */
    private static void mkdirs(File dir) throws IOException {
        // mkdirs() also returns false when another thread created the directory at the same
        // moment. The isDirectory() check accepts that case. A null parent means nothing needs
        // creating.
        if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Could not create directory " + dir.getPath());
        }
    }

    /**
     * The source is checked first. When both players are online, only the source is reported.
     */
    private UUID onlinePlayer(UUID sourceUuid, UUID targetUuid) {
        if (env.isOnline(sourceUuid)) return sourceUuid;
        if (env.isOnline(targetUuid)) return targetUuid;
        return null;
    }

    private void backupFile(File from, File to) throws IOException {
        mkdirs(to.getParentFile());
        // Each run reserves a fresh backup directory, so REPLACE_EXISTING can only replace a file
        // written earlier in the same run.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private String backupName(UUID sourceUuid, UUID targetUuid) {
        // Millisecond precision keeps most names unique. uniqueDir adds "-2", "-3", and so on when
        // two runs share a millisecond.
        return "migration-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
                + "-" + sourceUuid + "-to-" + targetUuid;
    }

    /**
     * Atomically reserve a brand-new, empty directory under {@code parent} and return it. Tries
     * {@code baseName}, then {@code baseName-2}, {@code baseName-3}, … using
     * {@link Files#createDirectory}, which succeeds for exactly one creator and throws
     * {@link FileAlreadyExistsException} (retried) for any collider — so two migrations never share a
     * backup directory. The common case (first try succeeds) yields exactly {@code baseName}.
     */
    static File uniqueDir(File parent, String baseName) throws IOException {
        // The parent may already exist. Only the leaf directory has to be created exclusively.
        Files.createDirectories(parent.toPath());
        // The loop has no upper bound. It ends when a name is free, or when createDirectory throws
        // any exception other than FileAlreadyExistsException.
        for (int n = 1; ; n++) {
            File candidate = new File(parent, n == 1 ? baseName : baseName + "-" + n);
            try {
                Files.createDirectory(candidate.toPath());
                return candidate;
            } catch (FileAlreadyExistsException taken) {
                // Someone else owns this name (a concurrent or prior migration) — try the next one.
            }
        }
    }

    /**
     * Delete {@code backupDir} only if it exists and is empty (no backups were actually written into
     * it — e.g. every item errored before backup). Best-effort and harmless if anything remains.
     */
    private static void cleanupEmptyBackupDir(File backupDir) {
        if (backupDir == null || !backupDir.isDirectory()) {
            return;
        }
        // list() returns null on an I/O error, and the directory is then kept.
        String[] children = backupDir.list();
        if (children != null && children.length == 0) {
            try {
                Files.deleteIfExists(backupDir.toPath());
            } catch (IOException ignored) {
                // Best-effort: a leftover empty directory is harmless.
            }
        }
    }

    /** Write {@code body} to {@code dst} via a same-directory temp file + atomic rename (no torn writes). */
    private void atomicWriteString(File dst, String body) throws IOException {
        mkdirs(dst.getParentFile());
        File tmp = tempSibling(dst);
        try {
            Files.writeString(tmp.toPath(), body, StandardCharsets.UTF_8);
            moveReplacing(tmp, dst);
        } catch (IOException | RuntimeException ex) {
            // The temp file is removed on any failure, then the original exception is rethrown
            // unchanged.
            Files.deleteIfExists(tmp.toPath());
            throw ex;
        }
    }

    /** Copy {@code src} to {@code dst} via a same-directory temp file + atomic rename (no torn copies). */
    private void atomicCopy(File src, File dst) throws IOException {
        mkdirs(dst.getParentFile());
        File tmp = tempSibling(dst);
        try {
            // createTempFile has already created the temp file, so the copy must replace it.
            Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            moveReplacing(tmp, dst);
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(tmp.toPath());
            throw ex;
        }
    }

    /** A unique temp file in {@code dst}'s own directory, so the final rename stays on one filesystem. */
    private static File tempSibling(File dst) throws IOException {
        File parent = dst.getParentFile();
        mkdirs(parent);
        // The temp name starts with the target's name, e.g. "<uuid>.dat.<random>.tmp", so a
        // leftover is easy to trace back to its target.
        return Files.createTempFile(parent.toPath(), dst.getName() + ".", ".tmp").toFile();
    }

    /** Atomic rename when the filesystem supports it, else a plain replace (still on the same directory). */
    private static void moveReplacing(File from, File to) throws IOException {
        try {
            // ATOMIC_MOVE together with REPLACE_EXISTING swaps the file in one step where the
            // filesystem allows it.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            // The fallback stays within the same directory, but the destination may briefly be
            // missing during the replace.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Real {@link Environment} backed by a live Bukkit plugin + world. The online check
     * marshals onto the primary thread when off-thread (returning {@code true}/in-use on timeout or
     * failure so a stalled server fails safe), since player lookups are a main-thread API.
     */
    private static final class BukkitEnvironment implements Environment {
        private final Plugin plugin;
        private final File worldRoot;

        BukkitEnvironment(Plugin plugin) {
            this.plugin = plugin;
            // Resolved once when the adapter is built. Every later worldRoot() call returns this
            // same value.
            this.worldRoot = ServerPaths.primaryWorldFolder(plugin.getServer());
        }

        @Override
        public File worldRoot() {
            return worldRoot;
        }

        @Override
        public File dataFolder() {
            return plugin.getDataFolder();
        }

        @Override
        public Logger logger() {
            return plugin.getLogger();
        }

        @Override
        public boolean isOnline(UUID uuid) {
            if (uuid == null) return false;
            Server server = plugin.getServer();
            // Player lookup must run on the primary thread. Running it directly avoids waiting on
            // a scheduled task that this same thread would have to execute.
            if (server.isPrimaryThread()) {
                return server.getPlayer(uuid) != null;
            }
            // Await on the current thread but EXECUTE on the primary thread.
            // Bounded timeout to fail safe (treat as online) on a jammed server rather than risk a race.
            try {
                // For example, a primary thread stalled for more than 5 seconds makes get() time
                // out, and the player is reported as online.
                return server.getScheduler().callSyncMethod(plugin, () -> server.getPlayer(uuid) != null).get(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so the caller still sees the interruption. The
                // player is still treated as online.
                Thread.currentThread().interrupt();
                return true;
            } catch (Exception ex) {
                // Any other failure, including a timeout, counts as online, so the migration stops
                // with BLOCKED_ONLINE.
                return true;
            }
        }
    }
}
