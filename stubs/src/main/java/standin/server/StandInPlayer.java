// Stand-in for the Paper server (the plugin host, which no registry here serves): plays the host's part for TalveRa.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** A connected player; messages to it print on the console with its name in front. */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final PlayerProfile profile;

    StandInPlayer(StandInServer server, PlayerProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    @Override
    public UUID getUniqueId() {
        return profile.getId();
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    @Override
    public boolean hasPermission(String permission) {
        // Decided by player name here, unlike Paper's permission checks.
        return server.permits(getName(), permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(getName() + "> " + StandInServer.plain(message));
    }
}
