// Stand-in for the Paper server (the plugin host, which no registry here serves): plays the host's part for TalveRa.
package standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** What a plugin.yml declares: name, version, main class, soft dependencies, commands and permission defaults. */
final class PluginDescription implements PluginMeta {

    final String name;
    final String version;
    final String main;
    final List<String> softDepend;
    /** Command name to its aliases. */
    final Map<String, List<String>> commands = new LinkedHashMap<>();
    /** Permission to its default: true, false, op or not op. */
    final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    PluginDescription(String name, String version, String main, List<String> softDepend) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.softDepend = softDepend;
    }

    static PluginDescription read(URL pluginYml) throws IOException, InvalidConfigurationException {
        YamlConfiguration yml = new YamlConfiguration();
        yml.load(new InputStreamReader(pluginYml.openStream(), StandardCharsets.UTF_8));
        String name = yml.getString("name");
        String main = yml.getString("main");
        if (name == null || main == null) {
            throw new InvalidConfigurationException(pluginYml + " has no name or main", null);
        }
        // A missing version becomes "unknown" here, where Bukkit rejects a plugin.yml without one;
        // and only softdepend is read, so depend and loadbefore neither order the loading nor stop
        // a plugin whose dependency is absent, as Bukkit's do.
        PluginDescription d = new PluginDescription(name, yml.getString("version", "unknown"), main,
                yml.getStringList("softdepend"));
        ConfigurationSection commands = yml.getConfigurationSection("commands");
        if (commands != null) {
            for (String command : commands.getKeys(false)) {
                Object aliases = commands.get(command + ".aliases");
                d.commands.put(command, aliases instanceof List ? commands.getStringList(command + ".aliases")
                        : aliases != null ? List.of(aliases.toString()) : List.of());
            }
        }
        ConfigurationSection permissions = yml.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String permission : permissions.getKeys(false)) {
                d.permissionDefaults.put(permission,
                        permissions.getString(permission + ".default", "op").toLowerCase(Locale.ROOT));
            }
        }
        return d;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
