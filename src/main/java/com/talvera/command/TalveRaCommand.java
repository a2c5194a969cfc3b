/*
 * Implements the admin command for the identity plugin: onCommand checks one permission,
 * lowercases the first argument and dispatches to one handler per subcommand, while onTabComplete
 * suggests words from fixed lists and from the identity caches. Handlers read a fresh PluginConfig
 * snapshot from the supplier and query IdentityService, BedrockSupport, OutageNotifier,
 * MojangApiClient and PlayerDataMigrator. Auth probes, Mojang and Floodgate lookups and data
 * migrations run inside runAsync tasks, and the replies that follow them are posted back through
 * sync onto the main scheduler thread; both helpers do nothing once the plugin is disabled.
 * Migration flags are parsed by the nested Flags class, and each MigrationResult is rendered as
 * per-file lines followed by warnings and a footer.
 */
package com.talvera.command;

import com.talvera.auth.AuthReport;
import com.talvera.auth.AuthReport.Verdict;
import com.talvera.auth.EndpointResult;
import com.talvera.auth.MojangApiClient;
import com.talvera.auth.MojangApiClient.Profile;
import com.talvera.auth.MojangApiClient.ProfileLookup;
import com.talvera.bedrock.BedrockIdentity;
import com.talvera.bedrock.BedrockSupport;
import com.talvera.bedrock.BedrockSupport.LinkedAccount;
import com.talvera.config.PluginConfig;
import com.talvera.identity.IdentityService;
import com.talvera.identity.IdentityService.PersistenceResult;
import com.talvera.identity.KnownPlayer;
import com.talvera.identity.OfflineIdentity;
import com.talvera.migration.MigrationResult;
import com.talvera.migration.MigrationResult.Entry;
import com.talvera.migration.MigrationResult.Status;
import com.talvera.migration.PlayerDataMigrator;
import com.talvera.notify.OutageNotifier;
import com.talvera.notify.OutageNotifier.Advisory;
import com.talvera.notify.OutageNotifier.CheckOutcome;
import com.talvera.util.MinecraftNames;
import com.talvera.util.Text;
import com.talvera.util.UuidUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;

/**
 * Handles {@code /talvera} (alias {@code /idb}) subcommands: status,
 * check, lookup, cache, migrate, migrate-uuid, reload, and help. All replies
 * are Adventure components.
 */
public final class TalveRaCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked by both onCommand and onTabComplete: a sender without it gets an error reply from
     * the command and an empty suggestion list from completion.
     */
    private static final String PERMISSION = "talvera.admin";

    private final Plugin plugin;
    /**
     * A supplier instead of a fixed config, so every handler sees the settings current at the
     * moment it runs; handlers call get() once and capture that snapshot for any async work they
     * schedule.
     */
    private final Supplier<PluginConfig> config;
    private final IdentityService identity;
    private final BedrockSupport bedrock;
    private final OutageNotifier notifier;
    private final MojangApiClient mojang;
    private final PlayerDataMigrator migrator;
    /**
     * Invoked by doReload on the thread that ran the command; any exception it throws is caught
     * there, shown to the sender and logged.
     */
    private final Runnable reloadCallback;

    /**
     * Only stores the collaborators; nothing is read, scheduled or registered until a command or
     * completion request arrives.
     */
    public TalveRaCommand(Plugin plugin, Supplier<PluginConfig> config, IdentityService identity,
            BedrockSupport bedrock, OutageNotifier notifier, MojangApiClient mojang, PlayerDataMigrator migrator,
            Runnable reloadCallback) {
        this.plugin = plugin;
        this.config = config;
        this.identity = identity;
        this.bedrock = bedrock;
        this.notifier = notifier;
        this.mojang = mojang;
        this.migrator = migrator;
        this.reloadCallback = reloadCallback;
    }

    /**
     * Always returns true, so the server never prints the registered usage text; every bad input
     * is answered through Text.error instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before everything else, including the bare-command help, so
        // unauthorised senders learn nothing about the subcommands.
        if (!sender.hasPermission(PERMISSION)) {
            Text.error(sender, "You do not have permission to use TalveRa.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Locale.ROOT keeps the dispatch independent of the server's default locale, so "STATUS"
        // or "Migrate-UUID" still reach the right handler.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> sendHelp(sender, label);
            case "status" -> doStatus(sender);
            case "check" -> doCheck(sender);
            case "lookup" -> doLookup(sender, args);
            case "cache" -> doCache(sender, args);
            case "migrate" -> doMigrateByName(sender, args);
            case "migrate-uuid" -> doMigrateByUuid(sender, args);
            case "reload" -> doReload(sender);
            // The echoed word is the lowercased form, and the hint uses the label actually typed,
            // so it works for either alias.
            default -> Text.error(sender, "Unknown subcommand '" + sub + "'. Try /" + label + " help");
        }
        return true;
    }

    // ---- help -------------------------------------------------------------

    private void sendHelp(CommandSender sender, String label) {
        // Prints a heading, one row per usage form and a closing info line describing the
        // migration flags; the label is echoed so the rows match the alias the sender used.
        Text.heading(sender, "TalveRa commands");
        help(sender, label, "status", "Plugin status, server mode, cache counts, advisory.");
        help(sender, label, "check", "Probe Mojang/auth services and show per-endpoint detail.");
        help(sender, label, "lookup <name|uuid|xuid>", "Show all identities we know for a name, UUID, or XUID.");
        help(sender, label, "cache list [all|java|offline|bedrock] [page]",
                "List cached identities (all, or one type).");
        help(sender, label, "cache add java <name> [onlineUuid] [--force]",
                "Manually remember a Java player (name must be a valid Java username). --force is required to store a non-v4 UUID or a Mojang-verified name/UUID mismatch.");
        help(sender, label, "cache remove <java|offline|bedrock> <id>", "Forget one cached identity.");
        help(sender, label, "migrate <name> [flags]", "Migrate a Java username's offline data to the real online UUID.");
        help(sender, label, "migrate-uuid <src> <dst> [flags]", "Migrate data between two explicit UUIDs.");
        help(sender, label, "reload", "Flush in-memory identities, then reload config and identity data.");
        Text.info(sender, "Migration flags: --apply (do it), --overwrite (force the source file to win a .dat conflict instead of using play time),"
                + " --remove-source, --online-uuid <u>, --offline-uuid <u>, --offline-name <n> (Java username). --online-uuid must be a Java v4 UUID for /idb migrate; use migrate-uuid for arbitrary targets."
                + " Without --apply it is a dry run.");
    }

    /**
     * One help row: the usage in aqua, a dark-gray separator, then the description in gray, sent
     * as a single component.
     */
    private void help(CommandSender sender, String label, String usage, String desc) {
        sender.sendMessage(join(aqua("/" + label + " " + usage), darkGray(" - "), gray(desc)));
    }

    // ---- status -----------------------------------------------------------

    private void doStatus(CommandSender sender) {
        // Gathers the config snapshot, the server's online mode, the notifier's last report and
        // its current advisory up front, then prints one line per topic without scheduling any
        // async work.
        PluginConfig cfg = config.get();
        boolean online = plugin.getServer().getOnlineMode();
        AuthReport report = notifier.getLastReport();
        Advisory advisory = notifier.getCurrentAdvisory();

        Text.heading(sender, "TalveRa status");
        Text.plain(sender, join(gray("Version: "), white(plugin.getPluginMeta().getVersion())));
        Text.plain(sender, join(gray("Server mode: "), online
                ? green("ONLINE") : gold("OFFLINE")));
        Text.plain(sender, join(gray("Login continuity: "), onOff(cfg.continuityEnabled),
                gray("   Block unknown during outage: "), onOff(cfg.blockUnknownDuringOutage)));
        Component monitoring = join(gray("Auth monitoring: "), onOff(cfg.monitoringEnabled));
        // The endpoint count is appended only while monitoring is enabled; with monitoring off the
        // line ends after "off".
        if (cfg.monitoringEnabled) {
            monitoring = monitoring.append(gray("   Endpoints: ")).append(white(String.valueOf(cfg.endpoints.size())));
        }
        Text.plain(sender, monitoring);

        // Three states are distinguished: bedrock disabled in config wins over Floodgate
        // detection; otherwise detection chooses between "detected" with the linking description
        // and "not present".
        Component floodgate;
        if (!cfg.bedrockEnabled) {
            floodgate = gray("disabled (bedrock.enabled: false)");
        } else if (bedrock.isFloodgateAvailable()) {
            floodgate = join(green("detected"), gray(" (account linking: "),
                    white(bedrock.linkingDescription()), gray(")"));
        } else {
            floodgate = gray("not present");
        }
        Text.plain(sender, join(gray("Floodgate/Bedrock: "), floodgate));
        Component cacheLine = join(gray("Cache: "),
                white(identity.knownCount() + " known"), gray(", "),
                white(identity.offlineCount() + " temp-offline"), gray(", "),
                white(identity.bedrockCount() + " bedrock"));
        // The ignored count is appended only when it is above zero, so the usual line shows just
        // the three cache counts.
        if (identity.ignoredCount() > 0) {
            cacheLine = cacheLine.append(gray(", "))
                    .append(white(identity.ignoredCount() + " ignored (no Java profile)"));
        }
        Text.plain(sender, cacheLine);

        // hasRun separates "no check yet" from a real verdict; the timestamp goes through
        // relativeTime, so a check 125 seconds ago prints "(2m ago)".
        if (report.hasRun()) {
            Text.plain(sender, join(gray("Last auth check: "),
                    verdictColor(report.getVerdict()),
                    gray(" (" + relativeTime(report.getCheckedAt()) + ")")));
        } else {
            Text.plain(sender, join(gray("Last auth check: "), white("not yet run (use /idb check)")));
        }

        // The status line already states the mode; only restate a *specific* blocking hazard.
        if (advisory != Advisory.NONE) {
            // Any advisory other than NONE prints its notifier text under a bold yellow label;
            // NONE prints the green all-clear line instead.
            sender.sendMessage(join(
                    Component.text("Advisory: ", NamedTextColor.YELLOW, TextDecoration.BOLD),
                    yellow(notifier.messageFor(advisory))));
        } else {
            Text.good(sender, "No action needed right now.");
        }
    }

    // ---- check ------------------------------------------------------------

    private void doCheck(CommandSender sender) {
        // The acknowledgement goes out immediately; the probe runs on an async task and the whole
        // report is sent later from a sync task on the main thread.
        Text.info(sender, "Checking Mojang/auth services...");
        runAsync(() -> {
            // Report and advisory come from the same CheckOutcome, so the endpoint lines and the
            // closing advisory describe one probe run.
            CheckOutcome outcome = notifier.runCheckNow(false);
            AuthReport report = outcome.report;
            sync(() -> {
                Text.heading(sender, "Auth/service check");
                // An empty result list only triggers a warning; the loop then prints nothing and
                // the overall verdict line still follows.
                if (report.getResults().isEmpty()) {
                    Text.warn(sender, "No endpoints are configured (monitoring.endpoints is empty), so nothing was probed."
                            + " Add at least one endpoint to config.yml for this check to be meaningful.");
                }
                for (EndpointResult r : report.getResults()) {
                    // Green when the endpoint is ok, gold when it was reachable but not ok, red
                    // when unreachable; only failing endpoints add their URL on an indented second
                    // line.
                    NamedTextColor color = r.isOk() ? NamedTextColor.GREEN
                            : (r.reachable ? NamedTextColor.GOLD : NamedTextColor.RED);
                    sender.sendMessage(join(colored("* ", color), white(r.name), gray(": "),
                            colored(r.describe(), color),
                            r.critical ? Component.empty() : darkGray(" (non-critical)")));
                    if (!r.isOk()) {
                        sender.sendMessage(darkGray("    " + r.url));
                    }
                }
                sender.sendMessage(join(gray("Overall: "), verdictColor(report.getVerdict())));
                if (outcome.advisory != Advisory.NONE) {
                    sender.sendMessage(yellow(notifier.messageFor(outcome.advisory)));
                }
            });
        });
    }

    // ---- lookup -----------------------------------------------------------

    private void doLookup(CommandSender sender, String[] args) {
        // The query is the single word after "lookup"; any further words are ignored.
        if (args.length < 2) {
            Text.error(sender, "Usage: /idb lookup <name|uuid|xuid>");
            return;
        }
        String query = args[1];
        // A query that parses as a UUID takes the UUID branch and returns early; anything else,
        // XUIDs included, goes through the name branch, where getBedrock receives it unchanged.
        Optional<UUID> asUuid = UuidUtil.parse(query);

        Text.heading(sender, "Lookup: " + query);

        if (asUuid.isPresent()) {
            UUID uuid = asUuid.get();
            // The type label comes from uuidType, which tests online, offline and bedrock styles
            // in that order.
            sender.sendMessage(join(gray("UUID type: "), white(uuidType(uuid))));

            // The known, offline and bedrock caches are checked independently, so one UUID can
            // print up to three record lines.
            KnownPlayer kp = identity.getKnown(uuid);
            if (kp != null) {
                sender.sendMessage(join(green("Known player: "), white(kp.getName()),
                        gray(" (online uuid)"), seenNote(kp.getFirstSeen(), kp.getLastSeen()), ipNote(kp.getLastIp())));
            }
            OfflineIdentity oi = identity.getOffline(uuid);
            if (oi != null) {
                sender.sendMessage(join(gold("Temporary offline record: "), white(oi.getName()),
                        gray(oi.isMigrated() ? " (migrated)" : " (awaiting migration)"),
                        seenNote(oi.getFirstSeen(), oi.getLastSeen()), ipNote(oi.getLastIp())));
            }
            BedrockIdentity bi = identity.findBedrockByUuid(uuid);
            if (bi != null) {
                showBedrock(sender, bi);
            }
            // The "nothing stored" line appears only when all three cache lookups returned null.
            if (kp == null && oi == null && bi == null) {
                Text.info(sender, "No cached identity stored under this UUID.");
            }

            // Reverse: this UUID -> what Mojang says the Java name currently is.
            PluginConfig cfg = config.get();
            // The reverse Mojang lookup runs only for online-style UUIDs while the API is enabled;
            // its reply is posted later from a sync task, so it can arrive after the Floodgate
            // link reply, which is scheduled separately.
            if (cfg.useMojangApi && UuidUtil.isOnlineStyle(uuid)) {
                Text.info(sender, "Querying Mojang for this UUID's current name...");
                runAsync(() -> {
                    // Uses the timeout from the snapshot taken when the command ran, not one read
                    // later on the async thread.
                    ProfileLookup lookup = mojang.lookupProfileByUuid(uuid, cfg.requestTimeoutSeconds);
                    sync(() -> showUuidProfileLookup(sender, lookup));
                });
            }

            // resolveAndShowLink returns at once for a null record, so a UUID with no bedrock
            // entry ends the lookup here.
            resolveAndShowLink(sender, bi);
            return;
        }

        // Name lookup — show *all* cached interpretations, not just migrated state.
        String name = query;
        // A hit prints the name with its online UUID, seen window and last IP; a miss prints a
        // single info line and the remaining checks still run.
        KnownPlayer kp = identity.findKnownByName(name);
        if (kp != null) {
            sender.sendMessage(join(green("Known online identity: "), white(kp.getName()),
                    gray(" -> "), white(kp.getOnlineUuid().toString()),
                    seenNote(kp.getFirstSeen(), kp.getLastSeen()), ipNote(kp.getLastIp())));
            // Reverse confirmation: if a linked Bedrock record points at this Java UUID,
            // showing it here tells a Bedrock→Java admin who the Java account belongs to.
            BedrockIdentity linkedFrom = identity.findBedrockByUuid(kp.getOnlineUuid());
            // Only a bedrock record keyed by this Java UUID is shown; this lookup goes through
            // findBedrockByUuid with the known player's online UUID.
            if (linkedFrom != null) {
                sender.sendMessage(join(gray("  this Java account is linked from Bedrock "), white(String.valueOf(linkedFrom.getName())),
                        gray(" (xuid=" + linkedFrom.getXuid() + ").")));
            }
        } else {
            Text.info(sender, "Not in the known-players cache.");
        }
        // The offline UUID is computed from the query exactly as typed and is printed whether or
        // not any record exists under it.
        UUID computedOffline = UuidUtil.offlineUuid(name);
        sender.sendMessage(join(gray("Offline UUID for this exact spelling: "), white(computedOffline.toString())));
        List<OfflineIdentity> offlineMatches = identity.findOfflineMigrationMatches(name);
        // Several offline matches are collapsed into one summary line without picking any; a
        // single match gets the full detail line with migration state.
        if (offlineMatches.size() > 1) {
            sender.sendMessage(join(gold("Temporary offline records: "),
                    white(IdentityService.offlineMatchSummary(offlineMatches))));
        } else if (!offlineMatches.isEmpty()) {
            OfflineIdentity oi = offlineMatches.get(0);
            sender.sendMessage(join(gold("Temporary offline record: "), white(oi.getOfflineUuid().toString()),
                    gray(oi.isMigrated() ? " (migrated)" : " (awaiting migration)"),
                    seenNote(oi.getFirstSeen(), oi.getLastSeen()), ipNote(oi.getLastIp())));
        }
        // An exact getBedrock hit is used first; only on a miss does the name-match search run,
        // and more than one match is summarised while bi stays null, so no Floodgate link is
        // resolved.
        BedrockIdentity bi = identity.getBedrock(name);
        if (bi == null) {
            List<BedrockIdentity> bedrockMatches = identity.findBedrockByNameMatches(name);
            if (bedrockMatches.size() > 1) {
                sender.sendMessage(join(gold("Bedrock records: "), white(bedrockMatchSummary(bedrockMatches)),
                        gray(" (remove or inspect by XUID)")));
            } else if (!bedrockMatches.isEmpty()) {
                bi = bedrockMatches.get(0);
            }
        }
        if (bi != null) {
            showBedrock(sender, bi);
        }

        PluginConfig cfg = config.get();
        // Mojang is queried only when shouldQueryMojangForNameLookup accepts the query, so a query
        // that isJavaUsername rejects triggers no network call.
        if (cfg.useMojangApi && shouldQueryMojangForNameLookup(name)) {
            Text.info(sender, "Querying Mojang for the real online UUID...");
            runAsync(() -> {
                // An empty Optional covers every failure mode, which is why the warning lists
                // several possible causes rather than one.
                Optional<Profile> profile = mojang.resolveName(name, cfg.requestTimeoutSeconds);
                sync(() -> {
                    if (profile.isPresent()) {
                        Profile p = profile.get();
                        sender.sendMessage(join(green("Mojang: "), white(p.name), gray(" -> "), white(p.uuid.toString())));
                    } else {
                        Text.warn(sender, "Mojang did not return a profile (no such account, offline, or rate-limited).");
                    }
                });
            });
        }
        // Called last so the Floodgate reply, if any, follows the synchronous lines already sent.
        resolveAndShowLink(sender, bi);
    }

    /** Reports Mojang's current name for a UUID, distinguishing authoritative from transient results. */
    private void showUuidProfileLookup(CommandSender sender, ProfileLookup lookup) {
        // RESOLVED and NOT_FOUND are definite answers, RATE_LIMITED asks for a retry, and every
        // other outcome falls to the generic failure warning.
        switch (lookup.outcome) {
            case RESOLVED -> sender.sendMessage(join(
                    green("Mojang: "), white(lookup.profile.name), gray(" (current name for this UUID)")));
            case NOT_FOUND -> Text.info(sender, "Mojang has no Java profile for this UUID.");
            case RATE_LIMITED -> Text.warn(sender, "Mojang rate-limited the lookup; try again shortly.");
            default -> Text.warn(sender, "Mojang lookup failed (service unreachable or a temporary error).");
        }
    }

    /** Async Floodgate resolve to tie a Bedrock record to its Java account (back on main thread to print). */
    private void resolveAndShowLink(CommandSender sender, BedrockIdentity bi) {
        // Nothing is printed when there is no record, no Floodgate, or linking is disabled; the
        // lookup output simply ends without a link line.
        if (bi == null || !bedrock.isFloodgateAvailable() || !bedrock.isLinkingEnabled()) {
            return;
        }
        // The stored Floodgate UUID is preferred; one is derived from the XUID only when none is
        // stored, and if neither is available the link query is skipped silently.
        UUID floodgateUuid = bi.getFloodgateUuid() != null
                ? bi.getFloodgateUuid()
                : BedrockSupport.floodgateUuidForXuid(bi.getXuid()).orElse(null);
        if (floodgateUuid == null) {
            return;
        }
        PluginConfig cfg = config.get();
        runAsync(() -> {
            // The link query runs off the main thread with the configured request timeout; the
            // result is printed from the sync task.
            Optional<LinkedAccount> link = bedrock.resolveLink(floodgateUuid, cfg.requestTimeoutSeconds);
            sync(() -> {
                // A link that carries no Java UUID is reported the same way as no link at all.
                if (link.isPresent() && link.get().javaUuid != null) {
                    LinkedAccount la = link.get();
                    sender.sendMessage(join(aqua("Floodgate link (" + bedrock.linkingDescription() + "): "),
                            white(String.valueOf(la.javaName)), gray(" -> "), white(la.javaUuid.toString())));
                } else {
                    Text.info(sender, "Floodgate reports no Java account linked to this Bedrock player.");
                }
            });
        });
    }

    private void showBedrock(CommandSender sender, BedrockIdentity bi) {
        // String.valueOf renders a null bedrock name as "null" instead of throwing, so records
        // with no name still print their XUID.
        Component line = join(aqua("Bedrock record: "), white(String.valueOf(bi.getName())),
                gray("  xuid="), white(bi.getXuid()));
        if (bi.getFloodgateUuid() != null) {
            line = line.append(gray("  floodgate=")).append(white(bi.getFloodgateUuid().toString()));
        }
        sender.sendMessage(line.append(seenNote(bi.getFirstSeen(), bi.getLastSeen())));
        // Three cases: linked with a resolved Java UUID (tagged with the known player's name when
        // that UUID is cached), linked but unresolved, or not linked.
        if (bi.isLinked() && bi.getLinkedJavaUuid() != null) {
            KnownPlayer linkedKnown = identity.getKnown(bi.getLinkedJavaUuid());
            String knownTag = linkedKnown != null
                    ? " (known Java player '" + linkedKnown.getName() + "')" : "";
            sender.sendMessage(join(aqua("  linked to Java UUID "),
                    white(bi.getLinkedJavaUuid().toString()), gray(knownTag)));
        } else if (bi.isLinked()) {
            sender.sendMessage(gray("  linked to a Java account, but the linked Java UUID has not been resolved yet"
                    + " (it is re-read on the player's next join)."));
        } else {
            sender.sendMessage(gray("  not linked to a Java account."));
        }
    }

    // ---- cache (list/add/remove) ------------------------------------------

    /** The caches exposed by {@code /idb cache}. */
    private enum CacheType {
        /**
         * Declaration order JAVA, OFFLINE, BEDROCK is also the order cacheOverview prints the
         * caches in.
         */
        JAVA("java"), OFFLINE("offline"), BEDROCK("bedrock");

        /**
         * The lowercase word accepted on the command line and shown in list headings and hints.
         */
        final String id;

        CacheType(String id) {
            this.id = id;
        }

        /**
         * Case-insensitive match on id; any other word, "all" included, returns null, which
         * callers turn into a usage error or the overview.
         */
        static CacheType from(String s) {
            for (CacheType t : values()) {
                if (t.id.equalsIgnoreCase(s)) return t;
            }
            return null;
        }
    }

    private void doCache(CommandSender sender, String[] args) {
        // With no action word the action defaults to "list", so a bare "/idb cache" ends up in the
        // overview.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "list";
        switch (action) {
            case "list" -> doCacheList(sender, args);
            case "add" -> doCacheAdd(sender, args);
            case "remove" -> doCacheRemove(sender, args);
            default -> Text.error(sender, "Unknown action '" + action + "'. Usage: /idb cache <list|add|remove> ...");
        }
    }

    /** Dispatches {@code list}: a type as the third word lists that type; otherwise the overview is shown. */
    private void doCacheList(CommandSender sender, String[] args) {
        // "all" or a missing type word falls through to the overview; a recognised type lists that
        // cache by page, and an unknown type is rejected.
        if (args.length >= 3 && !args[2].equalsIgnoreCase("all")) {
            CacheType type = CacheType.from(args[2]);
            if (type == null) {
                Text.error(sender, "Usage: /idb cache list <all|java|offline|bedrock> [page]");
                return;
            }
            // A bad page number is an error; silently resetting to page 1 would hide a typo.
            Integer page = args.length >= 4 ? tryParseInt(args[3]) : Integer.valueOf(1);
            if (page == null) {
                Text.error(sender, "'" + args[3] + "' is not a page number. Usage: /idb cache list " + type.id + " [page]");
                return;
            }
            cacheList(sender, type, page);
            return;
        }
        cacheOverview(sender);
    }

    /** Dispatches {@code add}: only java identities can be added by hand - the rest is learned. */
    private void doCacheAdd(CommandSender sender, String[] args) {
        // Needs at least "cache add <type>"; the detailed shape check for the remaining words
        // happens in cacheJavaAdd.
        if (args.length < 3) {
            Text.error(sender, "Usage: /idb cache add java <name> [onlineUuid] [--force]");
            return;
        }
        // An unknown word makes from return null, which also fails this comparison, so "add foo"
        // gets the same reply as "add offline".
        if (CacheType.from(args[2]) != CacheType.JAVA) {
            Text.error(sender, "'add' only applies to java identities; offline and bedrock records are created automatically at login.");
            return;
        }
        cacheJavaAdd(sender, args);
    }

    /** Dispatches {@code remove}. */
    private void doCacheRemove(CommandSender sender, String[] args) {
        // A missing type word and an unknown one both leave type null and share the usage reply.
        CacheType type = args.length >= 3 ? CacheType.from(args[2]) : null;
        if (type == null) {
            Text.error(sender, "Usage: /idb cache remove <java|offline|bedrock> <id>");
            return;
        }
        cacheRemove(sender, type, args);
    }

    /**
     * The default branch stands for BEDROCK, matching the default branch in cacheLines, so size
     * and listing always refer to the same cache.
     */
    private int cacheSize(CacheType type) {
        return switch (type) {
            case JAVA -> identity.knownCount();
            case OFFLINE -> identity.offlineCount();
            default -> identity.bedrockCount();
        };
    }

    /** One rendered line per entry in {@code [from, from+limit)}; only the requested window is rendered. */
    private List<Component> cacheLines(CacheType type, int from, int limit) {
        // Each branch copies the cache into a new list and sorts the copy, leaving the service's
        // collections untouched; the full sort runs on every call, and only the requested window
        // is turned into components.
        switch (type) {
            case JAVA:
                List<KnownPlayer> sorted = new ArrayList<>(identity.allKnown());
                // Most recently seen first, then name case-insensitively with null names last,
                // then the UUID string, so entries seen at the same time still have a fixed order
                // across pages.
                sorted.sort(Comparator.comparingLong(KnownPlayer::getLastSeen).reversed()
                        .thenComparing(KnownPlayer::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                        .thenComparing(kp -> kp.getOnlineUuid().toString()));
                return renderWindow(sorted, from, limit, kp -> join(
                        green(kp.getName()), gray("  " + kp.getOnlineUuid()),
                        darkGray("  seen " + relativeTime(kp.getLastSeen()))));
            case OFFLINE:
                List<OfflineIdentity> offline = new ArrayList<>(identity.allOffline());
                offline.sort(Comparator.comparingLong(OfflineIdentity::getLastSeen).reversed()
                        .thenComparing(OfflineIdentity::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
                        .thenComparing(oi -> oi.getOfflineUuid().toString()));
                // Migrated offline records are dimmed to dark gray and pending ones are gold, with
                // the state repeated as text.
                return renderWindow(offline, from, limit, oi -> join(
                        colored(oi.getName(), oi.isMigrated() ? NamedTextColor.DARK_GRAY : NamedTextColor.GOLD),
                        gray("  " + oi.getOfflineUuid()),
                        darkGray(oi.isMigrated() ? "  (migrated)" : "  awaiting migration")));
            default:
                List<BedrockIdentity> bedrock = new ArrayList<>(identity.allBedrock());
                // Bedrock entries have no time ordering: name case-insensitively, with null names
                // compared as the text "null", then XUID.
                bedrock.sort(Comparator.comparing((BedrockIdentity bi) -> String.valueOf(bi.getName()), String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(BedrockIdentity::getXuid));
                return renderWindow(bedrock, from, limit, bi -> join(
                        aqua(String.valueOf(bi.getName())), gray("  xuid=" + bi.getXuid()),
                        darkGray("  linked=" + bi.isLinked())));
        }
    }

    /**
     * Renders rows of a pre-sorted copy, clamping an out-of-range window instead of throwing.
     *
     * @param <T> entry type
     */
    private static <T> List<Component> renderWindow(List<T> sorted, int from, int limit, Function<T, Component> render) {
        // With 23 entries, from=20 and limit=10 give start 20 and end 23, three lines; from=40
        // clamps start to 23 and yields an empty list; a negative from clamps to 0.
        int start = Math.max(0, Math.min(from, sorted.size()));
        int end = Math.min(start + limit, sorted.size());
        List<Component> lines = new ArrayList<>(end - start);
        for (int i = start; i < end; i++) {
            lines.add(render.apply(sorted.get(i)));
        }
        return lines;
    }

    /**
     * Shared by the overview preview and by paged listing, so the overview's first rows equal page
     * 1 of the same list.
     */
    private static final int PAGE_SIZE = 10;

    /** Bare {@code /idb cache}: one line per cache with its size, plus its first entries. */
    private void cacheOverview(CommandSender sender) {
        Text.heading(sender, "Identity cache");
        // Each cache prints its size, then up to PAGE_SIZE rows, then a "+N more" pointer when
        // rows were cut.
        for (CacheType type : CacheType.values()) {
            int total = cacheSize(type);
            // Sort once per cache — this view runs on the main thread, so every extra sort is server lag.
            sender.sendMessage(join(gray(type.id + ": "),
                    white(total + (total == 1 ? " entry" : " entries"))));
            List<Component> lines = cacheLines(type, 0, PAGE_SIZE);
            for (Component line : lines) {
                sender.sendMessage(join(Component.text("  "), line));
            }
            // Example: a cache of 14 entries prints 10 rows followed by "+4 more - /idb cache list
            // <type>".
            if (total > lines.size()) {
                Text.info(sender, "  +" + (total - lines.size()) + " more - /idb cache list " + type.id);
            }
        }
    }

    /** Lists one cache, paged. */
    private void cacheList(CommandSender sender, CacheType type, int page) {
        // An empty cache prints its heading and "No entries." and returns before any paging maths.
        int total = cacheSize(type);
        Text.heading(sender, "Cache: " + type.id + " (" + total + (total == 1 ? " entry" : " entries") + ")");
        if (total == 0) {
            Text.info(sender, "No entries.");
            return;
        }
        // Ceiling division: 21 entries give (21 + 9) / 10 = 3 pages, and exactly 20 entries give
        // 2.
        int pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;
        // Out-of-range pages are clamped rather than rejected: page 7 of 3 shows page 3, and page
        // 0 or below shows page 1.
        page = Math.max(1, Math.min(page, pages));
        // The window starts at (page - 1) * PAGE_SIZE, so page 3 renders entries 20 to 29.
        for (Component line : cacheLines(type, (page - 1) * PAGE_SIZE, PAGE_SIZE)) {
            sender.sendMessage(line);
        }
        Text.info(sender, "Page " + page + "/" + pages);
    }

    /** Removes one cache entry by the id {@code cache list} shows for that type. */
    private void cacheRemove(CommandSender sender, CacheType type, String[] args) {
        // The hint names the identifier forms each type accepts: XUID or name for bedrock, name or
        // UUID for the others.
        if (args.length < 4) {
            String idHint = type == CacheType.BEDROCK ? "xuid|name" : "name|uuid";
            Text.error(sender, "Usage: /idb cache remove " + type.id + " <" + idHint + ">");
            return;
        }
        String query = args[3];
        switch (type) {
            case JAVA -> removeJava(sender, query);
            case OFFLINE -> removeOffline(sender, query);
            case BEDROCK -> removeBedrock(sender, query);
        }
    }

    private void removeJava(CommandSender sender, String query) {
        // resolveKnownUuid may return a UUID that is not cached, so the record is fetched again
        // and a null result ends with an error.
        UUID uuid = resolveKnownUuid(query);
        KnownPlayer kp = uuid != null ? identity.getKnown(uuid) : null;
        if (kp == null) {
            Text.error(sender, "No java identity matches '" + query + "'.");
            return;
        }
        // The PersistenceResult carries the removed record and whether identities.yml was saved; a
        // saved removal gets the success line, an unsaved one the in-memory warning.
        PersistenceResult<KnownPlayer> removed = identity.removeKnownAndSave(uuid);
        if (removed.value() != null) {
            reportPersistence(sender, removed.persisted(), "Removed java identity for " + kp.getName() + " (" + uuid + ").",
                    "Removed java identity for " + kp.getName() + " in memory, but identities.yml could not be saved.");
        } else {
            Text.error(sender, "Nothing was removed.");
        }
    }

    private void removeOffline(CommandSender sender, String query) {
        // A parsable UUID is looked up exactly; otherwise the query is matched by name, and more
        // than one match is refused rather than guessed.
        Optional<UUID> uuid = UuidUtil.parse(query);
        OfflineIdentity oi;
        if (uuid.isPresent()) {
            oi = identity.getOffline(uuid.get());
        } else {
            List<OfflineIdentity> matches = identity.findOfflineMigrationMatches(query);
            if (matches.size() > 1) {
                Text.error(sender, "Multiple temporary offline records match '" + query + "' by case-insensitive name: "
                        + IdentityService.offlineMatchSummary(matches) + ". Remove by exact UUID instead.");
                return;
            }
            oi = matches.isEmpty() ? null : matches.get(0);
        }
        if (oi == null) {
            Text.error(sender, "No temporary offline record matches '" + query + "'.");
            return;
        }
        // Removal uses the record's own offline UUID, not the typed query, so a name match removes
        // exactly the record that was shown.
        PersistenceResult<OfflineIdentity> removed = identity.removeOfflineAndSave(oi.getOfflineUuid());
        if (removed.value() != null) {
            reportPersistence(sender, removed.persisted(), "Removed offline record for " + oi.getName() + " (" + oi.getOfflineUuid() + ").",
                    "Removed offline record for " + oi.getName() + " in memory, but identities.yml could not be saved.");
        } else {
            Text.error(sender, "Nothing was removed.");
        }
    }

    private void removeBedrock(CommandSender sender, String query) {
        // The query is first passed straight to getBedrock (the hint offers the XUID here), then
        // falls back to name matching, where more than one match is refused.
        BedrockIdentity bi = identity.getBedrock(query);
        if (bi == null) {
            List<BedrockIdentity> matches = identity.findBedrockByNameMatches(query);
            if (matches.size() > 1) {
                Text.error(sender, "Multiple bedrock records match '" + query + "' by name: "
                        + bedrockMatchSummary(matches) + ". Remove by XUID instead.");
                return;
            }
            bi = matches.isEmpty() ? null : matches.get(0);
        }
        if (bi == null) {
            Text.error(sender, "No bedrock record matches '" + query + "' (try the XUID from /idb cache list bedrock).");
            return;
        }
        // Removal is keyed by the record's XUID, the same key removeBedrock's ambiguity message
        // tells the sender to use.
        PersistenceResult<BedrockIdentity> removed = identity.removeBedrockAndSave(bi.getXuid());
        if (removed.value() != null) {
            reportPersistence(sender, removed.persisted(), "Removed bedrock record " + bi.getName() + " (xuid=" + bi.getXuid() + ").",
                    "Removed bedrock record " + bi.getName() + " in memory, but identities.yml could not be saved.");
        } else {
            Text.error(sender, "Nothing was removed.");
        }
    }

    private void cacheJavaAdd(CommandSender sender, String[] args) {
        // Argument positions are 0 "cache", 1 "add", 2 "java", 3 name, 4 optional UUID and 5
        // optional --force, so only lengths 4 to 6 are valid.
        if (args.length < 4) {
            Text.error(sender, "Usage: /idb cache add java <name> [onlineUuid] [--force]");
            return;
        }
        if (args.length > 6) {
            Text.error(sender, "Too many arguments. Usage: /idb cache add java <name> [onlineUuid] [--force]");
            return;
        }
        String name = args[3];

        // The name must be a valid Java username — this is rejectable up front without a network call.
        String nameProblem = MinecraftNames.javaUsernameProblem(name,
                "Use the exact current Java account name, or /idb migrate-uuid for an arbitrary UUID move.");
        if (nameProblem != null) {
            Text.error(sender, nameProblem);
            return;
        }

        // Snapshot config once and reuse it for the whole command.
        PluginConfig cfg = config.get();

        // Parse optional third arg (online UUID) and fourth arg (--force). Valid forms:
        //   [name]
        //   [name] [uuid]
        //   [name] [uuid] --force
        // Any other shape is rejected so a typo (e.g. "--force" after the name alone, or a third
        // positional arg) is never silently ignored.
        boolean force = false;
        // uuidGiven and uuidArg select between the explicit-UUID path and the Mojang-resolution
        // path below.
        boolean uuidGiven = false;
        String uuidArg = null;
        if (args.length >= 5) {
            // "--force" in the UUID position is refused, so it can never be parsed as a UUID or
            // silently dropped.
            if ("--force".equalsIgnoreCase(args[4])) {
                Text.error(sender, "--force only applies when an explicit UUID is supplied."
                        + " Usage: /idb cache add java <name> <onlineUuid> --force");
                return;
            }
            uuidGiven = true;
            uuidArg = args[4];
        }
        // A sixth word is accepted only when it is --force; anything else there is reported by
        // name.
        if (args.length == 6) {
            if (!"--force".equalsIgnoreCase(args[5])) {
                Text.error(sender, "Unexpected argument '" + args[5] + "'."
                        + " Usage: /idb cache add java <name> [onlineUuid] [--force]");
                return;
            }
            force = true;
        }

        if (uuidGiven) {
            // Parsing happens before any network call, so a malformed UUID is rejected immediately
            // on the command thread.
            Optional<UUID> uuid = UuidUtil.parse(uuidArg);
            if (uuid.isEmpty()) {
                Text.error(sender, "'" + uuidArg + "' is not a valid UUID.");
                return;
            }

            // A genuinely online account always has a v4 UUID; a non-v4 UUID could be restored onto
            // the wrong identity during an outage. Reject unless --force acknowledges it.
            if (!UuidUtil.isOnlineStyle(uuid.get())) {
                // Without --force a non-v4 UUID stops here; with it the warning is printed and
                // processing continues to the Mojang check.
                if (!force) {
                    Text.error(sender, "'" + uuidArg + "' is not an online-style (v4) UUID"
                            + " - a real Java account always has one. Storing a non-v4 UUID here risks it being"
                            + " restored onto the wrong identity during an offline-mode outage."
                            + " If you are certain this is correct (e.g. testing), re-run with --force.");
                    return;
                }
                Text.warn(sender, "Note: that UUID is not a typical online (v4) UUID. Adding it anyway"
                        + " because --force was given.");
            }

            // Async Mojang check: if Mojang resolves the name to a different UUID than the one given,
            // the entry is stored only with --force.
            final boolean finalForce = force;
            // The Mojang lookup runs off the main thread; the comparison and the store happen in
            // the sync task that follows.
            runAsync(() -> {
                // The stored name starts as typed and is replaced by Mojang's spelling whenever
                // the name resolves, including when the UUIDs disagree and --force is given.
                String finalName = name;
                UUID mojangUuid = null;
                // With the API disabled or the name unresolved, resolved stays null and the given
                // UUID is stored without any mismatch check.
                if (cfg.useMojangApi) {
                    Optional<Profile> p = mojang.resolveName(name, cfg.requestTimeoutSeconds);
                    if (p.isPresent()) {
                        mojangUuid = p.get().uuid;
                        finalName = p.get().name;
                    }
                }
                final String stored = finalName;
                final UUID resolved = mojangUuid;
                sync(() -> {
                    // Only a real disagreement reaches the helper; without --force it returns the
                    // error and nothing is stored, with --force it returns null and the warning
                    // precedes the store.
                    if (resolved != null && !resolved.equals(uuid.get())) {
                        String problem = explicitJavaCacheAddProblem(stored, uuid.get(), resolved, finalForce);
                        if (problem != null) {
                            Text.error(sender, problem);
                            return;
                        }
                        Text.warn(sender, "Heads up: Mojang says '" + stored + "' is " + resolved
                                + ", not the UUID you gave (" + uuid.get() + ")."
                                + " Storing your UUID because --force was given.");
                    }
                    // The entry is written inside the sync task, so the cache is updated on the
                    // main thread after the Mojang result is known.
                    PersistenceResult<KnownPlayer> storedResult = identity.addKnownManualAndSave(uuid.get(), stored, null);
                    KnownPlayer kp = storedResult.value();
                    reportPersistence(sender, storedResult.persisted(), "Added java identity " + kp.getName()
                            + " -> " + kp.getOnlineUuid() + ".",
                            "Added java identity " + kp.getName() + " in memory, but identities.yml could not be saved.");
                });
            });
            return;
        }

        // Without a UUID the only source is Mojang, so disabled lookups end the command with an
        // explicit request for the UUID.
        if (!cfg.useMojangApi) {
            Text.error(sender, "No UUID given and Mojang lookups are disabled (identity-resolution.use-mojang-api)."
                    + " Provide the online UUID explicitly.");
            return;
        }
        Text.info(sender, "Resolving '" + name + "' via Mojang...");
        runAsync(() -> {
            // On success both the UUID and the name come from Mojang's profile, so the stored
            // spelling is Mojang's, not the typed one.
            Optional<Profile> p = mojang.resolveName(name, cfg.requestTimeoutSeconds);
            sync(() -> {
                if (p.isEmpty()) {
                    Text.error(sender, "Could not resolve '" + name + "' (no such account, offline, or rate-limited)."
                            + " Provide the online UUID explicitly: /idb cache add java " + name + " <uuid>");
                    return;
                }
                PersistenceResult<KnownPlayer> storedResult = identity.addKnownManualAndSave(p.get().uuid, p.get().name, null);
                KnownPlayer kp = storedResult.value();
                reportPersistence(sender, storedResult.persisted(), "Added java identity " + kp.getName()
                        + " -> " + kp.getOnlineUuid() + ".",
                        "Added java identity " + kp.getName() + " in memory, but identities.yml could not be saved.");
            });
        });
    }

    /**
     * Blocks an explicit-UUID "add java" when the given UUID conflicts with the UUID Mojang
     * resolves for the name. A manual override is allowed only with {@code --force}.
     */
    static String explicitJavaCacheAddProblem(String name, UUID explicitUuid, UUID mojangUuid, boolean force) {
        // Returns null when either UUID is null, when they match, or when force is set; explicit A
        // with Mojang B and force false yields the message, and the same inputs with force true
        // yield null.
        if (explicitUuid != null && mojangUuid != null && !explicitUuid.equals(mojangUuid) && !force) {
            return "Mojang says '" + name + "' belongs to " + mojangUuid + ", not the UUID you gave (" + explicitUuid + ")."
                    + " TalveRa will not store a mismatched java cache entry without explicit confirmation."
                    + " If you intentionally want this override, re-run with --force.";
        }
        return null;
    }

    // ---- migrate (by offline name) ----------------------------------------

    private void doMigrateByName(CommandSender sender, String[] args) {
        // Only the name is required; everything from index 2 on is handed to Flags.parse.
        if (args.length < 2) {
            Text.error(sender, "Usage: /idb migrate <name> [--apply] [--overwrite] [--remove-source]"
                    + " [--online-uuid <u>] [--offline-uuid <u>] [--offline-name <n>]");
            return;
        }
        String name = args[1];

        // /idb migrate is strictly the Java-username convenience flow. For arbitrary UUID-to-UUID
        // migrations, operators must use /idb migrate-uuid so non-v4/custom targets stay deliberate.
        String nameProblem = MinecraftNames.javaUsernameProblem(name,
                "Use /idb migrate-uuid <src> <dst> for explicit UUID-to-UUID moves.");
        // The name must pass the Java username check before flags are even parsed.
        if (nameProblem != null) {
            Text.error(sender, nameProblem);
            return;
        }

        // Parsing starts after the name, so "/idb migrate Alex --apply" reads only "--apply" as a
        // flag.
        Flags flags = Flags.parse(args, 2);
        if (flags.hasProblems()) {
            // All collected problems are joined with "; " in one reply and followed by the full
            // list of accepted flags.
            Text.error(sender, "Bad migration flags: " + String.join("; ", flags.problems())
                    + ". Valid: " + String.join(" ", MIGRATE_FLAGS) + ".");
            return;
        }

        String offlineName = flags.value("offline-name");
        // --offline-name gets the same username validation as the main name, on the command thread
        // before any async work.
        if (offlineName != null) {
            String offlineNameProblem = MinecraftNames.javaUsernameProblem(offlineName,
                    "Use --offline-uuid for an unusual historical/offline source name.");
            if (offlineNameProblem != null) {
                Text.error(sender, offlineNameProblem);
                return;
            }
        }
        // One config snapshot is taken here and passed through resolution, the Mojang call and the
        // migration itself.
        PluginConfig cfg = config.get();

        // Source and target resolution, any Mojang call and the migration run on the async task;
        // every early exit posts its error through sync.
        runAsync(() -> {
            UUID sourceUuid;
            OfflineIdentity sourceRecord = null;
            // Source precedence: an explicit --offline-uuid, then the UUID computed from
            // --offline-name, then the records matching the main name; Flags.parse already refuses
            // the two offline flags together.
            if (flags.value("offline-uuid") != null) {
                String raw = flags.value("offline-uuid");
                sourceUuid = UuidUtil.parse(raw).orElse(null);
                if (sourceUuid == null) {
                    sync(() -> Text.error(sender, "'" + raw + "' is not a valid UUID (--offline-uuid)."));
                    return;
                }
                // A missing offline record does not stop the migration; it only means no captured
                // target is available and no record will be marked migrated.
                sourceRecord = identity.getOffline(sourceUuid);
            } else if (flags.value("offline-name") != null) {
                sourceUuid = UuidUtil.offlineUuid(offlineName);
                sourceRecord = identity.getOffline(sourceUuid);
            } else {
                List<OfflineIdentity> matches = identity.findOfflineMigrationMatches(name);
                if (matches.size() > 1) {
                    sync(() -> Text.error(sender, "Multiple temporary offline records match '" + name
                            + "' by case-insensitive name: " + IdentityService.offlineMatchSummary(matches)
                            + ". Re-run with --offline-name <exactName> or --offline-uuid <uuid>."));
                    return;
                }
                OfflineIdentity rec = matches.isEmpty() ? null : matches.get(0);
                sourceRecord = rec;
                // With no matching record the source falls back to the offline UUID computed from
                // the name as typed.
                sourceUuid = rec != null ? rec.getOfflineUuid() : UuidUtil.offlineUuid(name);
            }

            UUID targetUuid = null;
            Profile cacheProfileOnSuccess = null;
            // An explicit target bypasses cache and Mojang resolution but must still be an
            // online-style UUID.
            if (flags.value("online-uuid") != null) {
                String raw = flags.value("online-uuid");
                UUID parsedTarget = UuidUtil.parse(raw).orElse(null);
                if (parsedTarget == null) {
                    sync(() -> Text.error(sender, "'" + raw + "' is not a valid UUID (--online-uuid)."));
                    return;
                }
                if (!UuidUtil.isOnlineStyle(parsedTarget)) {
                    sync(() -> Text.error(sender, "'" + raw + "' is not an online-style (v4) Java UUID."
                            + " For an intentional arbitrary UUID-to-UUID move, use /idb migrate-uuid "
                            + sourceUuid + " " + parsedTarget + " instead."));
                    return;
                }
                targetUuid = parsedTarget;
            } else {
                // Prefer the offline record's resolved online UUID, then the known-player cache,
                // and only then ask Mojang.
                UUID capturedTarget = sourceRecord != null ? sourceRecord.getResolvedOnlineUuid() : null;
                // The known-player lookup always uses the main name, even when --offline-name
                // chose a differently spelled source.
                KnownPlayer kp = identity.findKnownByName(name);
                UUID knownTarget = kp != null ? kp.getOnlineUuid() : null;
                // The conflict check runs before any target is chosen, so disagreeing captured and
                // cached targets stop the command instead of one silently winning.
                String conflict = nameMigrationTargetConflict(name, sourceUuid, capturedTarget,
                        knownTarget, kp != null ? kp.getName() : null);
                if (conflict != null) {
                    sync(() -> Text.error(sender, conflict));
                    return;
                }
                // Target precedence: the offline record's resolved UUID, then the known-player
                // cache, then Mojang; only a Mojang result is kept for caching after a clean
                // migration.
                if (capturedTarget != null) {
                    targetUuid = capturedTarget;
                } else if (knownTarget != null) {
                    targetUuid = knownTarget;
                } else if (cfg.useMojangApi) {
                    Optional<Profile> p = mojang.resolveName(name, cfg.requestTimeoutSeconds);
                    if (p.isPresent()) {
                        cacheProfileOnSuccess = p.get();
                        targetUuid = cacheProfileOnSuccess.uuid;
                    }
                }
            }

            final UUID src = sourceUuid;
            final UUID dst = targetUuid;
            final Profile profileToCache = cacheProfileOnSuccess;
            if (src == null) {
                sync(() -> Text.error(sender, "Could not determine the offline (source) UUID."
                        + " Provide --offline-uuid."));
                return;
            }
            // dst stays null when no flag was given, no captured or cached target exists, and
            // Mojang was disabled or returned nothing.
            if (dst == null) {
                sync(() -> Text.error(sender, "Could not determine the online (target) UUID for '" + name + "'."
                        + " Provide --online-uuid, add it with /idb cache add java, or enable Mojang lookups."));
                return;
            }

            // Captured and cached targets have not yet been checked for style, so the v4 check is
            // repeated here for whatever target was chosen.
            String targetProblem = nameMigrationTargetProblem(name, src, dst);
            if (targetProblem != null) {
                sync(() -> Text.error(sender, targetProblem));
                return;
            }

            // runMigration is called directly on this async thread; it posts its own reply through
            // sync.
            runMigration(sender, src, dst, flags, cfg, profileToCache);
        });
    }

    /**
     * Blocks {@code /idb migrate <name>} if the resolved target is a non-v4 UUID. The
     * name-only command must never feed such a UUID into authoritative data migration.
     */
    static String nameMigrationTargetProblem(String name, UUID sourceUuid, UUID targetUuid) {
        // A null target or an online-style target returns null; only a non-v4 target returns the
        // message, which includes the exact migrate-uuid command to use instead.
        if (targetUuid != null && !UuidUtil.isOnlineStyle(targetUuid)) {
            return "The resolved target UUID for '" + name + "' is " + targetUuid + ", which is not an online-style"
                    + " (v4) Java UUID. For an intentional arbitrary UUID-to-UUID move, use /idb migrate-uuid "
                    + sourceUuid + " " + targetUuid + " instead; otherwise refresh the java cache with the player's"
                    + " real Mojang UUID.";
        }
        return null;
    }

    /**
     * Rejects a name-only migration target conflict. A resolved offline record is the first choice,
     * but it must agree with the known-player cache for the same name so one polluted cache entry
     * cannot silently redirect authoritative data.
     */
    static String nameMigrationTargetConflict(String name, UUID sourceUuid, UUID capturedTarget,
            UUID knownTarget, String knownName) {
        // A message is returned only when both targets are known and differ; if either is null
        // there is nothing to conflict and the method returns null.
        if (capturedTarget != null && knownTarget != null && !capturedTarget.equals(knownTarget)) {
            return "Conflicting target UUIDs for '" + name + "': the selected temporary offline record is resolved to "
                    + capturedTarget + ", but the known-player cache currently maps "
                    + (knownName != null ? "'" + knownName + "'" : "that name") + " to " + knownTarget
                    + ". TalveRa will not guess. Re-run with --online-uuid <uuid> after confirming"
                    + " the correct Java account, or use /idb migrate-uuid " + sourceUuid + " <targetUuid>"
                    + " for an intentional explicit UUID-to-UUID move.";
        }
        return null;
    }

    /** Returns true only when {@code query} is a real Java username worth asking Mojang to resolve. */
    static boolean shouldQueryMojangForNameLookup(String query) {
        // Kept as a static wrapper so the name-lookup gate can be checked without a command
        // instance.
        return MinecraftNames.isJavaUsername(query);
    }

    // ---- migrate (explicit UUIDs) -----------------------------------------

    private void doMigrateByUuid(CommandSender sender, String[] args) {
        // Source and target are positional; flags start at index 3.
        if (args.length < 3) {
            Text.error(sender, "Usage: /idb migrate-uuid <sourceUuid> <targetUuid> [--apply] [--overwrite] [--remove-source]");
            return;
        }
        Optional<UUID> src = UuidUtil.parse(args[1]);
        Optional<UUID> dst = UuidUtil.parse(args[2]);
        // Both UUIDs are only parsed, with no style check, so non-v4 sources and targets are
        // allowed here.
        if (src.isEmpty() || dst.isEmpty()) {
            Text.error(sender, "Both source and target must be valid UUIDs.");
            return;
        }
        // migrate-uuid takes the UUIDs directly, so the *only* valid flags are the three action
        // toggles. Give a precise reply for known-but-inapplicable name flags instead of the
        // generic flag problems. Bare words are reported as unexpected, same as /idb migrate.
        Flags flags = Flags.parse(args, 3);
        // Only flags that received a value are seen by firstOf; a name flag left without a value
        // is reported through the generic problem list below.
        String stray = flags.firstOf("online-uuid", "offline-uuid", "offline-name");
        if (stray != null) {
            Text.error(sender, "--" + stray + " is not valid for migrate-uuid (the UUIDs are given directly)."
                    + " Use /idb migrate <name> for name-based resolution. Valid here: --apply --overwrite --remove-source.");
            return;
        }
        if (flags.hasProblems()) {
            Text.error(sender, "Bad migration flags: " + String.join("; ", flags.problems())
                    + ". Valid: --apply --overwrite --remove-source.");
            return;
        }
        PluginConfig cfg = config.get();
        // No Mojang profile is passed, so a UUID-to-UUID migration never adds a known-player
        // entry.
        runAsync(() -> runMigration(sender, src.get(), dst.get(), flags, cfg, null));
    }

    private void runMigration(CommandSender sender, UUID src, UUID dst, Flags flags, PluginConfig cfg,
            Profile cacheProfileOnSuccess) {
        // The identity check runs on the async thread; its error, like every reply from here, goes
        // back through sync.
        if (src.equals(dst)) {
            sync(() -> Text.error(sender, "Source and target UUIDs are identical; nothing to do."));
            return;
        }
        MigrationResult result = performMigration(src, dst, flags, cfg, cacheProfileOnSuccess);
        // Verbose logging happens on the async thread before the reply is scheduled.
        if (cfg.verbose) {
            result.log(plugin.getLogger(), "Command migration");
        }
        // Rebuilt from the same flags and snapshot as inside performMigration, so the renderer
        // sees the options the migrator used.
        PlayerDataMigrator.Options opts = migrationOptions(flags, cfg);
        sync(() -> renderMigration(sender, result, opts));
    }

    /**
     * Runs the data migration and applies the command-level post-actions — marking the offline
     * record migrated and remembering a Mojang-resolved name/UUID — only after the data
     * migration completed cleanly.
     */
    MigrationResult performMigration(UUID src, UUID dst, Flags flags, PluginConfig cfg,
            Profile cacheProfileOnSuccess) {
        // The migrator receives the configured data locations and the options; whether anything is
        // written depends on opts.apply.
        PlayerDataMigrator.Options opts = migrationOptions(flags, cfg);
        MigrationResult result = migrator.migrate(src, dst, cfg.dataLocations, opts);

        // Mark the offline record migrated only after the data migration completed cleanly, and
        // only when an offline record exists for the source UUID.
        if (result.isCleanSuccess() && identity.getOffline(src) != null
                && !identity.markOfflineMigrated(src, dst)) {
            // A failed mark is added to the result as CACHE_UPDATE_FAILED; file changes already
            // made by the migration are left as they are.
            result.add(Status.CACHE_UPDATE_FAILED,
                    "Migration completed, but the offline record could not be marked migrated in identities.yml.");
        }

        // For a name-based migration that resolved the target via Mojang, record the real online
        // name<->UUID so future name-matched logins in offline mode can reattach onto the right
        // personal data. Gated on a *clean* migration, and done once after the migration.
        if (result.isCleanSuccess() && cacheProfileOnSuccess != null && cacheProfileOnSuccess.uuid.equals(dst)) {
            // Requiring the profile's UUID to equal dst means only the account the data actually
            // moved to is remembered.
            PersistenceResult<KnownPlayer> storedResult = identity.addKnownManualAndSave(cacheProfileOnSuccess.uuid, cacheProfileOnSuccess.name, null);
            KnownPlayer cached = storedResult.value();
            // An unsaved entry still exists in memory, so the failure text says it is cached but
            // tells the sender to fix permissions before a restart or reload.
            if (storedResult.persisted()) {
                result.add(Status.CACHE_UPDATED, "remembered Java identity " + cached.getName()
                        + " -> " + cached.getOnlineUuid() + " for future offline-mode continuity");
            } else {
                result.add(Status.CACHE_UPDATE_FAILED,
                        "Migration completed, and Java identity " + cached.getName() + " was cached in memory,"
                                + " but identities.yml could not be saved. Fix file permissions before restart or reload.");
            }
        }
        return result;
    }

    /** Builds the per-file migration {@link PlayerDataMigrator.Options} from the command flags + config. */
    private PlayerDataMigrator.Options migrationOptions(Flags flags, PluginConfig cfg) {
        // removeSource is on when either the flag or the config default asks for it; backup comes
        // only from config and has no flag.
        PlayerDataMigrator.Options opts = new PlayerDataMigrator.Options();
        opts.apply = flags.has("apply");
        opts.overwrite = flags.has("overwrite");
        opts.removeSource = flags.has("remove-source") || cfg.migrationRemoveSourceDefault;
        opts.backup = cfg.migrationBackup;
        return opts;
    }

    /** Render a {@link MigrationResult} to the command issuer with a dry-run / failure footnote. */
    private void renderMigration(CommandSender sender, MigrationResult result, PlayerDataMigrator.Options opts) {
        // The heading follows the result's own applied state, so a dry run can never be labelled
        // as applied.
        Text.heading(sender, result.isApplied() ? "Migration applied" : "Migration preview (dry run)");
        sender.sendMessage(join(gray("Source: "), white(result.getSourceUuid().toString())));
        sender.sendMessage(join(gray("Target: "), white(result.getTargetUuid().toString())));
        for (Entry e : result.getEntries()) {
            sender.sendMessage(join(colored("* " + e.status, statusColor(e.status)),
                    gray(": " + e.detail)));
        }
        // The backup folder is shown only when the result names one and it exists on disk.
        if (result.getBackupDir() != null && result.getBackupDir().exists()) {
            sender.sendMessage(join(gray("Backup folder: "), white(result.getBackupDir().getPath())));
        }
        // A player being online ends the report here, skipping every later warning and the footer.
        if (result.isBlockedOnline()) {
            Text.error(sender, "Migration aborted: that player is online. Their data is in use - have them"
                    + " disconnect, then re-run.");
            return;
        }
        // Finding no source files also ends the report early, since there is nothing further to
        // summarise.
        if (!result.foundAnySource()) {
            Text.warn(sender, "No source files were found. Check the offline name/UUID, and that the server"
                    + " is back in online mode so the target data path is correct.");
            return;
        }
        // The error wording depends on whether this was a dry run and, if applied, whether
        // changedFiles saw any write or delete.
        if (result.hasFileErrors()) {
            if (!result.isApplied()) {
                Text.error(sender, "Migration preview found errors. See entries above.");
            } else if (changedFiles(result)) {
                Text.error(sender, "Completed with errors - see entries above. Files named in error entries were left"
                        + " untouched; earlier successful entries may already have been applied.");
            } else {
                Text.error(sender, "Migration stopped with errors before changing files. See entries above.");
            }
        }
        // Metadata errors are reported as warnings because the player data decision itself
        // completed.
        if (result.hasMetadataErrors()) {
            Text.warn(sender, "Player data handling completed, but TalveRa could not persist related"
                    + " identity metadata in identities.yml. Fix file permissions before restart or reload,"
                    + " then review the relevant /idb cache list output.");
        }
        if (result.hasUnbackedConflicts()) {
            Text.error(sender, "A .dat conflict could not be resolved because backups are disabled"
                    + " (the target would be discarded). Enable migration.backup.");
        }
        // The retained-source warnings are independent, so one result can print several of them.
        if (result.hasRetainedMergedSources()) {
            Text.warn(sender, "A merge succeeded but its source file could not be deleted afterwards (see entries above)"
                    + " - remove it manually, since re-running this migration would merge it twice.");
        }
        if (result.hasRetainedCopySources()) {
            Text.warn(sender, "A copy succeeded but --remove-source could not delete the source afterwards (see entries"
                    + " above). The data is safely migrated; remove the leftover source manually or re-run with"
                    + " --remove-source once the cause (e.g. file permissions) is fixed.");
        }
        if (result.hasRetainedKeptTargetSources()) {
            Text.warn(sender, "The target file was kept and the source was backed up, but --remove-source could not"
                    + " delete the source afterwards (see entries above). The data decision is complete; remove the"
                    + " leftover source manually or re-run with --remove-source once the cause is fixed.");
        }
        if (result.hasSourcesRetainedForNoBackup()) {
            Text.warn(sender, "--remove-source was requested for a kept-target file, but no usable backup was"
                    + " available; the source was retained instead of being discarded without a backup.");
        }
        // Dry runs end with either the --apply hint or a fix-first warning; applied runs without
        // file errors or unbacked conflicts report metadata trouble, retained sources or the
        // source-removal outcome; anything else gets the not-clean warning.
        if (!result.isApplied()) {
            if (!result.hasFileErrors() && !result.hasUnbackedConflicts()) {
                Text.info(sender, "This was a dry run. Re-run with --apply to perform the migration.");
            } else {
                Text.warn(sender, "This dry run found issues. Fix them before re-running with --apply.");
            }
        } else if (!result.hasFileErrors() && !result.hasUnbackedConflicts()) {
            if (result.hasMetadataErrors()) {
                Text.warn(sender, "The data decision is complete, but the identity cache still needs attention.");
            } else {
                Text.good(sender, "Done. Stats/advancements were merged; any .dat conflict was resolved by most"
                        + " progress (play time, then advancement count).");
                // Any retained-source flag replaces the cleanup summary with a pointer to the
                // warnings printed above.
                boolean retainedSources = result.hasRetainedCopySources() || result.hasRetainedKeptTargetSources()
                        || result.hasSourcesRetainedForNoBackup();
                if (retainedSources) {
                    Text.info(sender, "Some redundant source files were retained; review the warnings above before cleanup.");
                } else {
                    Text.info(sender, opts.removeSource ? "Source files were removed after migrating."
                            : "Opaque source files (e.g. .dat) were kept (add --remove-source); merged sources were folded in.");
                }
            }
        } else {
            Text.warn(sender, "Applied entries above may have changed files, but the migration did not finish cleanly.");
            Text.info(sender, "Review the per-file entries before deleting any retained source files.");
        }
    }

    /**
     * Counts only statuses that mean a file was written or deleted; preview, kept-target and
     * retained statuses do not count.
     */
    private static boolean changedFiles(MigrationResult result) {
        return result.count(Status.COPIED) > 0 || result.count(Status.MERGED) > 0
                || result.count(Status.OVERWROTE) > 0 || result.count(Status.REMOVED_SOURCE) > 0;
    }

    // ---- reload -----------------------------------------------------------

    private void doReload(CommandSender sender) {
        // The callback runs on the command thread; the backfill note reads config afterwards, so
        // it reflects the freshly loaded settings.
        try {
            reloadCallback.run();
            Text.good(sender, "Flushed in-memory identities, then reloaded configuration and identity data.");
            if (config.get().backfillEnabled) {
                Text.info(sender, "Note: the startup cache backfill runs only at server start, not on reload.");
            }
        } catch (Exception ex) {
            // The sender sees only the exception message, while the log line records the exception
            // itself.
            Text.error(sender, "Reload failed: " + ex.getMessage());
            plugin.getLogger().warning("Reload failed: " + ex);
        }
    }

    // ---- helpers ----------------------------------------------------------

    /** Resolves a known-player identifier argument (name or UUID) to its online UUID. */
    private UUID resolveKnownUuid(String query) {
        // A UUID present in the known cache wins; otherwise the query is tried as a name, and
        // failing that the parsed UUID or null is returned, which removeJava then checks against
        // the cache.
        Optional<UUID> asUuid = UuidUtil.parse(query);
        if (asUuid.isPresent() && identity.getKnown(asUuid.get()) != null) {
            return asUuid.get();
        }
        KnownPlayer kp = identity.findKnownByName(query);
        return kp != null ? kp.getOnlineUuid() : asUuid.orElse(null);
    }

    /**
     * Produces "name=xuid:<xuid>" per record joined by ", ", the form the ambiguity messages show
     * so the sender can pick an XUID.
     */
    private static String bedrockMatchSummary(List<BedrockIdentity> matches) {
        List<String> parts = new ArrayList<>();
        for (BedrockIdentity bi : matches) {
            parts.add(bi.getName() + "=xuid:" + bi.getXuid());
        }
        return String.join(", ", parts);
    }

    /**
     * Success text when identities.yml was saved; otherwise the in-memory text plus the shared
     * permissions advice.
     */
    private void reportPersistence(CommandSender sender, boolean persisted, String success, String persistenceFailure) {
        if (persisted) {
            Text.good(sender, success);
        } else {
            Text.warn(sender, persistenceFailure + " Fix file permissions before restart or reload.");
        }
    }

    /**
     * Scheduling is skipped once the plugin is disabled, and a rejection from the scheduler during
     * shutdown is logged at fine level, so a late command just gets no reply.
     */
    private void runAsync(Runnable r) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, r);
        } catch (IllegalStateException | org.bukkit.plugin.IllegalPluginAccessException ex) {
            plugin.getLogger().fine("Skipped async command work while plugin was disabling: " + ex.getMessage());
        }
    }

    /**
     * Every reply from async work goes through here, so sender messaging and the cache writes
     * inside those callbacks run on the main thread.
     */
    private void sync(Runnable r) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            plugin.getServer().getScheduler().runTask(plugin, r);
        } catch (IllegalStateException | org.bukkit.plugin.IllegalPluginAccessException ex) {
            plugin.getLogger().fine("Skipped sync command reply while plugin was disabling: " + ex.getMessage());
        }
    }

    /** {@code Integer.parseInt} that reports failure instead of throwing. */
    private static Integer tryParseInt(String s) {
        // Returns null for anything Integer.parseInt rejects, including empty text and values
        // beyond int range.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Checks are ordered online, offline, bedrock; any other UUID is labelled unknown with
     * UUID.version(), for example "unknown (v1)".
     */
    private static String uuidType(UUID uuid) {
        if (UuidUtil.isOnlineStyle(uuid)) return "online (Mojang, v4)";
        if (UuidUtil.isOfflineStyle(uuid)) return "offline (name-derived, v3)";
        if (UuidUtil.isBedrockStyle(uuid)) return "Bedrock/Floodgate (v0)";
        return "unknown (v" + uuid.version() + ")";
    }

    /**
     * Zero or negative timestamps mean "never", and a timestamp in the future gives "just now".
     * Units truncate: 7,300 seconds is 121 minutes, shown as "2h ago"; 90,000 seconds is 25 hours,
     * shown as "1d ago".
     */
    private static String relativeTime(long epochMillis) {
        if (epochMillis <= 0L) return "never";
        long seconds = Duration.ofMillis(System.currentTimeMillis() - epochMillis).getSeconds();
        if (seconds < 0) return "just now";
        if (seconds < 60) return seconds + "s ago";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h ago";
        return (hours / 24) + "d ago";
    }

    // ---- styled-text helpers ----------------------------------------------

    private static Component join(Component... parts) {
        // Starts from an empty component and appends each part in order, so empty parts such as a
        // missing IP note add nothing visible.
        Component out = Component.empty();
        for (Component part : parts) {
            out = out.append(part);
        }
        return out;
    }

    private static Component colored(String s, NamedTextColor color) {
        return Component.text(s, color);
    }

    /** Renders a recorded last-IP for lookup output, or nothing when unknown. */
    private static Component ipNote(String ip) {
        // A null IP yields an empty component, so callers can always append the note.
        return ip == null ? Component.empty() : darkGray("  last IP: " + ip);
    }

    /** Renders a {@code firstSeen → lastSeen} window as a relative-time footnote. */
    private static Component seenNote(long firstSeen, long lastSeen) {
        // Both ends go through relativeTime, so a zero first-seen reads "first seen never".
        return darkGray("  first seen " + relativeTime(firstSeen) + ", last seen " + relativeTime(lastSeen));
    }

    private static Component aqua(String s) { return colored(s, NamedTextColor.AQUA); }
    private static Component darkGray(String s) { return colored(s, NamedTextColor.DARK_GRAY); }
    private static Component gold(String s) { return colored(s, NamedTextColor.GOLD); }
    private static Component gray(String s) { return colored(s, NamedTextColor.GRAY); }
    private static Component green(String s) { return colored(s, NamedTextColor.GREEN); }
    private static Component red(String s) { return colored(s, NamedTextColor.RED); }
    private static Component white(String s) { return colored(s, NamedTextColor.WHITE); }
    private static Component yellow(String s) { return colored(s, NamedTextColor.YELLOW); }

    /**
     * Green "on" or red "off", used for every boolean setting in the status output.
     */
    private static Component onOff(boolean b) {
        return b ? green("on") : red("off");
    }

    /**
     * Any verdict other than the three named ones renders as gray "UNKNOWN".
     */
    private static Component verdictColor(Verdict v) {
        return switch (v) {
            case HEALTHY -> green("HEALTHY");
            case DEGRADED -> gold("DEGRADED");
            case DOWN -> red("DOWN");
            default -> gray("UNKNOWN");
        };
    }

    /**
     * Green for completed actions, aqua for dry-run previews, dark gray for removed or missing
     * sources, gold for retained sources, and red for every other status, errors included.
     */
    private static NamedTextColor statusColor(MigrationResult.Status status) {
        return switch (status) {
            case COPIED, OVERWROTE, MERGED, KEPT_TARGET, CACHE_UPDATED -> NamedTextColor.GREEN;
            case WOULD_COPY, WOULD_OVERWRITE, WOULD_MERGE, WOULD_KEEP_TARGET -> NamedTextColor.AQUA;
            case REMOVED_SOURCE, MISSING_SOURCE -> NamedTextColor.DARK_GRAY;
            case MERGED_SOURCE_RETAINED, COPIED_SOURCE_RETAINED,
                    KEPT_TARGET_SOURCE_RETAINED, SOURCE_RETAINED_NO_BACKUP -> NamedTextColor.GOLD;
            default -> NamedTextColor.RED;
        };
    }

    /**
     * Parse result for {@code --flag <value>} / {@code --flag} migration options.
     *
     * <p>Parsing is deliberately loud and exact: every malformed option yields a reply instead
     * of being silently ignored or consuming the next flag. In particular {@code --online-uuid
     * --overwrite} reports "--online-uuid needs a value" and still applies {@code --overwrite},
     * rather than treating {@code --overwrite} as the UUID value and dropping the real {@code
     * --overwrite}.</p>
     */
    static final class Flags {

        /** Recognized boolean switches (present or absent). */
        private static final java.util.Set<String> BOOLEAN_KEYS =
                java.util.Set.of("apply", "overwrite", "remove-source");
        /** Recognized value-taking options. */
        private static final java.util.Set<String> VALUE_KEYS =
                java.util.Set.of("online-uuid", "offline-uuid", "offline-name");

        /**
         * A LinkedHashSet, so add returns false for a repeated switch, which parse reports as a
         * duplicate.
         */
        private final java.util.Set<String> booleans = new LinkedHashSet<>();
        /**
         * A repeated value flag is reported as a duplicate, but put still overwrites, so the last
         * value given is the one stored.
         */
        private final Map<String, String> values = new HashMap<>();
        /**
         * Collected in argument order and shown to the sender joined with "; "; any entry makes
         * the command refuse to run.
         */
        private final List<String> problems = new ArrayList<>();

        /**
         * Scans from the given index to the end; every token is either consumed as a flag,
         * consumed as a value, or recorded as a problem, so nothing is silently skipped.
         */
        static Flags parse(String[] args, int from) {
            Flags f = new Flags();
            for (int i = from; i < args.length; i++) {
                String token = args[i];
                // Bare words are problems rather than values; a value is only ever taken right
                // after a value flag.
                if (!token.startsWith("--")) {
                    f.problems.add("unexpected argument '" + token + "'");
                    continue;
                }
                // The key is lowercased, so "--APPLY" and "--apply" are the same switch.
                String key = token.substring(2).toLowerCase(Locale.ROOT);
                if (VALUE_KEYS.contains(key)) {
                    // A value flag consumes the next token only when that token is not itself a flag.
                    // Otherwise it is missing its value — and we must NOT swallow the flag as the value.
                    if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                        if (f.values.containsKey(key)) {
                            f.problems.add("duplicate flag '--" + key + "'");
                        }
                        // The pre-increment consumes the value token, so the loop resumes after
                        // it.
                        f.values.put(key, args[++i]);
                    } else {
                        // The following token is not consumed and is processed as its own flag on
                        // the next pass; a value flag as the final word also lands here.
                        f.problems.add("--" + key + " needs a value");
                    }
                } else if (BOOLEAN_KEYS.contains(key)) {
                    if (!f.booleans.add(key)) {
                        f.problems.add("duplicate flag '--" + key + "'");
                    }
                } else {
                    f.problems.add("unknown flag '" + token + "'");
                }
            }
            // The two offline source flags are mutually exclusive; this is checked once after the
            // whole scan.
            if (f.values.containsKey("offline-uuid") && f.values.containsKey("offline-name")) {
                f.problems.add("use only one of --offline-uuid or --offline-name");
            }
            return f;
        }

        boolean has(String key) {
            return booleans.contains(key);
        }

        String value(String key) {
            return values.get(key);
        }

        /** First of {@code keys} that is present as a value flag (in the order given), or null. */
        String firstOf(String... keys) {
            for (String key : keys) {
                if (values.containsKey(key)) {
                    return key;
                }
            }
            return null;
        }

        boolean hasProblems() {
            return !problems.isEmpty();
        }

        /**
         * Returns the internal list itself rather than a copy.
         */
        List<String> problems() {
            return problems;
        }
    }

    // ---- tab-completion ---------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Unauthorised senders get an empty list for every position, matching the permission check
        // in onCommand.
        if (!sender.hasPermission(PERMISSION) || args.length == 0) {
            return new ArrayList<>();
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            // The first word is completed from the fixed subcommand list; every later position
            // depends on that word.
            return filter(Arrays.asList("status", "check", "lookup", "cache", "migrate", "migrate-uuid", "reload", "help"), args[0]);
        }
        if (sub.equals("lookup") && args.length == 2) {
            return filter(lookupIds(), args[1]);
        }
        if (sub.equals("cache")) {
            return completeCache(args);
        }
        if (sub.equals("migrate")) {
            // args[1] is the name; once it is typed, args[2]+ are flags. Flag names are
            // shown plainly; after a value flag we instead suggest realistic values for it
            // (pending offline names for --offline-name, pending offline UUIDs for
            // --offline-uuid, cached/known online UUIDs for --online-uuid).
            if (args.length == 2) {
                return filter(migratableNames(), args[1]);
            }
            // The word before the one being typed decides the mode: after a value flag the
            // suggestions are values for it, otherwise flag names.
            String valueFlag = args[args.length - 2].toLowerCase(Locale.ROOT);
            if (VALUE_FLAGS.contains(valueFlag)) {
                return filter(migrateValueSuggestions(valueFlag), args[args.length - 1]);
            }
            return filter(MIGRATE_FLAGS, args[args.length - 1]);
        }
        if (sub.equals("migrate-uuid")) {
            // migrate-uuid suggests pending offline UUIDs as source, candidate online UUIDs as
            // target, then only the three switch flags.
            if (args.length == 2) {
                return filter(pendingOfflineUuids(), args[1]);
            }
            if (args.length == 3) {
                return filter(onlineTargetUuids(), args[2]);
            }
            return filter(UUID_MIGRATE_FLAGS, args[args.length - 1]);
        }
        return new ArrayList<>();
    }

    /**
     * Shared by the flag-error reply in doMigrateByName and by completion, so the help text and
     * suggestions list the same flags.
     */
    private static final List<String> MIGRATE_FLAGS =
            Arrays.asList("--apply", "--overwrite", "--remove-source", "--online-uuid", "--offline-uuid", "--offline-name");
    /** Value-taking flags on {@code /idb migrate} (mirrors {@link Flags#VALUE_KEYS} as completion tokens). */
    private static final java.util.Set<String> VALUE_FLAGS = java.util.Set.of("--online-uuid", "--offline-uuid", "--offline-name");
    /**
     * Only the switches, since migrate-uuid rejects every value flag.
     */
    private static final List<String> UUID_MIGRATE_FLAGS = Arrays.asList("--apply", "--overwrite", "--remove-source");

    // ---- cache completions ------------------------------------------------

    /**
     * Tab-completion for {@code /idb cache}.
     *
     * <ul>
     *   <li>3 args ({@code cache add <word>}) — only {@code java} is completable.</li>
     *   <li>6 args ({@code cache add java <name> <uuid> <word>}) — only {@code --force} is accepted.</li>
     * </ul>
     */
    private List<String> completeCache(String[] args) {
        // The action word is completed first; deeper positions are completed only for the shapes
        // the cache handlers accept.
        if (args.length == 2) {
            return filter(Arrays.asList("list", "add", "remove"), args[1]);
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        if (args.length == 3) {
            return switch (action) {
                case "list" -> filter(Arrays.asList("all", "java", "offline", "bedrock"), args[2]);
                case "add" -> filter(Arrays.asList("java"), args[2]);
                case "remove" -> filter(Arrays.asList("java", "offline", "bedrock"), args[2]);
                default -> new ArrayList<>();
            };
        }
        // cache remove <type> <id> — complete the id for that type
        if (args.length == 4 && action.equals("remove")) {
            // An unknown type word yields no suggestions rather than an error.
            CacheType type = CacheType.from(args[2]);
            return type != null ? filter(idsFor(type), args[3]) : new ArrayList<>();
        }
        // cache add java <name> <uuid> <word> — suggest --force
        if (action.equals("add") && args.length == 6) {
            // Only the sixth position after "add" is completed; the name and UUID positions get no
            // suggestions.
            return filter(Arrays.asList("--force"), args[5]);
        }
        return new ArrayList<>();
    }

    /** Ids {@code /idb cache remove <type>} accepts for the given cache. */
    private List<String> idsFor(CacheType type) {
        // Java and offline entries contribute their names; bedrock entries always contribute the
        // XUID and add the name only when one is stored.
        List<String> ids = new ArrayList<>();
        switch (type) {
            case JAVA -> {
                for (KnownPlayer kp : identity.allKnown()) ids.add(kp.getName());
            }
            case OFFLINE -> {
                for (OfflineIdentity oi : identity.allOffline()) ids.add(oi.getName());
            }
            case BEDROCK -> {
                for (BedrockIdentity bi : identity.allBedrock()) {
                    ids.add(bi.getXuid());                                 // always removable
                    if (bi.getName() != null) ids.add(bi.getName());
                }
            }
        }
        return ids;
    }

    /** Candidate names/UUIDs for {@code /idb lookup}: every cached identity. */
    private List<String> lookupIds() {
        // The set keeps first-seen order and drops duplicates: known names, then offline names,
        // then bedrock names and XUIDs.
        LinkedHashSet<String> ids = new LinkedHashSet<>(knownNames());
        for (OfflineIdentity oi : identity.allOffline()) {
            if (oi.getName() != null) ids.add(oi.getName());
        }
        for (BedrockIdentity bi : identity.allBedrock()) {
            if (bi.getName() != null) ids.add(bi.getName());
            ids.add(bi.getXuid());
        }
        return new ArrayList<>(ids);
    }

    /** Names of players in the known-players cache. */
    private List<String> knownNames() {
        List<String> names = new ArrayList<>();
        for (KnownPlayer kp : identity.allKnown()) names.add(kp.getName());
        return names;
    }

    /**
     * Names worth offering for {@code /idb migrate}: pending (not yet migrated)
     * offline records first, then known players.
     */
    private List<String> migratableNames() {
        // Pending offline names come first, then known names; the set removes names that appear in
        // both.
        LinkedHashSet<String> names = new LinkedHashSet<>(pendingOfflineNames());
        names.addAll(knownNames());
        return new ArrayList<>(names);
    }

    /** Dispatches value-flag completion to the matching value source. */
    private List<String> migrateValueSuggestions(String valueFlag) {
        // Flags without a value source fall to the default and get no suggestions.
        return switch (valueFlag) {
            case "--offline-name" -> pendingOfflineNames();
            case "--offline-uuid" -> pendingOfflineUuids();
            case "--online-uuid" -> onlineTargetUuids();
            default -> new ArrayList<>();
        };
    }

    /** Names of pending (not yet migrated) offline records — applicable to {@code --offline-name}. */
    private List<String> pendingOfflineNames() {
        // Migrated records and records without a name are left out.
        List<String> names = new ArrayList<>();
        for (OfflineIdentity oi : identity.allOffline()) {
            if (!oi.isMigrated() && oi.getName() != null) names.add(oi.getName());
        }
        return names;
    }

    /** UUIDs of pending (not yet migrated) offline records — applicable to {@code --offline-uuid}. */
    private List<String> pendingOfflineUuids() {
        // Only records not yet migrated are offered as migration sources.
        List<String> ids = new ArrayList<>();
        for (OfflineIdentity oi : identity.allOffline()) {
            if (!oi.isMigrated()) ids.add(oi.getOfflineUuid().toString());
        }
        return ids;
    }

    /** Candidate online UUIDs for {@code --online-uuid} and {@code migrate-uuid} target. */
    private List<String> onlineTargetUuids() {
        // Pending records' resolved targets come first, then every known player's online UUID,
        // with duplicates removed.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (OfflineIdentity oi : identity.allOffline()) {
            if (!oi.isMigrated() && oi.getResolvedOnlineUuid() != null) {
                ids.add(oi.getResolvedOnlineUuid().toString());
            }
        }
        for (KnownPlayer kp : identity.allKnown()) {
            ids.add(kp.getOnlineUuid().toString());
        }
        return new ArrayList<>(ids);
    }

    /**
     * Case-insensitive prefix match that keeps the original casing and order; an empty prefix
     * returns every option.
     */
    private static List<String> filter(Collection<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(o);
            }
        }
        return out;
    }
}
