package com.talvera.identity;

import java.util.UUID;

/**
 * A temporary offline-mode identity that joined during an outage, tracked until
 * its data is migrated to an online-mode UUID.
 * <p>
 * Mutable on purpose: the last-seen name/IP and resolution fields are kept
 * current as the player rejoins.
 */
public final class OfflineIdentity {

    /**
     * Never reassigned after construction. The other mutable fields are each volatile, so a read
     * sees the latest write to that field, but an update spanning several fields is not atomic as
     * a group.
     */
    private final UUID offlineUuid;
    /** Volatile: the last-seen name can be updated from several event threads. */
    private volatile String name;
    /** Volatile: the last-seen IP can be updated / read from any event thread. */
    private volatile String lastIp;
    private final long firstSeen;
    private volatile long lastSeen;
    /** Online UUID resolved when the player logged in under online mode, or null. */
    private volatile UUID resolvedOnlineUuid;
    private volatile boolean migrated;

    /**
     * A new record starts with a null resolved online UUID and not migrated, and no argument is
     * null-checked.
     */
    public OfflineIdentity(UUID offlineUuid, String name, String lastIp, long firstSeen, long lastSeen) {
        this.offlineUuid = offlineUuid;
        this.name = name;
        this.lastIp = lastIp;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    public UUID getOfflineUuid() {
        return offlineUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null name yields an empty string. Locale.ROOT keeps case folding independent of the
     * server's default locale.
     */
    public String getNameLower() {
        return name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public UUID getResolvedOnlineUuid() {
        return resolvedOnlineUuid;
    }

    public void setResolvedOnlineUuid(UUID resolvedOnlineUuid) {
        this.resolvedOnlineUuid = resolvedOnlineUuid;
    }

    public boolean isMigrated() {
        return migrated;
    }

    public void setMigrated(boolean migrated) {
        this.migrated = migrated;
    }
}
