package com.talvera.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;

/**
 * Path ancestry checks for user-selected or derived output folders.
 *
 * <p>The comparison is lexical after canonicalization and is intentionally not
 * world-specific.
 */
public final class ServerPaths {

    private ServerPaths() {}

    /** Folder of the first loaded world, or null when no world is loaded. */
    public static File primaryWorldFolder(Server server) {
        List<World> worlds = server.getWorlds();
        // Returns the first entry of getWorlds(), or null when no world is loaded.
        return worlds.isEmpty() ? null : worlds.get(0).getWorldFolder();
    }

    /** True for filesystem descendants; {@code root} itself is deliberately false. */
    public static boolean isWithin(File root, File child) {
        if (root == null || child == null) return false;
        try {
            String basePath = root.getCanonicalPath();
            // The trailing separator stops /srv/world2 from counting as inside /srv/world.
            String base = basePath + File.separator;
            String target = child.getCanonicalPath();
            // The root itself is excluded explicitly.
            return !target.equals(basePath) && (target + File.separator).startsWith(base);
        } catch (IOException ex) {
            // If either path cannot be canonicalized, the answer is false.
            return false;
        }
    }

    /** True for descendants and for the root itself. Symlinks are resolved first. */
    public static boolean isWithinOrEqual(File root, File child) {
        if (root == null || child == null) return false;
        try {
            String base = root.getCanonicalPath();
            String target = child.getCanonicalPath();
            return target.equals(base)
                    || (target + File.separator).startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /** True when any segment delimited by '/' or '\' is exactly {@code ..}. */
    public static boolean hasParentSegment(String relativePath) {
        if (relativePath == null) return false;
        // Either slash splits, on any OS. For example, "a/../b" is true, while "..." and "..a" are
        // false.
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) return true;
        }
        return false;
    }

    /** Matches platform absolute paths plus Windows drive spellings on every OS. */
    public static boolean isAbsolutePath(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) return false;
        // This covers the platform's own rules.
        if (new File(relativePath).isAbsolute()) return true;
        char first = relativePath.charAt(0);
        if (first == '/' || first == '\\') return true;
        // "C:foo" counts as absolute even on Unix, so drive-relative spellings are rejected.
        return relativePath.length() >= 2
                && isAsciiLetter(relativePath.charAt(0))
                && relativePath.charAt(1) == ':';
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
}
