// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command a plugin declares in its plugin.yml. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, Plugin owner) {
        super(name, aliases);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the command through its executor; false without one. Throws when the owner is disabled. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                    + owner.getPluginMeta().getName() + " - plugin is disabled.");
        }
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** What the tab completer offers; empty without one. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> offered = owner.isEnabled() && completer != null
                ? completer.onTabComplete(sender, this, alias, args) : null;
        return offered != null ? offered : new ArrayList<>();
    }
}
