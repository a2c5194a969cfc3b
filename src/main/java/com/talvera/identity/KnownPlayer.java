package com.talvera.identity;

import java.util.UUID;

/**
 * A known Java player: an authenticated (online-mode) account, keyed by its online UUID.
 * <p>
 * Mutable on purpose: the name, last IP and last-seen time are kept current as the
 * player rejoins or renames.
 */
public final class KnownPlayer {

    private final UUID onlineUuid;
    /** Volatile: the name can be updated from several event threads. */
    private volatile String name;
    /** Volatile: the last-seen IP can be updated / read from any event thread. */
    private volatile String lastIp;
    private final long firstSeen;
    private volatile long lastSeen;

    public KnownPlayer(UUID onlineUuid, String name, String lastIp, long firstSeen, long lastSeen) {
        this.onlineUuid = onlineUuid;
        this.name = name;
        this.lastIp = lastIp;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    public UUID getOnlineUuid() {
        return onlineUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
}
