// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A section of a configuration: keys mapped to values or nested sections. Paths separate nested
 * keys with '.'.
 */
public interface ConfigurationSection {

    /** This section's keys; with {@code deep}, nested keys too, as paths, each section before its keys. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    /** Sets the value, creating sections on the way; null removes the key. */
    void set(String path, Object value);

    boolean isConfigurationSection(String path);

    /** Creates an empty section at the path, replacing any value there. */
    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    /** The list at the path, or null. */
    List<?> getList(String path);

    /** The list's values as strings; empty when there is no list. */
    List<String> getStringList(String path);

    /** The list's numeric values; empty when there is no list. */
    List<Integer> getIntegerList(String path);

    /** Comment lines above the key (without '#'); a null line is a blank line. */
    List<String> getComments(String path);

    void setComments(String path, List<String> comments);

    /** Comment on the key's own line. */
    List<String> getInlineComments(String path);

    void setInlineComments(String path, List<String> comments);
}
