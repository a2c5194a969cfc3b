/*
 * Checks the plugin across starts, stops and reloads. keepConfig stops TestServer from writing
 * config.yml, so a test can seed its own file or none and see how the plugin writes, upgrades,
 * backs up or sets aside that file. The reload test edits the config TestServer wrote and then
 * reads identities.yml without a stop.
 */
package com.talvera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting, stopping, upgrading config.yml and reloading, as an admin does them. */
class LifecycleJobsTest {

    /**
     * A fresh folder per test, so each starts with no plugins/TalveRa data.
     */
    @TempDir
    File dir;

    @Test
    void freshStartWritesDefaultConfigAndStopSavesIdentities() throws Exception {
        // With keepConfig and no file, the plugin must write its bundled config.yml byte for byte.
        try (TestServer server = new TestServer(dir).keepConfig().start()) {
            server.await("[TalveRa] Enabled. Server mode: ONLINE");
            assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                    Files.readString(new File(server.data, "config.yml").toPath()));
            server.run("stop");
            server.await("Disabled. Identity data saved.");
            // Stopping saves identities.yml, which carries schema version 1.
            assertEquals(1, server.identities().getInt("schema-version", 0));
        }
    }

    @Test
    void oldConfigIsBackedUpAndGainsMissingKeysWithComments() throws Exception {
        File config = new File(dir, "plugins/TalveRa/config.yml");
        config.getParentFile().mkdirs();
        // A config with no config-version, read as version 0, with a comment and a value of the
        // admin's own.
        Files.writeString(config.toPath(), "# mine\nmonitoring:\n  enabled: false\n");
        try (TestServer server = new TestServer(dir).keepConfig().start()) {
            server.await("Upgraded config.yml from version 0 to 1");
            String upgraded = Files.readString(config.toPath());
            assertTrue(upgraded.contains("# Restore a known player's online UUID when they join"), upgraded);
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(upgraded);
            // Defaulting to true makes this fail if the admin's false were dropped.
            assertFalse(yaml.getBoolean("monitoring.enabled", true));
            assertEquals(1, yaml.getInt("config-version", 0));
            // The missing interval key is filled in with 5.
            assertEquals(5, yaml.getInt("monitoring.check-interval-minutes", 0));
            String[] backups = server.data.list((d, name) -> name.startsWith("config.yml.backup-"));
            // Exactly one backup, holding the old text unchanged.
            assertEquals(1, backups.length);
            assertEquals("# mine\nmonitoring:\n  enabled: false\n",
                    Files.readString(new File(server.data, backups[0]).toPath()));
        }
    }

    @Test
    void unparsableConfigIsPreservedAndEnableFails() throws Exception {
        File config = new File(dir, "plugins/TalveRa/config.yml");
        config.getParentFile().mkdirs();
        // An unclosed flow sequence cannot be parsed as YAML.
        Files.writeString(config.toPath(), "monitoring: [unclosed\n");
        try (TestServer server = new TestServer(dir).keepConfig().start()) {
            server.await("Error occurred while enabling TalveRa");
            // The unreadable file is copied aside under a corrupt- name.
            String[] preserved = server.data.list((d, name) -> name.startsWith("config.yml.corrupt-"));
            assertEquals(1, preserved.length);
            server.run("idb status");
            // Enabling failed, so the idb command produces no status.
            assertFalse(server.output().contains("TalveRa status"));
        }
    }

    @Test
    void reloadAppliesChangedConfig() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // The third token is Alice's IP, so an IP is stored to be cleared later.
            server.run("connect Alice " + TestServer.ALICE + " 127.0.0.5");
            File config = new File(server.data, "config.yml");
            Files.writeString(config.toPath(), Files.readString(config.toPath())
                    .replace("store-player-ip: true", "store-player-ip: false"));
            // Reload writes in-memory identities first, so the file read below is current without
            // a stop.
            server.run("idb reload");
            server.await("cleared 1 stored IP address(es) from identities.yml");
            server.await("Flushed in-memory identities, then reloaded configuration and identity data.");
            assertNull(server.identities().getString("java." + TestServer.ALICE + ".ip"));
            // Clearing IPs keeps the rest of the record, here the name.
            assertEquals("Alice", server.identities().getString("java." + TestServer.ALICE + ".name"));
        }
    }
}
