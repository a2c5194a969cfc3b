package com.talvera;

import com.talvera.auth.AuthHealthChecker;
import com.talvera.auth.MojangApiClient;
import com.talvera.backfill.StartupBackfill;
import com.talvera.bedrock.BedrockSupport;
import com.talvera.command.TalveRaCommand;
import com.talvera.config.ConfigManager;
import com.talvera.config.PluginConfig;
import com.talvera.identity.IdentityService;
import com.talvera.listener.LoginListener;
import com.talvera.migration.PlayerDataMigrator;
import com.talvera.notify.OutageNotifier;
import com.talvera.util.ServerPaths;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point for TalveRa.
 *
 * <p>Keeps records for every player seen, keeps known returning players on their known
 * online UUID, blocks or records unknown players during an outage, and offers admin
 * commands for migrating player data.</p>
 */
public final class TalveRaPlugin extends JavaPlugin {

    private ConfigManager configManager;
    /**
     * Replaced as a whole on reload and read through getPluginConfig suppliers, so other threads
     * see either the old or the new snapshot, never a half-built one.
     */
    private volatile PluginConfig pluginConfig;
    private IdentityService identityService;
    private BedrockSupport bedrockSupport;
    private OutageNotifier notifier;
    private StartupBackfill startupBackfill;
    private AuthHealthChecker authChecker;
    private MojangApiClient mojangApiClient;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        // The file is loaded and upgraded before the snapshot is built, so PluginConfig reads the
        // upgraded keys.
        configManager.loadAndUpgrade();
        pluginConfig = new PluginConfig(getConfig());

        identityService = new IdentityService(this);
        // Identity data must be loaded before enforceIpPrivacy, which purges IPs from the loaded
        // records.
        identityService.load();
        enforceIpPrivacy();
        warnOnContradictoryConfig();

        // Created even when Bedrock is off, because reload may later initialize it or disable it
        // and updates its prefix.
        bedrockSupport = new BedrockSupport(this, pluginConfig.bedrockUsernamePrefix);
        if (pluginConfig.bedrockEnabled) {
            bedrockSupport.initialize();
        }

        authChecker = new AuthHealthChecker();
        String apiBase = pluginConfig.apiBaseUrl;
        // An empty base keeps the built-in endpoints. Otherwise all three URLs come from the base:
        // with base B, name lookups try B/minecraft/profile/lookup/name/<name> first, then
        // B/users/profiles/minecraft/<name>.
        mojangApiClient = apiBase.isEmpty() ? new MojangApiClient() : new MojangApiClient(new String[] {
                apiBase + "/minecraft/profile/lookup/name/%s", apiBase + "/users/profiles/minecraft/%s"},
                apiBase + "/session/minecraft/profile/%s");
        PlayerDataMigrator migrator = new PlayerDataMigrator(this);
        // Takes a supplier rather than the snapshot, so it sees the config that reload installs.
        notifier = new OutageNotifier(this, authChecker, this::getPluginConfig);

        // Captured once at enable; a later change of the server's online mode is not picked up.
        final boolean online = getServer().getOnlineMode();
        // The listener also reads config through a supplier, and reads online mode through the
        // value captured above.
        LoginListener loginListener = new LoginListener(this, this::getPluginConfig, identityService,
                bedrockSupport, notifier, migrator, () -> online);
        getServer().getPluginManager().registerEvents(loginListener, this);

        TalveRaCommand command = new TalveRaCommand(this, this::getPluginConfig,
                identityService, bedrockSupport, notifier, mojangApiClient, migrator, this::reload);
        PluginCommand pluginCommand = getCommand("talvera");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        } else {
            // Keep running (login handling included) without the admin commands.
            getLogger().severe("Command 'talvera' is missing from plugin.yml; admin commands are unavailable.");
        }

        // Started only after the listener and command are set up.
        notifier.start();

        // Started last, once the identity service and API client it uses exist.
        startupBackfill = new StartupBackfill(
                this, this::getPluginConfig, identityService, mojangApiClient,
                ServerPaths.primaryWorldFolder(getServer()));
        startupBackfill.start();

        getLogger().info("Enabled. Server mode: " + (online ? "ONLINE" : "OFFLINE")
                + ". Known players cached: " + identityService.knownCount() + ".");
        if (!online) {
            getLogger().warning(offlineModeWarning(pluginConfig));
        }
    }

    @Override
    public void onDisable() {
        // Any of these fields may still be null if onEnable stopped early, hence each check.
        if (startupBackfill != null) {
            startupBackfill.stop();
        }
        if (notifier != null) {
            notifier.stop();
        }
        if (authChecker != null) {
            authChecker.shutdown();
        }
        if (mojangApiClient != null) {
            mojangApiClient.shutdown();
        }
        // With no identity service there is nothing to save.
        if (identityService == null) {
            getLogger().info("Disabled.");
            return;
        }
        // Distinguish "saved" from "not saved because identities.yml never loaded": in the latter case
        // nothing was written over the broken file, so the admin needs to know to restore it rather than
        // assume the shutdown was clean. See IdentityService#hasLoadFailed.
        if (identityService.saveNow()) {
            getLogger().info("Disabled. Identity data saved.");
        } else if (identityService.hasLoadFailed()) {
            getLogger().warning("Disabled without saving: identities.yml never loaded successfully this session, "
                    + "so nothing was written over the broken file. Fix the preserved identities.yml.corrupt-* copy "
                    + "and rename it back to identities.yml before the next start.");
        } else {
            getLogger().warning("Disabled, but identities.yml could not be saved - identity changes since the "
                    + "last successful save may be lost. Check the file/folder permissions.");
        }
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    /**
     * Flag obvious contradictions in the migration/privacy settings, so an admin who enabled an
     * option that cannot do anything learns that right away. These are logged once per
     * enable/reload, not per login.
     */
    private void warnOnContradictoryConfig() {
        // One local read of the volatile field, so every check below sees the same snapshot.
        PluginConfig cfg = pluginConfig;
        if (cfg.requireIpMatch && !cfg.storePlayerIp) {
            // With strict mode also on, no recorded IP can ever match, so every known player is
            // refused during an outage. Make that explicit.
            getLogger().warning("Config: login-continuity.require-ip-match is on but privacy.store-player-ip "
                    + "is off, so no IPs are ever stored to match against. "
                    + (cfg.requireIpMatchStrict
                    ? "With require-ip-match-strict also on, every known player will be REFUSED during an outage "
                            + "(no IP can be verified). Turn on store-player-ip, or turn off require-ip-match."
                    : "require-ip-match has no effect; known players are admitted unverified. Turn on store-player-ip to actually harden logins."));
        }
        if (cfg.requireIpMatchStrict && !cfg.requireIpMatch) {
            getLogger().warning("Config: login-continuity.require-ip-match-strict is on but require-ip-match "
                    + "is off, so it has no effect. Turn on require-ip-match to use strict IP matching.");
        }
        if (cfg.migrationAutoRequireIpMatch && !cfg.migrationAutoOnRejoin) {
            getLogger().warning("Config: migration.auto-migrate-require-ip-match is on but "
                    + "auto-migrate-on-rejoin is off, so it has no effect (there is no automatic "
                    + "migration to harden). Turn on auto-migrate-on-rejoin to use it.");
        }
        if (cfg.migrationAutoOnRejoin && cfg.migrationAutoRequireIpMatch && !cfg.storePlayerIp) {
            getLogger().warning("Config: migration.auto-migrate-require-ip-match is on but "
                    + "privacy.store-player-ip is off, so temporary offline records cannot store "
                    + "the outage IP needed for automatic migration. Auto-migration will leave "
                    + "those records pending for manual /idb migrate review, or you can turn on "
                    + "store-player-ip.");
        }
        // With no endpoints the checker has no critical endpoint and always reports UNKNOWN.
        if (cfg.monitoringEnabled && cfg.endpoints.isEmpty()) {
            getLogger().warning("Config: monitoring.enabled is on but monitoring.endpoints is empty, so "
                    + "auth health cannot be probed and no outage/recovery advisory can be raised. Add "
                    + "at least one critical endpoint, or turn monitoring.enabled off if this is intentional.");
        }
    }

    /**
     * Builds the single warning line logged at enable in offline mode, worded from the continuity
     * and unknown-player settings.
     */
    private static String offlineModeWarning(PluginConfig cfg) {
        String restore = cfg.continuityEnabled
                ? "returning known players will keep their identity"
                : "login continuity is disabled, so players are not rewritten to known online UUIDs";
        String unknown = cfg.blockUnknownDuringOutage
                ? "unknown players are blocked"
                : "unknown players are recorded for later migration";
        return "Server is in OFFLINE mode: " + restore + ", and " + unknown
                + ". Switch back to online-mode once auth is healthy. "
                + "Offline mode performs NO authentication - keep it brief.";
    }

    /**
     * Runs at enable and after every reload, so turning store-player-ip off also clears IPs
     * recorded earlier. Nothing is logged when no IP was stored.
     */
    private void enforceIpPrivacy() {
        if (pluginConfig.storePlayerIp) {
            return;
        }
        IdentityService.PersistenceResult<Integer> purge = identityService.purgeStoredIps();
        int cleared = purge.value();
        if (cleared <= 0) {
            return;
        }
        // The in-memory purge happens either way; only the log level depends on whether it reached
        // disk.
        if (purge.persisted()) {
            getLogger().info("privacy.store-player-ip is off: cleared " + cleared
                    + " stored IP address(es) from identities.yml.");
        } else {
            // Only the in-memory copy was cleared; identities.yml may still contain the IPs.
            getLogger().warning("privacy.store-player-ip is off: cleared " + cleared
                    + " stored IP address(es) in memory, but identities.yml could not be saved. The on-disk "
                    + "file may still contain IPs until the next successful save; check plugins/TalveRa file permissions.");
        }
    }

    /**
     * Reload configuration and identity data without dropping players.
     *
     * <p>The current registry is saved before it is reloaded, so in-memory identity
     * changes are not lost by {@code /idb reload}. If the save fails, the reload is aborted.</p>
     */
    public void reload() {
        // Stopped before the registry is saved and reloaded. This method does not start it again.
        if (startupBackfill != null) {
            startupBackfill.stop();
        }
        // Throwing here happens before the config reload below, so the old config, Bedrock state
        // and notifier stay as they were.
        if (!identityService.saveAndReload()) {
            throw new IllegalStateException("Could not save identities.yml; identity reload aborted to avoid "
                    + "discarding in-memory identity data.");
        }
        // Config is reloaded only after the identity save succeeded.
        configManager.loadAndUpgrade();
        pluginConfig = new PluginConfig(getConfig());
        enforceIpPrivacy();
        warnOnContradictoryConfig();
        // The prefix is set before initialize, so a re-initialized Bedrock hook uses the new
        // prefix.
        bedrockSupport.setUsernamePrefix(pluginConfig.bedrockUsernamePrefix);
        if (pluginConfig.bedrockEnabled) {
            bedrockSupport.initialize();
        } else {
            bedrockSupport.disable();
        }
        notifier.start();
        getLogger().info("Configuration and identity data reloaded.");
    }
}
