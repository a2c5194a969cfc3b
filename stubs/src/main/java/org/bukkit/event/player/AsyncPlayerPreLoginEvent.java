// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/** Fired off the main thread before a connecting player is let in; the last chance to refuse or re-profile. */
public class AsyncPlayerPreLoginEvent {

    /** Whether the login may go on. */
    public enum Result { ALLOWED, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private PlayerProfile profile;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId, PlayerProfile profile) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
        this.profile = profile;
    }

    public Result getLoginResult() {
        return result;
    }

    /** The UUID the player connected with. */
    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The name the player connected with. */
    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    /** Refuses the login with this kick message. */
    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    /** The profile the player will play under. */
    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    /** Replaces the profile, and with it the UUID and name the player plays under. */
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }
}
