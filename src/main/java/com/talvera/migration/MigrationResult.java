/*
 * Records the outcome of one source-to-target UUID migration as an ordered list of status/detail
 * entries, for either a preview run or an applied one. Callers append entries through add and may
 * set the backup directory, and every summary query then works by counting entries of particular
 * statuses, so no separate flags are kept. Entries are only ever appended, and getEntries returns
 * an unmodifiable copy, so callers cannot change the recorded history.
 */
package com.talvera.migration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Result model for one UUID migration, either a preview or an applied migration.
 */
public final class MigrationResult {

    public enum Status {
        WOULD_COPY,
        WOULD_MERGE,
        WOULD_OVERWRITE,
        WOULD_KEEP_TARGET,

        COPIED,
        MERGED,
        OVERWROTE,
        KEPT_TARGET,

        REMOVED_SOURCE,
        // The source file was kept in place after the target was resolved.
        MERGED_SOURCE_RETAINED,
        COPIED_SOURCE_RETAINED,
        KEPT_TARGET_SOURCE_RETAINED,
        SOURCE_RETAINED_NO_BACKUP,

        CACHE_UPDATED,
        CACHE_UPDATE_FAILED,

        SKIPPED_NO_BACKUP,
        MISSING_SOURCE,

        BLOCKED_ONLINE,
        ERROR
    }

    public static final class Entry {
        public final Status status;
        public final String detail;

        public Entry(Status status, String detail) {
            this.status = status;
            this.detail = detail;
        }
    }

    private final UUID sourceUuid;
    private final UUID targetUuid;
    private final boolean applied;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Not final, and null until setBackupDir is called, because the constructor never sets it.
     */
    private File backupDir;

    public MigrationResult(UUID sourceUuid, UUID targetUuid, boolean applied) {
        this.sourceUuid = sourceUuid;
        this.targetUuid = targetUuid;
        this.applied = applied;
    }

    public void add(Status status, String detail) {
        this.entries.add(new Entry(status, detail));
    }

    public UUID getSourceUuid() {
        return sourceUuid;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public boolean isApplied() {
        return applied;
    }

    public List<Entry> getEntries() {
        return List.copyOf(entries);
    }

    public File getBackupDir() {
        return backupDir;
    }

    public void setBackupDir(File backupDir) {
        this.backupDir = backupDir;
    }

    /**
     * Writes a header naming both UUIDs and the mode, then one indented line per entry in the
     * order the entries were added.
     */
    public void log(Logger logger, String label) {
        logger.info(label + ' ' + sourceUuid + " -> " + targetUuid + (applied ? " applied:" : " preview:"));
        for (Entry entry : entries) {
            logger.info("  " + entry.status + ": " + entry.detail);
        }
    }

    /**
     * Scans every entry, so each derived query below makes one pass for each status it checks.
     */
    public int count(Status status) {
        int n = 0;
        for (Entry e : entries) {
            if (e.status == status) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts only the four applied outcomes, so WOULD_ previews and the *_SOURCE_RETAINED
     * follow-ups never raise this total.
     */
    public int resolvedCount() {
        return count(Status.COPIED)
                + count(Status.MERGED)
                + count(Status.OVERWROTE)
                + count(Status.KEPT_TARGET);
    }

    /**
     * A preview is never a clean success because applied is false. An applied run that logged only
     * MISSING_SOURCE entries also fails, because resolvedCount is then 0.
     */
    public boolean isCleanSuccess() {
        return applied
                && resolvedCount() > 0
                && !hasErrors()
                && !hasUnbackedConflicts()
                && !isBlockedOnline();
    }

    public boolean isBlockedOnline() {
        return count(Status.BLOCKED_ONLINE) > 0;
    }

    public boolean hasUnbackedConflicts() {
        return count(Status.SKIPPED_NO_BACKUP) > 0;
    }

    public boolean hasFileErrors() {
        return count(Status.ERROR) > 0;
    }

    public boolean hasMetadataErrors() {
        return count(Status.CACHE_UPDATE_FAILED) > 0;
    }

    public boolean hasErrors() {
        return hasFileErrors() || hasMetadataErrors();
    }

    public boolean hasRetainedMergedSources() {
        return count(Status.MERGED_SOURCE_RETAINED) > 0;
    }

    public boolean hasRetainedCopySources() {
        return count(Status.COPIED_SOURCE_RETAINED) > 0;
    }

    public boolean hasRetainedKeptTargetSources() {
        return count(Status.KEPT_TARGET_SOURCE_RETAINED) > 0;
    }

    public boolean hasSourcesRetainedForNoBackup() {
        return count(Status.SOURCE_RETAINED_NO_BACKUP) > 0;
    }

    /**
     * An empty list gives 0 > 0, which is false. Two MISSING_SOURCE entries give 2 > 2, also
     * false, and adding any entry with another status makes it 3 > 2, which is true.
     */
    public boolean foundAnySource() {
        return entries.size() > count(Status.MISSING_SOURCE);
    }
}
