/*
 * Mutable record of one Bedrock player's identity, keyed by XUID. The XUID and first-seen time are
 * fixed at construction; every other field is volatile and has a setter, so a write on one thread
 * is seen by readers on others without locking. Each field is written separately, so a reader may
 * see a new linked flag alongside an old linked Java UUID.
 */
package com.talvera.bedrock;

import java.util.UUID;

/** Record for a Bedrock (Floodgate) player, identified by XUID. */
public final class BedrockIdentity {

    private final String xuid;
    private volatile UUID floodgateUuid;
    private volatile UUID linkedJavaUuid;
    private volatile String name;
    /**
     * Kept apart from linkedJavaUuid and never checked against it, so a record can be linked with
     * a null linked Java UUID.
     */
    private volatile boolean linked;
    /**
     * Final, unlike lastSeen, which setLastSeen moves forward over time.
     */
    private final long firstSeen;
    private volatile long lastSeen;

    public BedrockIdentity(String xuid, UUID floodgateUuid, UUID linkedJavaUuid, String name,
                           boolean linked, long firstSeen, long lastSeen) {
        this.xuid = xuid;
        this.floodgateUuid = floodgateUuid;
        this.linkedJavaUuid = linkedJavaUuid;
        this.name = name;
        this.linked = linked;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    public String getXuid() { return xuid; }

    public UUID getFloodgateUuid() { return floodgateUuid; }
    public void setFloodgateUuid(UUID floodgateUuid) { this.floodgateUuid = floodgateUuid; }

    public UUID getLinkedJavaUuid() { return linkedJavaUuid; }
    public void setLinkedJavaUuid(UUID linkedJavaUuid) { this.linkedJavaUuid = linkedJavaUuid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public boolean isLinked() { return linked; }
    public void setLinked(boolean linked) { this.linked = linked; }

    public long getFirstSeen() { return firstSeen; }

    public long getLastSeen() { return lastSeen; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }
}
