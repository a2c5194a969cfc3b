// Stand-in for the Floodgate API (GeyserMC; not served by any registry here): only what TalveRa reads by reflection.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.link.PlayerLink;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.floodgate.util.LinkedPlayer;

/** Floodgate's view of the connected Bedrock players; present only while the Floodgate stand-in plugin is enabled. */
public final class FloodgateApi {

    private static volatile FloodgateApi instance;

    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();
    private final PlayerLink playerLink = new PlayerLink();

    /** The running API, or null when Floodgate is not enabled. */
    public static FloodgateApi getInstance() {
        return instance;
    }

    /** Set by the Floodgate stand-in plugin on enable, cleared on disable. */
    public static void setInstance(FloodgateApi api) {
        instance = api;
    }

    /** Whether the player connected with this UUID came through Floodgate. */
    public boolean isFloodgatePlayer(UUID uuid) {
        return players.containsKey(uuid);
    }

    /** The connected Bedrock player with this UUID, or null. */
    public FloodgatePlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public PlayerLink getPlayerLink() {
        return playerLink;
    }

    /**
     * Lets a Bedrock player in as Floodgate does: unlinked, it plays under {@code new UUID(0, xuid)} and
     * the gamertag behind {@code prefix}; linked (a Java name and UUID given), under the Java account,
     * and the link is recorded.
     */
    public FloodgatePlayer connect(String gamertag, long xuid, String prefix, String javaName, UUID javaUuid) {
        LinkedPlayer link = javaUuid != null ? new LinkedPlayer(javaName, javaUuid, xuid) : null;
        FloodgatePlayer player = new FloodgatePlayer(xuid, gamertag, prefix + gamertag, link);
        if (link != null) {
            playerLink.link(player.getJavaUniqueId(), link);
        }
        players.put(link != null ? javaUuid : player.getJavaUniqueId(), player);
        return player;
    }

    /** Forgets a player who left. */
    public void disconnect(UUID uuid) {
        players.remove(uuid);
    }
}
