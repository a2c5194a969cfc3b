// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

/** A connected player. */
public interface Player extends CommandSender {

    UUID getUniqueId();

    String getName();
}
