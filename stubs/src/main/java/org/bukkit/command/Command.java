// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.command;

import java.util.List;

/** A command with its aliases. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        // Aliases are a fixed copy here; Bukkit's setAliases can change them.
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
