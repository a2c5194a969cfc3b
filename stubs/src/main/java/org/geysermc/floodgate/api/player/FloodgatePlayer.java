// Stand-in for the Floodgate API (GeyserMC; not served by any registry here): only what TalveRa reads by reflection.
package org.geysermc.floodgate.api.player;

import java.util.UUID;

import org.geysermc.floodgate.util.LinkedPlayer;

/** A Bedrock player connected through Floodgate. */
public final class FloodgatePlayer {

    private final long xuid;
    private final String username;
    private final String javaUsername;
    private final LinkedPlayer linkedPlayer;

    public FloodgatePlayer(long xuid, String username, String javaUsername, LinkedPlayer linkedPlayer) {
        this.xuid = xuid;
        this.username = username;
        this.javaUsername = javaUsername;
        this.linkedPlayer = linkedPlayer;
    }

    public String getXuid() {
        return Long.toUnsignedString(xuid);
    }

    /** The Bedrock gamertag. */
    public String getUsername() {
        return username;
    }

    /** The Floodgate UUID, {@code new UUID(0, xuid)}. */
    public UUID getJavaUniqueId() {
        return new UUID(0L, xuid);
    }

    /** The gamertag with Floodgate's username prefix. */
    public String getJavaUsername() {
        return javaUsername;
    }

    public boolean isLinked() {
        return linkedPlayer != null;
    }

    /** The linked Java account, or null. */
    public LinkedPlayer getLinkedPlayer() {
        return linkedPlayer;
    }
}
