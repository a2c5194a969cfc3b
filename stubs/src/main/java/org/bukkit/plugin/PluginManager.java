// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Registers listeners and finds plugins. */
public interface PluginManager {

    /** Registers every {@code @EventHandler} method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The loaded plugin with this name, or null. */
    Plugin getPlugin(String name);
}
