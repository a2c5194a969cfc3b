// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.configuration.file;

/** Options of a {@link YamlConfiguration}. */
public class YamlConfigurationOptions {

    private boolean parseComments = true;

    /** Whether comments are read on load and written on save. */
    public boolean parseComments() {
        return parseComments;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }
}
