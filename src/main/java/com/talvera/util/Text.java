package com.talvera.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/** Colored chat helpers. */
public final class Text {

    /**
     * Components are immutable, so this one constant is shared and append returns a new component.
     */
    public static final Component PREFIX = Component.text("[TalveRa] ", NamedTextColor.AQUA);

    /** Config text uses legacy `&` color codes, plus hex colors. */
    private static final LegacyComponentSerializer CONFIG_TEXT =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    private Text() {}

    public static void info(CommandSender to, String message) {
        prefixed(to, NamedTextColor.GRAY, message);
    }

    public static void good(CommandSender to, String message) {
        prefixed(to, NamedTextColor.GREEN, message);
    }

    public static void warn(CommandSender to, String message) {
        prefixed(to, NamedTextColor.YELLOW, message);
    }

    public static void error(CommandSender to, String message) {
        prefixed(to, NamedTextColor.RED, message);
    }

    /** Plain (unprefixed) line, for headings and bullet lists. */
    public static void plain(CommandSender to, Component message) {
        to.sendMessage(message);
    }

    public static void heading(CommandSender to, String message) {
        to.sendMessage(Component.text(message, NamedTextColor.AQUA, TextDecoration.BOLD));
    }

    /** Convert config text's legacy `&` color codes to a component; null becomes empty. */
    public static Component fromConfig(String message) {
        // Null becomes an empty component instead of failing.
        return CONFIG_TEXT.deserialize(message == null ? "" : message);
    }

    /** Plugin prefix followed by the message in the given color. */
    public static Component prefixed(NamedTextColor messageColor, String message) {
        // The color applies only to the message; the prefix stays aqua.
        return PREFIX.append(Component.text(message, messageColor));
    }

    /**
     * This overload shares its name with the public builder above and sends the built component to
     * the given sender.
     */
    private static void prefixed(CommandSender to, NamedTextColor messageColor, String message) {
        to.sendMessage(prefixed(messageColor, message));
    }
}
