// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plugin. */
public interface Plugin {

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    /** The plugin's own folder, plugins/&lt;name&gt;/. */
    File getDataFolder();

    PluginMeta getPluginMeta();
}
