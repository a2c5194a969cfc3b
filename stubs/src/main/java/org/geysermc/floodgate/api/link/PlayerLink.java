// Stand-in for the Floodgate API (GeyserMC; not served by any registry here): only what TalveRa reads by reflection.
package org.geysermc.floodgate.api.link;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.util.LinkedPlayer;

/** Floodgate's local account linking: the links of the Bedrock players seen this session. */
public final class PlayerLink {

    private final Map<UUID, LinkedPlayer> links = new ConcurrentHashMap<>();

    public boolean isEnabled() {
        return true;
    }

    /** Whether new links may be made. */
    public boolean isEnabledAndAllowed() {
        return true;
    }

    /** The Java account linked to this Floodgate UUID; the future gives null when there is none. */
    public CompletableFuture<LinkedPlayer> getLinkedPlayer(UUID bedrockId) {
        return CompletableFuture.completedFuture(links.get(bedrockId));
    }

    /** Records a link. */
    public void link(UUID bedrockId, LinkedPlayer player) {
        links.put(bedrockId, player);
    }
}
