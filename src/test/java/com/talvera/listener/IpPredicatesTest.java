/*
 * Tests the two static IP gates of LoginListener. ipPermitsRestore checks a KnownPlayer's recorded
 * IP, and autoMigrationIpPermits checks an OfflineIdentity's. Each case builds a PluginConfig from
 * a YamlConfiguration with one boolean set, so every other setting keeps whatever default
 * PluginConfig applies.
 */
package com.talvera.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvera.config.PluginConfig;
import com.talvera.identity.KnownPlayer;
import com.talvera.identity.OfflineIdentity;

import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** When a recorded IP lets a restore or an auto-migration through. */
class IpPredicatesTest {

    /**
     * The dotted path nests the key inside its section, where PluginConfig reads it.
     */
    private static PluginConfig config(String path, boolean value) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(path, value);
        return new PluginConfig(yaml);
    }

    /**
     * A player with a random UUID and the given recorded IP, which may be null.
     */
    private static KnownPlayer known(String ip) {
        return new KnownPlayer(UUID.randomUUID(), "Alice", ip, 0L, 0L);
    }

    @Test
    void restoreNeedsAnEqualIpAndStrictModeRefusesUnknownOnes() {
        PluginConfig lenient = config("login-continuity.require-ip-match-strict", false);
        PluginConfig strict = config("login-continuity.require-ip-match-strict", true);
        // Equal IPs pass in either mode, and different IPs fail even in lenient mode. A null IP on
        // either side passes only when require-ip-match-strict is false.
        assertTrue(LoginListener.ipPermitsRestore(known("127.0.0.5"), "127.0.0.5", strict));
        assertFalse(LoginListener.ipPermitsRestore(known("127.0.0.5"), "127.0.0.6", lenient));
        assertTrue(LoginListener.ipPermitsRestore(known(null), "127.0.0.5", lenient));
        assertTrue(LoginListener.ipPermitsRestore(known("127.0.0.5"), null, lenient));
        assertFalse(LoginListener.ipPermitsRestore(known(null), "127.0.0.5", strict));
        assertFalse(LoginListener.ipPermitsRestore(known("127.0.0.5"), null, strict));
    }

    @Test
    void autoMigrationGateNeedsBothIpsEqualOnlyWhenOn() {
        OfflineIdentity unknownIp = new OfflineIdentity(UUID.randomUUID(), "Dave", null, 0L, 0L);
        OfflineIdentity knownIp = new OfflineIdentity(UUID.randomUUID(), "Dave", "127.0.0.5", 0L, 0L);
        PluginConfig on = config("migration.auto-migrate-require-ip-match", true);
        // With the setting off, an unknown recorded IP and a null login IP still pass. With it on,
        // both IPs must be known and equal, so a null recorded IP fails even against a real login
        // IP.
        assertTrue(LoginListener.autoMigrationIpPermits(unknownIp, null, config("migration.auto-migrate-require-ip-match", false)));
        assertTrue(LoginListener.autoMigrationIpPermits(knownIp, "127.0.0.5", on));
        assertFalse(LoginListener.autoMigrationIpPermits(knownIp, "127.0.0.6", on));
        assertFalse(LoginListener.autoMigrationIpPermits(unknownIp, "127.0.0.5", on));
    }
}
