/*
 * Reads a Bukkit FileConfiguration once, in the constructor, and copies each setting into a final
 * field. A key that is absent gets a built-in default, and some numbers are raised to a minimum.
 * Monitored endpoints come from a list whose entries may be plain maps or configuration sections.
 * Helper converters accept string forms of booleans and status codes, and malformed entries are
 * skipped. List fields are built with List.copyOf, so the lists the object exposes cannot be
 * modified.
 */
package com.talvera.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable, typed view over config.yml.
 */
public final class PluginConfig {

    // login-continuity
    public final boolean continuityEnabled;
    public final boolean blockUnknownDuringOutage;
    public final String unknownKickMessage;
    public final String ipMismatchKickMessage;
    public final boolean requireIpMatch;
    public final boolean requireIpMatchStrict;
    public final boolean proxyMode;

    // monitoring
    public final boolean monitoringEnabled;
    public final int checkIntervalMinutes;
    public final int reminderIntervalMinutes;
    public final boolean notifyAdminsOnJoin;
    public final boolean adviseOnDegraded;
    public final int requestTimeoutSeconds;
    public final List<Endpoint> endpoints;

    // migration
    public final boolean migrationBackup;
    public final boolean migrationRemoveSourceDefault;
    public final boolean migrationAutoOnRejoin;
    public final boolean migrationAutoRequireIpMatch;
    public final List<String> dataLocations;

    // identity-resolution
    public final boolean useMojangApi;
    /** Scheme and host that replace Mojang's in lookups; empty keeps Mojang's own hosts. */
    public final String apiBaseUrl;

    // startup-backfill
    public final boolean backfillEnabled;
    public final long backfillRequestDelayMillis;
    public final int backfillMaxLookupsPerRun;

    // bedrock
    public final boolean bedrockEnabled;
    public final String bedrockUsernamePrefix;
    public final boolean bedrockRecordLinkedJava;

    // privacy
    public final boolean storePlayerIp;

    // logging
    public final boolean verbose;

    /** A monitored HTTP endpoint. */
    public static final class Endpoint {
        public final String name;
        public final String url;
        /** Whether a confirmed failure is treated as an outage (true, default) or merely degraded (false). */
        public final boolean critical;
        /** Explicit healthy status codes; empty means use the default 2xx success rule. */
        public final List<Integer> healthyStatuses;

        public Endpoint(String name, String url, boolean critical, List<Integer> healthyStatuses) {
            this.name = name;
            this.url = url;
            this.critical = critical;
            // A null list becomes empty, which isHealthyStatus reads as the default 2xx rule;
            // copying means later edits to the caller's list do not reach this endpoint.
            this.healthyStatuses = healthyStatuses == null ? List.of() : List.copyOf(healthyStatuses);
        }

        /** True when the given HTTP status counts as a healthy response for this endpoint. */
        public boolean isHealthyStatus(int status) {
            if (healthyStatuses.isEmpty()) {
                // The range is 200 to 299 inclusive, so 204 is healthy and 301 is not.
                return status >= 200 && status < 300;
            }
            // Once a list is given, only its codes count: with [200, 401], a 401 is healthy but a
            // 204 is not.
            return healthyStatuses.contains(status);
        }
    }

    public PluginConfig(FileConfiguration c) {
        this.continuityEnabled = c.getBoolean("login-continuity.enabled", true);
        this.blockUnknownDuringOutage = c.getBoolean("login-continuity.block-unknown-during-outage", false);
        this.unknownKickMessage = c.getString("login-continuity.unknown-kick-message",
                "This server is temporarily in offline mode during a login service outage. "
                        + "Only previously seen players can join right now. Please try again later.");
        this.ipMismatchKickMessage = c.getString("login-continuity.ip-mismatch-kick-message",
                "This server is temporarily in offline mode during a login service outage. "
                        + "For your account's security, it can only be restored from your usual connection "
                        + "right now. Please try again later.");
        this.requireIpMatch = c.getBoolean("login-continuity.require-ip-match", false);
        this.requireIpMatchStrict = c.getBoolean("login-continuity.require-ip-match-strict", false);
        this.proxyMode = c.getBoolean("login-continuity.proxy-mode", false);

        this.monitoringEnabled = c.getBoolean("monitoring.enabled", true);
        // Values of zero or below become 1, so the interval is never shorter than one minute.
        this.checkIntervalMinutes = Math.max(1, c.getInt("monitoring.check-interval-minutes", 5));
        // Unlike the check interval, zero is kept here; only negative values are raised to 0.
        this.reminderIntervalMinutes = Math.max(0, c.getInt("monitoring.reminder-interval-minutes", 30));
        this.notifyAdminsOnJoin = c.getBoolean("monitoring.notify-admins-on-join", true);
        this.adviseOnDegraded = c.getBoolean("monitoring.advise-on-degraded", false);
        // Raised to at least one second, so a configured 0 or a negative value becomes 1.
        this.requestTimeoutSeconds = Math.max(1, c.getInt("monitoring.request-timeout-seconds", 8));
        this.endpoints = List.copyOf(readEndpoints(c));

        this.migrationBackup = c.getBoolean("migration.backup", true);
        this.migrationRemoveSourceDefault = c.getBoolean("migration.default-remove-source", false);
        this.migrationAutoOnRejoin = c.getBoolean("migration.auto-migrate-on-rejoin", true);
        this.migrationAutoRequireIpMatch = c.getBoolean("migration.auto-migrate-require-ip-match", false);
        // getStringList yields an empty list when the key is missing or is not a list.
        List<String> dataLocations = c.getStringList("migration.data-locations");
        // An explicitly empty list is treated the same as a missing key, so it is replaced by the
        // four default patterns below.
        if (dataLocations.isEmpty()) {
            dataLocations = Arrays.asList(
                    "playerdata/{uuid}.dat",
                    "playerdata/{uuid}.dat_old",
                    "stats/{uuid}.json",
                    "advancements/{uuid}.json");
        }
        this.dataLocations = List.copyOf(dataLocations);
        this.useMojangApi = c.getBoolean("identity-resolution.use-mojang-api", true);
        // Whitespace is trimmed first so that a trailing space cannot shield the slashes; the
        // regex then strips every trailing slash, so a value ending in "//" loses both.
        this.apiBaseUrl = c.getString("identity-resolution.api-base-url", "").trim().replaceAll("/+$", "");
        this.backfillEnabled = c.getBoolean("startup-backfill.enabled", true);
        // Negative delays become 0; the default is 1000 milliseconds.
        this.backfillRequestDelayMillis = Math.max(0L, c.getLong("startup-backfill.request-delay-millis", 1000L));
        // Negative values become 0, which is also the default.
        this.backfillMaxLookupsPerRun = Math.max(0, c.getInt("startup-backfill.max-lookups-per-run", 0));

        this.bedrockEnabled = c.getBoolean("bedrock.enabled", true);
        this.bedrockUsernamePrefix = c.getString("bedrock.username-prefix", ".");
        this.bedrockRecordLinkedJava = c.getBoolean("bedrock.record-linked-java-account", true);

        this.storePlayerIp = c.getBoolean("privacy.store-player-ip", true);
        this.verbose = c.getBoolean("logging.verbose", false);
    }

    /**
     * Reads the monitored endpoints defensively: an entry without a url, or of an unexpected type, is silently
     * skipped rather than failing the whole config load.
     */
    private static List<Endpoint> readEndpoints(FileConfiguration c) {
        List<Endpoint> result = new ArrayList<>();
        // getList returns null when the key is absent, and that case yields an empty endpoint
        // list.
        List<?> raw = c.getList("monitoring.endpoints");
        if (raw == null) {
            return result;
        }
        for (Object entry : raw) {
            // Two entry shapes are handled; an entry of any other type falls through both branches
            // and is dropped.
            if (entry instanceof Map<?, ?> m) {
                Object url = m.get("url");
                if (url == null) {
                    continue;
                }
                Object name = m.get("name");
                Object critical = m.get("critical");
                Object statuses = m.get("healthy-statuses");
                // The name falls back to the url text, a missing or unrecognized critical value
                // means true, and non-list statuses mean the 2xx rule.
                result.add(new Endpoint(
                        name != null ? String.valueOf(name) : String.valueOf(url),
                        String.valueOf(url),
                        toBoolean(critical, true),
                        toIntList(statuses)));
            } else if (entry instanceof ConfigurationSection s) {
                // A section entry is read through the section's own typed getters, with the same
                // url requirement and defaults as the map branch.
                String url = s.getString("url");
                if (url == null) {
                    continue;
                }
                result.add(new Endpoint(
                        s.getString("name", url),
                        url,
                        s.getBoolean("critical", true),
                        s.getIntegerList("healthy-statuses")));
            }
        }
        return result;
    }

    /** Tolerantly converts a YAML list value (expected to be numbers) to a list of ints. */
    private static List<Integer> toIntList(Object raw) {
        // A missing value, or a single number not wrapped in a list, gives an empty list and
        // therefore the 2xx rule.
        if (!(raw instanceof List<?>)) {
            return List.of();
        }
        List<Integer> out = new ArrayList<>();
        for (Object item : (List<?>) raw) {
            if (item instanceof Number n) {
                // intValue truncates, so 200.9 becomes 200.
                out.add(n.intValue());
            } else if (item != null) {
                try {
                    // Text such as " 404 " is parsed after trimming, while text such as "ok" is
                    // skipped; null items are skipped as well.
                    out.add(Integer.parseInt(item.toString().trim()));
                } catch (NumberFormatException ignored) {
                    // non-numeric value in an explicit-statuses list - skip it
                }
            }
        }
        return out;
    }

    /** Tolerantly reads a YAML value that should be a boolean, falling back to the supplied default. */
    private static boolean toBoolean(Object raw, boolean defaultIfAbsent) {
        if (raw instanceof Boolean b) {
            return b;
        }
        if (raw == null) {
            return defaultIfAbsent;
        }
        // Lowercasing with Locale.ROOT keeps "YES" or "On" matching regardless of the server's
        // default locale.
        String s = raw.toString().trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            // Any other text, such as "maybe", falls back to the supplied default rather than to
            // false.
            default -> defaultIfAbsent;
        };
    }
}
