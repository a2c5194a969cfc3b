// Stand-in for the Floodgate API (GeyserMC; not served by any registry here): only what TalveRa reads by reflection.
package org.geysermc.floodgate.api.player;

import java.util.UUID;

import org.geysermc.floodgate.util.LinkedPlayer;

/** A Bedrock player connected through Floodgate. */
public final class FloodgatePlayer {

    private final long xuid;
    private final String username;
    private final UUID javaUniqueId;
    private final String javaUsername;
    private final LinkedPlayer linkedPlayer;

    public FloodgatePlayer(long xuid, String username, UUID javaUniqueId, String javaUsername, LinkedPlayer linkedPlayer) {
        this.xuid = xuid;
        this.username = username;
        this.javaUniqueId = javaUniqueId;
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

    /** The UUID the player plays under on the Java server. */
    public UUID getJavaUniqueId() {
        return javaUniqueId;
    }

    /** The name the player plays under on the Java server. */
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
