// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Base class of a plugin's main class. The server creates it through {@link JavaPluginLoader}, which
 * hands it its server, plugin.yml, data folder, jar resources, logger and commands.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private URL pluginYml;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private volatile boolean enabled;
    private volatile FileConfiguration config;

    final void init(Server server, PluginMeta meta, File dataFolder, URL pluginYml, Logger logger,
            Map<String, PluginCommand> commands) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.pluginYml = pluginYml;
        this.logger = logger;
        this.commands = commands;
    }

    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    /** Called when the server enables the plugin. */
    public void onEnable() {
    }

    /** Called when the server disables the plugin. */
    public void onDisable() {
    }

    /** plugins/&lt;name&gt;/config.yml, loaded on first use. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml again; an unreadable file is logged and gives an empty configuration. */
    public void reloadConfig() {
        YamlConfiguration fresh = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            try {
                fresh.load(file);
            } catch (IOException | InvalidConfigurationException ex) {
                logger.log(Level.SEVERE, "Cannot load " + file, ex);
            }
        }
        config = fresh;
    }

    /** Copies a resource of the plugin's jar into the data folder; an existing file is kept unless {@code replace}. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) {
            logger.warning("Could not save " + out.getName() + " to " + out + " because it already exists.");
            return;
        }
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, ex);
        }
    }

    /** A resource beside plugin.yml in the plugin's jar, or null. */
    public InputStream getResource(String name) {
        try {
            return new URL(pluginYml, name).openStream();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** A command this plugin declares in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }
}
