package com.talvera.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads config.yml and upgrades older files in place.
 *
 * We can't do a naive "write the bundled config.yml over the existing one" - that would wipe every admin
 * customization (endpoints, intervals, messages...). Instead we do a YAML-aware MERGE: start from the admin's
 * existing values, and fill in any key that's present in the bundled config but missing from the admin's file,
 * copying its comments along. Any key not present in the bundled config is left untouched so nothing the admin
 * set is silently deleted.
 *
 * The config-version lives in the 'config-version' key of config.yml itself. Before any rewrite, the previous
 * file is backed up, and the upgraded file is written via a temp file + move so a crash can't leave config.yml
 * half-written. If either the backup or the write fails, the file is left as-is.
 */
public final class ConfigManager {

    /** Version of the config.yml layout this build expects. */
    public static final int CURRENT_VERSION = 1;

    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ensures config.yml exists and is up to date, then returns the live {@link FileConfiguration} ready for use.
     * The first run writes the bundled template unchanged. Subsequent runs migrate only when needed:
     * missing keys are added, comments are preserved, and the previous file is backed up first.
     */
    public FileConfiguration loadAndUpgrade() {
        // Resolved against the plugin's data folder, the same file that reloadConfig() reads back
        // below.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // Fresh install - just write the bundled template. Comments are preserved because we're
            // writing the file verbatim, not round-tripping it through a YAML parser.
            plugin.saveResource("config.yml", false);
            plugin.reloadConfig();
            return plugin.getConfig();
        }

        // A file that cannot be parsed throws from here, so nothing below ever runs on a broken
        // file and no upgrade is attempted on it.
        YamlConfiguration current = loadExistingConfig(configFile);

        // A file without a config-version key reads as 0. It is therefore always treated as older
        // than CURRENT_VERSION and goes through the merge.
        int fileVersion = current.getInt("config-version", 0);
        if (fileVersion < CURRENT_VERSION) {
            upgrade(configFile, current, fileVersion);
            // Reload in every case, so the live config matches what is on disk: the merged file,
            // or the untouched original if upgrade() gave up.
            plugin.reloadConfig();
        } else if (fileVersion > CURRENT_VERSION) {
            plugin.getLogger().warning("config.yml is version " + fileVersion + ", newer than this build supports ("
                    + CURRENT_VERSION + "). It will be used as-is, but some settings may be ignored or behave "
                    + "unexpectedly - you are likely running an older plugin than the config was written for.");
            // A newer file is never rewritten, so no keys are merged and its version is not
            // lowered.
            plugin.reloadConfig();
        } else {
            plugin.reloadConfig();
        }
        return plugin.getConfig();
    }

    /**
     * The merge-and-upgrade step. Any failure here is contained: the backup-first ordering means the worst case is
     * that the plugin continues on the file's pre-upgrade contents.
     */
    private void upgrade(File configFile, YamlConfiguration current, int fromVersion) {
        // 1) Back up BEFORE touching anything - if this fails, we refuse to overwrite the file rather than
        //    risking the admin losing their only copy.
        try {
            // This is the only step before anything is written. Every later failure can fall back
            // on this copy.
            backup(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not back up config.yml before upgrade; leaving it untouched.", e);
            return;
        }

        // 2) Merge in any key present in the bundled defaults but missing locally.
        YamlConfiguration defaults = loadBundledDefaults();
        // The backup already exists by now. Returning here leaves config.yml byte-for-byte
        // unchanged.
        if (defaults == null) {
            plugin.getLogger().warning("Bundled default config.yml not found; skipping config upgrade.");
            return;
        }
        int added = mergeMissingKeys(defaults, current);
        // The version is set only in memory. If the save or move below fails, the file on disk
        // keeps its old version and the upgrade is retried on the next load.
        current.set("config-version", CURRENT_VERSION);

        // 3) Write via temp file + move, so a crash mid-write can't truncate/corrupt config.yml.
        File tmp = new File(configFile.getParentFile(), configFile.getName() + ".tmp");
        // The temp file sits in the same directory as config.yml, so the move stays on one file
        // system.
        try {
            current.save(tmp);
            try {
                Files.move(tmp.toPath(), configFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Without ATOMIC_MOVE the replace is not guaranteed to be atomic, but the backup
                // from step 1 still holds the old contents.
                Files.move(tmp.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            plugin.getLogger().info("Upgraded config.yml from version " + fromVersion + " to " + CURRENT_VERSION
                    + " (" + added + " new key(s) added; a backup was saved).");
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save upgraded config.yml.", e);
            // A failed cleanup is ignored. A leftover .tmp is simply overwritten by the next save.
            try { Files.deleteIfExists(tmp.toPath()); } catch (IOException ignored) { }
        }
    }

    /**
     * Fills {@code target} with any leaf key that's present in {@code source} (the bundled defaults) but absent
     * from {@code target} (the admin's file), copying the key's comments along too. Existing admin values are
     * NEVER overwritten, and keys the admin has but the new defaults don't are left alone. Returns how many keys
     * were added.
     */
    static int mergeMissingKeys(YamlConfiguration source, YamlConfiguration target) {
        int added = 0;
        // getKeys(true) yields every nested path, sections as well as leaves, as full dotted
        // names.
        for (String key : source.getKeys(true)) {
            if (source.isConfigurationSection(key)) {
                // Create sections the admin's file lacks, with their comments; sections are not counted as added keys.
                if (!target.isConfigurationSection(key)) {
                    // Only sections the target lacks are created, so an admin's existing section
                    // keeps its own comments.
                    target.createSection(key);
                    copyComments(source, target, key);
                }
                continue;
            }
            // Any existing value blocks the copy, whatever its type, so admin settings are never
            // replaced. The added count covers leaf keys only.
            if (!target.contains(key)) {
                target.set(key, source.get(key));
                copyComments(source, target, key);
                added++;
            }
        }
        return added;
    }

    private YamlConfiguration loadBundledDefaults() {
        // Null when the jar carries no config.yml. The caller treats that as "skip the upgrade".
        InputStream in = plugin.getResource("config.yml");
        if (in == null) {
            return null;
        }
        try {
            // UTF-8 is given explicitly, so reading the bundled file does not depend on the
            // platform's default charset.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = new YamlConfiguration();
                // Without comment parsing, getComments() would return nothing and copyComments()
                // would have nothing to carry over.
                defaults.options().parseComments(true);
                defaults.load(reader);
                return defaults;
            }
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to read bundled config.yml.", e);
            return null;
        }
    }

    private YamlConfiguration loadExistingConfig(File configFile) {
        YamlConfiguration current = new YamlConfiguration();
        // Comments are parsed here too, so the file saved after a merge keeps the admin's own
        // comments.
        current.options().parseComments(true);
        try {
            current.load(configFile);
            return current;
        } catch (IOException | InvalidConfigurationException e) {
            File preserved = null;
            try {
                // The broken file is copied aside before throwing, so a later fresh-default write
                // cannot destroy the only copy.
                preserved = preserveUnreadableConfig(plugin.getDataFolder(), configFile);
            } catch (IOException copyProblem) {
                // A copy failure is attached to the parse error, so the single SEVERE log line
                // shows both problems.
                e.addSuppressed(copyProblem);
            }

            String preservedText = preserved != null
                    ? " The broken file was preserved as " + preserved.getName() + "."
                    : " The broken file could not be copied to a safety backup.";
            String message = "config.yml could not be parsed; refusing to continue with guessed/default settings."
                    + preservedText + " Fix config.yml (or replace it with a fresh default) and reload/restart.";
            plugin.getLogger().log(Level.SEVERE, message, e);
            // Throwing, rather than returning defaults, keeps the plugin from running on settings
            // the admin never chose.
            throw new IllegalStateException(message, e);
        }
    }

    private static void copyComments(YamlConfiguration source, YamlConfiguration target, String key) {
        // This replaces whatever comments the target had for the key. It is only called for keys
        // or sections just created.
        target.setComments(key, source.getComments(key));
        target.setInlineComments(key, source.getInlineComments(key));
    }

    /** Copies the current config.yml to a uniquely-named backup (never overwriting an earlier backup). */
    private void backup(File configFile) throws IOException {
        // Second resolution: two upgrades in the same second produce the same stamp.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File backup = new File(plugin.getDataFolder(), "config.yml.backup-" + stamp);
        // Within the same second, fall back to a counter so no existing backup is ever clobbered.
        int n = 2;
        while (backup.exists()) {
            backup = new File(plugin.getDataFolder(), "config.yml.backup-" + stamp + "-" + n);
            n++;
        }
        // Files.copy without REPLACE_EXISTING throws if the target appeared after the exists()
        // check, rather than overwriting it.
        Files.copy(configFile.toPath(), backup.toPath());
        plugin.getLogger().info("Saved config backup: " + backup.getName());
    }

    /**
     * Preserve an unreadable config under the data folder using a name that will not collide with
     * the normal timestamped config backups used for upgrades.
     */
    static File preserveUnreadableConfig(File dataFolder, File configFile) throws IOException {
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // The "corrupt-" prefix keeps these files apart from the "backup-" files, so neither
        // counter loop ever sees the other's files.
        File preserved = new File(dataFolder, "config.yml.corrupt-" + stamp);
        int n = 2;
        while (preserved.exists()) {
            preserved = new File(dataFolder, "config.yml.corrupt-" + stamp + "-" + n);
            n++;
        }
        Files.copy(configFile.toPath(), preserved.toPath());
        return preserved;
    }
}
