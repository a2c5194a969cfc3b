// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
