package com.talvera.listener;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.talvera.bedrock.BedrockSupport;
import com.talvera.config.PluginConfig;
import com.talvera.identity.IdentityService;
import com.talvera.identity.KnownPlayer;
import com.talvera.identity.OfflineIdentity;
import com.talvera.migration.MigrationResult;
import com.talvera.migration.PlayerDataMigrator;
import com.talvera.notify.OutageNotifier;
import com.talvera.util.Text;
import com.talvera.util.UuidUtil;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Handles player login during and outside outages.
 *
 * <p>{@link #onPreLogin} runs <em>asynchronously</em> before the server accepts the
 * connection, which is the only place the player's UUID can be replaced. It records
 * online joins, restores known online identities for offline-mode logins, and
 * records or blocks unknown players during an outage.
 *
 * <p>{@link #onJoin} runs once the player is in and is used to record Bedrock
 * identities (xuid / Floodgate UUID / linked Java UUID), to capture the online UUID
 * for pending offline data, and to show the outage advisory to admins.
 */
public final class LoginListener implements Listener {

    private final Plugin plugin;
    private final java.util.function.Supplier<PluginConfig> config;
    private final IdentityService identity;
    private final BedrockSupport bedrock;
    private final OutageNotifier notifier;
    private final PlayerDataMigrator migrator;
    /**
     * Evaluated in each handler rather than cached, so every login sees the server's current mode.
     */
    private final java.util.function.BooleanSupplier onlineMode;

    public LoginListener(Plugin plugin, java.util.function.Supplier<PluginConfig> config,
                         IdentityService identity, BedrockSupport bedrock, OutageNotifier notifier,
                         PlayerDataMigrator migrator, java.util.function.BooleanSupplier onlineMode) {
        this.plugin = plugin;
        this.config = config;
        this.identity = identity;
        this.bedrock = bedrock;
        this.notifier = notifier;
        this.migrator = migrator;
        this.onlineMode = onlineMode;
    }

    // region Pre-login: login continuity & bedrock detection

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // At HIGHEST this runs after lower-priority handlers, so denials they made are already
        // visible here and are left as they are.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return; // already denied (banned, whitelisted out, etc.)
        }

        // Config is fetched once so every decision for this login uses one snapshot, even if a
        // reload swaps it while the handler runs.
        PluginConfig cfg = config.get();
        UUID incoming = event.getUniqueId();
        String name = event.getName();
        String rawIp = event.getAddress() != null ? event.getAddress().getHostAddress() : null;
        // rawIp is always kept for the IP checks and log messages. Only ip, which is null when
        // storing is off, goes to the identity store.
        String ip = cfg.storePlayerIp ? rawIp : null;

        // ---- Bedrock / GeyserMC / Floodgate handling --------------------------
        if (cfg.bedrockEnabled) {
            // A confirmed Bedrock login is left completely untouched.
            BedrockSupport.Detection detection = bedrock.detect(incoming, name);
            if (detection == BedrockSupport.Detection.CONFIRMED) {
                if (cfg.verbose) {
                    plugin.getLogger().info("Bedrock login '" + name + "' (" + incoming + ") left untouched.");
                }
                return;
            }
            // A name-prefix match alone is not enough; fall through to the normal
            // login rules.
            if (detection == BedrockSupport.Detection.NAME_HEURISTIC && cfg.verbose) {
                plugin.getLogger().info("Login '" + name + "' (" + incoming
                    + ") matches the Bedrock username prefix but could not be confirmed as Bedrock "
                    + "(no Floodgate confirmation, non-Bedrock UUID); applying the normal login rules.");
            }
        }
        // ----------------------------------------------------------------------

        if (onlineMode.getAsBoolean()) {
            // Online-mode server: UUID is Mojang-authenticated. We only record it.
            // A non-online-style UUID (e.g. a forwarded Bedrock/Floodgate identity)
            // is not a Java identity: leave the player untouched and record nothing.
            if (!UuidUtil.isOnlineStyle(incoming)) {
                if (cfg.verbose) {
                    plugin.getLogger().info("Online-mode login '" + name + "' carries a non-online-style UUID ("
                        + incoming + "), e.g. a Bedrock/Floodgate connection while bedrock.enabled is off; "
                        + "not recording it as a known Java identity and not auto-migrating onto it.");
                }
                return;
            }
            // Nothing was recorded: skip the auto-migration as well.
            if (identity.recordOnlineJoin(incoming, name, ip) == null) {
                return;
            }
            // Merge any pending outage data for this name onto the authenticated
            // Java UUID.
            if (cfg.migrationAutoOnRejoin) {
                // This runs on the async pre-login thread, so migration file work delays only this
                // login, not the main server thread.
                autoMigrateOnRejoin(name, incoming, rawIp, cfg);
            }
            return;
        }

        // Offline-mode server: UUID was derived from the name.
        UUID expectedOffline = UuidUtil.offlineUuid(name);
        // Only a non-proxy login whose UUID is exactly the name-derived offline UUID may be
        // restored or recorded as offline. Every other offline-mode login takes the untouched path
        // below.
        if (!cfg.proxyMode && incoming.equals(expectedOffline)) {
            if (!cfg.continuityEnabled) {
                // Identity restoration is disabled; only record or block.
                this.recordOrBlockUnknown(event, incoming, name, ip, cfg);
                return;
            }
            // Genuine offline-mode join with the deterministic UUID. Check whether
            // this is a known online player we can restore.
            KnownPlayer known = identity.findKnownByName(name);
            if (known != null) {
                // Optional IP check: refuse the restore when the connection IP does
                // not match the last-known one.
                if (cfg.requireIpMatch && !ipPermitsRestore(known, rawIp, cfg)) {
                    // Kicking here means a known player whose IP fails the check never joins under
                    // the offline UUID.
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        Text.fromConfig(cfg.ipMismatchKickMessage));
                    plugin.getLogger().warning("Refused '" + name + "' during outage: connection IP "
                        + (rawIp != null ? rawIp : "<unknown>") + " could not be matched to the last-known IP "
                        + (known.getLastIp() != null ? known.getLastIp() : "<none on record>")
                        + " (require-ip-match=true" + (cfg.requireIpMatchStrict ? ", strict" : "") + ").");
                    return;
                }
                // Pre-login UUID replacement uses Paper's player profile API.
                PlayerProfile profile = plugin.getServer().createProfileExact(known.getOnlineUuid(), known.getName());
                event.setPlayerProfile(profile);
                identity.touchKnownSeen(known);
                plugin.getLogger().info("Restored online identity for '" + name + "': offline "
                    + expectedOffline + " -> online " + known.getOnlineUuid() + ".");
                return;
            }
            // Unknown username: cannot restore. Attach it to a temporary offline record
            // unless unknown players are explicitly disallowed.
            this.recordOrBlockUnknown(event, incoming, name, ip, cfg);
            return;
        }

        // Offline-mode login with proxy-mode on, or whose UUID is not the
        // deterministic offline UUID of its name (e.g. forwarded by a proxy).
        // Such a player is neither rewritten nor migrated. With proxy-mode on, an
        // online-style forwarded UUID is recorded; otherwise nothing is recorded.
        if (cfg.proxyMode) {
            // Only an online-style UUID is stored, so a forwarded Bedrock/Floodgate
            // identity is not assigned to this player's Java account.
            boolean recordedForwardedUuid = UuidUtil.isOnlineStyle(incoming);
            if (recordedForwardedUuid) {
                identity.recordOnlineJoin(incoming, name, ip);
            }
            if (cfg.verbose) {
                plugin.getLogger().info("Offline-mode login '" + name + "' left untouched because "
                    + "login-continuity.proxy-mode is on (incoming UUID " + incoming
                    + (recordedForwardedUuid ? " recorded as forwarded online UUID" : " was not online-style, so it was not recorded") + ").");
            }
        } else if (cfg.verbose) {
            plugin.getLogger().info("Offline-mode login '" + name + "' has a non-offline UUID ("
                + incoming + "); not rewriting (proxy/forwarded?) and not recording it because proxy-mode is off.");
        }
    }

    /**
     * IP-check predicate for a restorable login. An exact match with the last-known
     * IP is required when both are available; otherwise the result depends on the
     * strict setting.
     */
    static boolean ipPermitsRestore(KnownPlayer known, String rawIp, PluginConfig cfg) {
        String stored = known.getLastIp();
        if (stored != null && rawIp != null) {
            return stored.equals(rawIp);
        }
        // No IP on record to compare against, or the connection IP is unavailable.
        return !cfg.requireIpMatchStrict; // lenient: allow when unknown
    }

    /**
     * Predicate for the optional IP gate on auto-migration: when enabled, both IPs
     * must be known and equal.
     */
    static boolean autoMigrationIpPermits(OfflineIdentity pending, String rawIp, PluginConfig cfg) {
        // Unlike ipPermitsRestore there is no lenient case: with the gate on, a missing stored or
        // connection IP blocks auto-migration.
        if (!cfg.migrationAutoRequireIpMatch) return true;
        String stored = pending.getLastIp();
        return stored != null && rawIp != null && stored.equals(rawIp);
    }

    /**
     * Auto-migration on rejoin. When an online-mode join finds unambiguous pending,
     * unmigrated offline data under the same name, merge it onto the authenticated
     * Java UUID.
     *
     * <p>Skipped when the pending record is already resolved to a different online
     * UUID, or when {@code migration.auto-migrate-require-ip-match} is on and the
     * recorded IP does not match the connection IP. Existing online-account data is
     * never overwritten.
     */
    private void autoMigrateOnRejoin(String name, UUID onlineUuid, String rawIp, PluginConfig cfg) {
        OfflineIdentity pending = this.findUnambiguousPendingOffline(name, "auto-migration");
        // A null here covers both no match and several case-variant matches. A record already
        // marked migrated is never merged again.
        if (pending == null || pending.isMigrated()) return;
        UUID offlineUuid = pending.getOfflineUuid();
        if (offlineUuid.equals(onlineUuid)) return; // offline==online never migrates

        // A pending record must not be silently redirected to a different online
        // UUID; require manual confirmation when its resolved target disagrees.
        UUID resolvedOnlineUuid = pending.getResolvedOnlineUuid();
        if (resolvedOnlineUuid != null && !resolvedOnlineUuid.equals(onlineUuid)) {
            plugin.getLogger().warning("Skipped auto-migration for '" + name
                + "': its temporary offline record is already resolved to online UUID "
                + resolvedOnlineUuid + ", but the authenticated rejoin is " + onlineUuid
                + ". Resolve manually with /idb migrate " + name + " --online-uuid <uuid> after confirming the correct account.");
            return;
        }

        // Optional IP gate: a mismatch logs and skips (never blocks the join) so the
        // player can be migrated manually later.
        if (!autoMigrationIpPermits(pending, rawIp, cfg)) {
            plugin.getLogger().warning("Skipped auto-migration for '" + name
                + "': migration.auto-migrate-require-ip-match is on and the outage IP "
                + (pending.getLastIp() != null ? pending.getLastIp() : "<none on record>")
                + " did not match the authenticated rejoin IP " + (rawIp != null ? rawIp : "<unknown>")
                + ". The online UUID will be captured on join; run /idb migrate " + name + " manually after review.");
            return;
        }

        // Only removeSource and backup come from config. apply and overwrite are fixed for the
        // automatic path.
        PlayerDataMigrator.Options opts = new PlayerDataMigrator.Options();
        opts.apply = true;
        opts.overwrite = false;            // never overwrite the authenticated account's data
        opts.removeSource = cfg.migrationRemoveSourceDefault;
        opts.backup = cfg.migrationBackup;

        MigrationResult result = migrator.migrate(offlineUuid, onlineUuid, cfg.dataLocations, opts);
        if (cfg.verbose) {
            result.log(plugin.getLogger(), "Auto-migration for '" + name + "'");
        }
        // The branches are checked in order: a clean success, then an outcome with no source found
        // and no error or online block, then any of the failure flags. A result matching none of
        // them gets no warning, and only the verbose log above reports it.
        if (result.isCleanSuccess()) {
            // A successful merge can still leave source files behind; warn about
            // each such case so operators do not miss orphaned data.
            if (identity.markOfflineMigrated(offlineUuid, onlineUuid)) {
                plugin.getLogger().info("Auto-merged outage data for '" + name + "' into online UUID "
                    + onlineUuid + " (" + result.resolvedCount() + " file(s); offline " + offlineUuid + ").");
            } else {
                plugin.getLogger().warning("Auto-merged outage data for '" + name
                    + "' into online UUID " + onlineUuid + ", but could not persist the offline record as migrated. "
                    + "Check identities.yml permissions and run /idb cache list offline.");
            }
            if (result.hasRetainedMergedSources()) {
                plugin.getLogger().warning("Auto-migration for '" + name
                    + "' merged successfully, but a source file could not be deleted afterwards - check the log above "
                    + "and remove it manually (offline " + offlineUuid + ").");
            }
            if (result.hasRetainedCopySources()) {
                plugin.getLogger().warning("Auto-migration for '" + name
                    + "' copied successfully, but a redundant source file could not be deleted afterwards - check the log above "
                    + "and remove it manually, or re-run /idb migrate with --remove-source (offline " + offlineUuid + ").");
            }
            if (result.hasRetainedKeptTargetSources()) {
                plugin.getLogger().warning("Auto-migration for '" + name
                    + "' kept the target file and backed up the redundant source, but that source could not be deleted "
                    + "afterwards - check the log above and remove it manually, or re-run /idb migrate "
                    + "with --remove-source (offline " + offlineUuid + ").");
            }
            if (result.hasSourcesRetainedForNoBackup()) {
                plugin.getLogger().warning("Auto-migration for '" + name
                    + "' resolved a kept-target file, but the source could not be removed because no usable backup was "
                    + "available. Leave it in place or enable/fix migration backups and re-run /idb migrate with "
                    + "--remove-source after review (offline " + offlineUuid + ").");
            }
        } else if (!result.foundAnySource() && !result.hasErrors() && !result.isBlockedOnline()) {
            // With no source, no error and no online block there was nothing to merge. The record
            // is marked migrated to this online UUID rather than left pending.
            boolean reconciled = identity.markOfflineMigrated(offlineUuid, onlineUuid);
            if (reconciled) {
                if (cfg.verbose) {
                    plugin.getLogger().info("No outage data to migrate for '" + name
                        + "'; marked its temporary offline record reconciled (offline " + offlineUuid + ").");
                }
            } else {
                plugin.getLogger().warning("No outage data needed migration for '" + name
                    + "', but TalveRa could not persist the temporary offline record as reconciled. "
                    + "Check identities.yml permissions and run /idb cache list offline.");
            }
        } else if (result.hasUnbackedConflicts() || result.hasErrors() || result.isBlockedOnline()) {
            plugin.getLogger().warning("Auto-migration for '" + name
                + "' did not complete cleanly. Resolve manually with /idb migrate " + name
                + " (ensure migration.backup is enabled).");
        }
    }

    /**
     * Returns the single pending record matching the name, or null when there is none or more than
     * one. The ambiguous case is logged with the action name so an operator can choose a record
     * explicitly.
     */
    private OfflineIdentity findUnambiguousPendingOffline(String name, String action) {
        java.util.List<OfflineIdentity> matches = identity.findOfflineMigrationMatches(name);
        if (matches.size() > 1) {
            plugin.getLogger().warning("Skipped " + action + " for '" + name
                + "': multiple temporary offline records differ only by case ("
                + IdentityService.offlineMatchSummary(matches)
                + "). Run /idb migrate with --offline-name <exactName> or --offline-uuid <uuid>.");
            return null;
        }
        return matches.isEmpty() ? null : matches.get(0);
    }

    private void recordOrBlockUnknown(AsyncPlayerPreLoginEvent event, UUID incoming, String name,
                                      String ip, PluginConfig cfg) {
        // Known-ness is checked first so that a known player who was not restored, for example
        // with continuity disabled, is still admitted and recorded rather than blocked.
        boolean known = identity.findKnownByName(name) != null;
        if (cfg.blockUnknownDuringOutage && !known) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                Text.fromConfig(cfg.unknownKickMessage));
            plugin.getLogger().info("Blocked unknown player '" + name
                + "' during outage (block-unknown-during-outage=true).");
            return;
        }
        // Only an offline-STYLE UUID represents a temporarily assigned offline identity.
        // Do not create orphan offline records from unrelated upstream UUID schemes.
        if (!UuidUtil.isOfflineStyle(incoming)) return;
        // Blocking above applies whatever the UUID style; only recording depends on it.
        identity.recordOfflineUnknown(incoming, name, ip);
        if (known) {
            plugin.getLogger().info("Known player '" + name + "' joined under temporary offline UUID "
                + incoming + " without identity restore" + (cfg.continuityEnabled ? "" : " (login continuity is disabled)")
                + "; recorded for later migration.");
        } else {
            plugin.getLogger().info("Unknown player '" + name + "' joined with temporary offline UUID "
                + incoming + "; recorded for later migration.");
        }
    }

    // endregion

    // region Join: bedrock index + admin awareness

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // At MONITOR this runs after every other join handler. It only records and notifies and
        // never alters the join itself.
        PluginConfig cfg = config.get();
        Player player = event.getPlayer();

        if (cfg.bedrockEnabled && bedrock.isBedrock(player.getUniqueId(), player.getName())) {
            // If the lookup finds nothing, the player is still treated as Bedrock but no identity
            // is recorded.
            Optional<BedrockSupport.BedrockInfo> info = bedrock.lookup(player.getUniqueId());
            if (info.isPresent()) {
                BedrockSupport.BedrockInfo bi = info.get();
                // Falls back to the server-side name when the Bedrock info carries no username.
                String username = bi.username != null ? bi.username : player.getName();
                identity.recordBedrock(bi.xuid, bi.floodgateUuid, bi.linkedJavaUuid, username,
                    bi.linked, bi.linkStateKnown);
                // Optionally record the linked Java account as a known player; a save
                // is requested only when the backfill changed something.
                if (cfg.bedrockRecordLinkedJava && bi.linked && bi.linkedJavaUuid != null && bi.linkedJavaName != null
                        && identity.backfillKnown(bi.linkedJavaUuid, bi.linkedJavaName)) {
                    identity.requestSave();
                    if (cfg.verbose) {
                        plugin.getLogger().info("Recorded linked Java account '" + bi.linkedJavaName
                            + "' (" + bi.linkedJavaUuid + ") for Bedrock player '" + player.getName() + "'.");
                    }
                }
                if (cfg.verbose) {
                    plugin.getLogger().info("Recorded Bedrock identity for '" + player.getName()
                        + "' (xuid=" + bi.xuid + ", linked=" + bi.linked
                        + (bi.linked ? ", java=" + bi.linkedJavaName : "") + ").");
                }
            }
        }

        // If an authenticated player has pending, unmigrated offline data under the
        // same name, capture the online UUID and notify online admins. A conflicting
        // earlier capture is left unchanged and reported.
        if (onlineMode.getAsBoolean() && UuidUtil.isOnlineStyle(player.getUniqueId())) {
            OfflineIdentity pending = this.findUnambiguousPendingOffline(player.getName(), "online-UUID capture");
            if (pending != null && !pending.isMigrated()) {
                UUID currentOnlineUuid = player.getUniqueId();
                UUID capturedOnlineUuid = pending.getResolvedOnlineUuid();
                // Only the first capture is stored, and admins are told only when
                // recordOfflineResolution reports success.
                if (capturedOnlineUuid == null) {
                    if (identity.recordOfflineResolution(pending.getOfflineUuid(), currentOnlineUuid)) {
                        String hint = "Player '" + player.getName()
                            + "' has temporary offline data awaiting migration. Run: /idb migrate " + player.getName();
                        plugin.getLogger().info(hint);
                        notifyAdmins(hint);
                    }
                } else if (!capturedOnlineUuid.equals(currentOnlineUuid)) {
                    String warning = "Player '" + player.getName()
                        + "' has temporary offline data resolved to online UUID " + capturedOnlineUuid
                        + ", but this authenticated join is " + currentOnlineUuid
                        + ". TalveRa left the pending record unchanged; confirm the correct account and run /idb migrate "
                        + player.getName() + " --online-uuid <uuid>.";
                    plugin.getLogger().warning(warning);
                    notifyAdmins(warning);
                }
            }
        }

        // Admin advisory.
        OutageNotifier.Advisory advisory = notifier.getCurrentAdvisory();
        // The advisory goes only to the joining player, and only if they hold the notify
        // permission. NONE means there is nothing to show.
        if (cfg.notifyAdminsOnJoin && advisory != OutageNotifier.Advisory.NONE
                && player.hasPermission(OutageNotifier.NOTIFY_PERMISSION)) {
            player.sendMessage(Text.prefixed(NamedTextColor.YELLOW, notifier.messageFor(advisory)));
        }
    }

    /**
     * Sends to every online player holding the notify permission. It is called only from the join
     * handler, which runs on the server thread.
     */
    private void notifyAdmins(String message) {
        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (admin.hasPermission(OutageNotifier.NOTIFY_PERMISSION)) {
                admin.sendMessage(Text.prefixed(NamedTextColor.YELLOW, message));
            }
        }
    }

    // endregion
}
