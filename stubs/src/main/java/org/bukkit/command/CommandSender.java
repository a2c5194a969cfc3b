// Stand-in for the Paper API (not the real paper-api, which no registry here serves): only what TalveRa calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Someone who runs commands: the console or a player. */
public interface CommandSender extends Audience {

    boolean hasPermission(String permission);

    @Override
    void sendMessage(Component message);
}
