// Stand-in for the Paper API (not the real paper-api, which no registry here serves): the server's side of JavaPlugin.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

/** Creates, enables and disables {@link JavaPlugin}s for the server. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /**
     * Instantiates the main class and hands it what it needs; {@code commands} maps each declared
     * command to its aliases.
     */
    public static JavaPlugin load(Server server, PluginMeta meta, String mainClass, ClassLoader loader, URL pluginYml,
            File dataFolder, Logger logger, Map<String, List<String>> commands) throws ReflectiveOperationException {
        JavaPlugin plugin = Class.forName(mainClass, true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        commands.forEach((name, aliases) -> own.put(name, new PluginCommand(name, aliases, plugin)));
        plugin.init(server, meta, dataFolder, pluginYml, logger, own);
        return plugin;
    }

    /** Enables (calls onEnable) or disables (calls onDisable) the plugin. */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
