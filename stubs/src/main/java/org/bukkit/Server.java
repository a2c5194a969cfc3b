// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server a plugin runs in. */
public interface Server {

    /** Whether the server authenticates players with Mojang (server.properties online-mode). */
    boolean getOnlineMode();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** Loaded worlds, the primary world first. */
    List<World> getWorlds();

    /** True only on the server's main thread. */
    boolean isPrimaryThread();

    /** The online player with this UUID, or null. */
    Player getPlayer(UUID uuid);

    Collection<? extends Player> getOnlinePlayers();

    /** A profile with exactly this UUID and name. */
    PlayerProfile createProfileExact(UUID uuid, String name);
}
