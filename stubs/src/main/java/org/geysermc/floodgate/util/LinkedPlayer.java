// Stand-in for the Floodgate API (GeyserMC; not served by any registry here): only what TalveRa reads by reflection.
package org.geysermc.floodgate.util;

import java.util.UUID;

/** A Java account linked to a Bedrock player. */
public final class LinkedPlayer {

    private final String javaUsername;
    private final UUID javaUniqueId;
    private final long bedrockId;

    public LinkedPlayer(String javaUsername, UUID javaUniqueId, long bedrockId) {
        this.javaUsername = javaUsername;
        this.javaUniqueId = javaUniqueId;
        this.bedrockId = bedrockId;
    }

    public String getJavaUsername() {
        return javaUsername;
    }

    public UUID getJavaUniqueId() {
        return javaUniqueId;
    }

    /** The Bedrock player's XUID. */
    public long getBedrockId() {
        return bedrockId;
    }
}
