package com.talvera.bedrock;

import com.talvera.util.UuidUtil;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Bedrock identity capabilities, gated on Floodgate. Detection counter-checks the Geyser UUID
 * convention and a configurable username prefix. Floodgate data is read by reflection; when
 * Floodgate isn't present everything is gracefully disabled.
 */
public final class BedrockSupport {

    /** How a player was determined to be Bedrock. */
    public enum Detection {
        /** Confirmed by the Floodgate API, or the UUID has the Geyser Bedrock signature. */
        CONFIRMED,
        /** Only the configured username prefix matched (weaker — could collide). */
        NAME_HEURISTIC,
        /** Not detected as Bedrock. */
        NOT_BEDROCK
    }

    /**
     * What Floodgate knows about a Bedrock player. {@link #linkedJavaUuid} is {@code null} when no
     * linked Java account is known.
     */
    public static final class BedrockInfo {
        public final String xuid;
        public final UUID floodgateUuid;
        public final UUID linkedJavaUuid;
        public final String linkedJavaName;
        public final String username;
        public final boolean linked;
        /**
         * {@code true} when Floodgate reported the link state (a linked-player record was returned or
         * {@code isLinked()} gave a value); {@code false} when this lookup could not tell. Only
         * meaningful when {@link #linked} is false: "known not linked" is the absence of a link,
         * whereas "unknown" is the absence of information.
         */
        public final boolean linkStateKnown;

        public BedrockInfo(String xuid, UUID floodgateUuid, UUID linkedJavaUuid, String linkedJavaName,
                           String username, boolean linked, boolean linkStateKnown) {
            this.xuid = xuid;
            this.floodgateUuid = floodgateUuid;
            this.linkedJavaUuid = linkedJavaUuid;
            this.linkedJavaName = linkedJavaName;
            this.username = username;
            this.linked = linked;
            this.linkStateKnown = linkStateKnown;
        }
    }

    /**
     * The Java account a Floodgate player has linked, resolved through Floodgate's player-link API at
     * call time, together with the Java name and the XUID.
     */
    public static final class LinkedAccount {
        public final UUID javaUuid;
        public final String javaName;
        public final String xuid;

        public LinkedAccount(UUID javaUuid, String javaName, String xuid) {
            this.javaUuid = javaUuid;
            this.javaName = javaName;
            this.xuid = xuid;
        }
    }

    private final Plugin plugin;
    /**
     * Volatile so setUsernamePrefix() is seen by detect() calls on other threads.
     */
    private volatile String usernamePrefix;

    /**
     * The bound Floodgate API plus the per-method handles the hot paths need, replaced as one atomic
     * snapshot so a {@link #disable()} can never land between {@link #detect} "seeing" Floodgate and
     * its handles being nulled. A player whose Bedrock status is decided mid-disable simply falls
     * through to the UUID/username heuristics.
     */
    private static final class Binding {
        /**
         * A shared sentinel whose handles are all null. Every reader checks available before
         * touching them.
         */
        static final Binding UNBOUND = new Binding(false, null, null, null, null);
        final boolean available;
        final Object apiInstance;
        final java.lang.reflect.Method isFloodgatePlayer;
        final java.lang.reflect.Method getPlayer;
        final Object playerLink; // FloodgateApi.getPlayerLink(), may be null

        Binding(boolean available, Object apiInstance,
                java.lang.reflect.Method isFloodgatePlayer, java.lang.reflect.Method getPlayer,
                Object playerLink) {
            this.available = available;
            this.apiInstance = apiInstance;
            this.isFloodgatePlayer = isFloodgatePlayer;
            this.getPlayer = getPlayer;
            this.playerLink = playerLink;
        }
    }

    private volatile Binding binding = Binding.UNBOUND;

    public BedrockSupport(Plugin plugin, String usernamePrefix) {
        this.plugin = plugin;
        // A null prefix becomes "."; an empty prefix turns the name heuristic off.
        this.usernamePrefix = usernamePrefix == null ? "." : usernamePrefix;
    }

    /**
     * Resolves the Floodgate API by reflection. Safe to call when Floodgate may be absent. Binds
     * atomically: the new {@link Binding} is published with a single volatile write, never as
     * half-updated fields.
     */
    public void initialize() {
        // Reset first so a failed or partial re-initialisation leaves only the heuristics, never a
        // stale binding.
        this.binding = Binding.UNBOUND;
        var floodgatePlugin = plugin.getServer().getPluginManager().getPlugin("floodgate");
        if (floodgatePlugin == null) {
            return; // Floodgate not installed; Bedrock detection limited to the heuristics.
        }
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object apiInstance = apiClass.getMethod("getInstance").invoke(null);
            // The API instance can be null; the binding then stays unbound.
            if (apiInstance == null) {
                return;
            }
            java.lang.reflect.Method isFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
            java.lang.reflect.Method getPlayer = apiClass.getMethod("getPlayer", UUID.class);
            Object playerLink = null;
            // The player-link API is optional. Failing to get it leaves playerLink null, so
            // linking reports "unavailable" while detection still works.
            try {
                playerLink = apiClass.getMethod("getPlayerLink").invoke(apiInstance);
            } catch (Throwable ignore) {
                // no player-link API available
            }
            // Published only after every handle has been resolved, as one volatile write.
            Binding bound = new Binding(true, apiInstance, isFloodgatePlayer, getPlayer, playerLink);
            this.binding = bound;
            plugin.getLogger().info("Floodgate detected - Bedrock identity support enabled"
                    + (isLinkingEnabled(bound) ? " (account linking " + linkingDescription(bound) + ")." : "."));
        } catch (Throwable t) {
            this.binding = Binding.UNBOUND;
            plugin.getLogger().log(Level.FINE,
                    "Floodgate present but its API could not be bound; falling back to heuristic Bedrock detection.", t);
        }
    }

    /** Whether the Floodgate API is currently bound (rather than the heuristic-only fallback). */
    public boolean isFloodgateAvailable() {
        return binding.available;
    }

    /**
     * Releases the bound Floodgate API (e.g. on plugin disable), dropping the references to the API
     * instance and the reflected {@code Method} objects.
     */
    public void disable() {
        this.binding = Binding.UNBOUND;
    }

    public void setUsernamePrefix(String usernamePrefix) {
        this.usernamePrefix = usernamePrefix == null ? "." : usernamePrefix;
    }

    /**
     * Layered Bedrock detection for a joining (uuid, name): Floodgate API first, then the Geyser UUID
     * signature, then the username prefix. The first two are authoritative; the prefix alone is a weak
     * signal we surface so callers can decide to double-check.
     */
    public Detection detect(UUID uuid, String name) {
        // The volatile field is read once, so every later use in this call comes from the same
        // snapshot.
        Binding b = binding;
        if (b.available && uuid != null) {
            try {
                Object r = b.isFloodgatePlayer.invoke(b.apiInstance, uuid);
                // Boolean.TRUE.equals() treats null or non-Boolean results as "no". A "no" from
                // Floodgate does not override the UUID signature check below.
                if (Boolean.TRUE.equals(r)) {
                    return Detection.CONFIRMED;
                }
            } catch (Throwable ignore) {
                // fall through to the heuristics below
            }
        }
        if (UuidUtil.isBedrockStyle(uuid)) {
            return Detection.CONFIRMED;
        }
        String prefix = usernamePrefix;
        // An empty prefix would match every name, so it disables this heuristic.
        if (name != null && !prefix.isEmpty() && name.startsWith(prefix)) {
            return Detection.NAME_HEURISTIC;
        }
        return Detection.NOT_BEDROCK;
    }

    /** True for any positive detection (confirmed or name-heuristic). */
    public boolean isBedrock(UUID uuid, String name) {
        return detect(uuid, name) != Detection.NOT_BEDROCK;
    }

    /** Reads what Floodgate knows about a Bedrock Floodgate UUID through its {@code getPlayer} API. */
    public Optional<BedrockInfo> lookup(UUID uuid) {
        Binding b = binding;
        if (!b.available || uuid == null) {
            return Optional.empty();
        }
        try {
            Object fp = b.getPlayer.invoke(b.apiInstance, uuid);
            if (fp == null) {
                return Optional.empty();
            }
            String xuid = invokeString(fp, "getXuid");
            UUID floodgateUuid = invokeUuid(fp, "getJavaUniqueId");
            String username = invokeString(fp, "getJavaUsername");
            // Falls back to getUsername() when getJavaUsername() is missing or returns null.
            if (username == null) {
                username = invokeString(fp, "getUsername");
            }
            UUID linkedJavaUuid = null;
            String linkedJavaName = null;
            // The player counts as linked if a linked Java UUID is found or isLinked() reports true.
            Boolean apiLinked = invokeBoolean(fp, "isLinked");
            Object linkedPlayer = invokeObject(fp, "getLinkedPlayer");
            if (linkedPlayer != null) {
                linkedJavaUuid = invokeUuid(linkedPlayer, "getJavaUniqueId");
                linkedJavaName = invokeString(linkedPlayer, "getJavaUsername");
            }
            // A record (getLinkedPlayer returned one) or an explicit isLinked() value means Floodgate
            // reported the link state; otherwise it's unknown.
            boolean linkStateKnown = (linkedPlayer != null) || (apiLinked != null);
            // Example: no linked record and isLinked() false gives linked=false with
            // linkStateKnown=true. Both missing gives linked=false with linkStateKnown=false.
            boolean linked = linkedJavaUuid != null || Boolean.TRUE.equals(apiLinked);
            return Optional.of(new BedrockInfo(xuid, floodgateUuid, linkedJavaUuid, linkedJavaName,
                    username, linked, linkStateKnown));
        } catch (Throwable t) {
            plugin.getLogger().log(Level.FINE, "Floodgate lookup failed for " + uuid, t);
            return Optional.empty();
        }
    }

    /** True if Floodgate's account linking is available and enabled. */
    public boolean isLinkingEnabled() {
        return isLinkingEnabled(binding);
    }

    private static boolean isLinkingEnabled(Binding b) {
        if (!b.available || b.playerLink == null) {
            return false;
        }
        Object r = invokeObject(b.playerLink, "isEnabled");
        // Falls back to isEnabledAndAllowed() when isEnabled() is missing, fails or returns null.
        if (r == null) {
            r = invokeObject(b.playerLink, "isEnabledAndAllowed");
        }
        // A null or non-Boolean result counts as disabled.
        return (r instanceof Boolean) && (Boolean) r;
    }

    /** The {@code isEnabledAndAllowed} state: linking on AND new links permitted (vs. existing-only). */
    private static boolean isNewLinkingAllowed(Binding b) {
        // Only called after the availability and null checks in linkingDescription(), so
        // playerLink is non-null here.
        Object r = invokeObject(b.playerLink, "isEnabledAndAllowed");
        return (r instanceof Boolean) && (Boolean) r;
    }

    /**
     * Human-readable linking scope: "global" or "local" (optionally noting that new links are
     * disabled), "disabled", or "unavailable".
     */
    public String linkingDescription() {
        return linkingDescription(binding);
    }

    private static String linkingDescription(Binding b) {
        if (!b.available || b.playerLink == null) {
            return "unavailable";
        }
        if (!isLinkingEnabled(b)) {
            return "disabled";
        }
        // The mode is inferred from the implementation class's simple name: anything containing
        // "global" is global, everything else is local.
        String impl = b.playerLink.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
        String mode = impl.contains("global") ? "global" : "local";
        if (!isNewLinkingAllowed(b)) {
            mode += " (new links disabled)"; // existing links still readable; can't create new ones
        }
        return mode;
    }

    /**
     * Asks Floodgate's player-link API for the Java account linked to this Bedrock player, waiting at
     * most {@code timeoutSeconds} (at least one second). Empty when no link exists or the lookup fails.
     */
    public Optional<LinkedAccount> resolveLink(UUID floodgateUuid, int timeoutSeconds) {
        Binding b = binding;
        if (!b.available || b.playerLink == null || floodgateUuid == null) {
            return Optional.empty();
        }
        // Captured once so the whole resolution uses a single player-link object.
        Object playerLink = b.playerLink;
        try {
            // The player-link object's class may be non-public, so the method is resolved through
            // accessibleMethod().
            java.lang.reflect.Method m = accessibleMethod(playerLink.getClass(), "getLinkedPlayer", UUID.class);
            if (m == null) {
                return Optional.empty();
            }
            Object future = m.invoke(playerLink, floodgateUuid);
            // Any return value that is not a future is treated as "no link".
            if (!(future instanceof CompletableFuture<?>)) {
                return Optional.empty();
            }
            // Waits at least one second, so a timeout of 0 or less still waits 1 s. A timeout
            // throws, and the broad catch below turns it into an empty result.
            Object linked = ((CompletableFuture<?>) future).get(Math.max(1, timeoutSeconds), TimeUnit.SECONDS);
            if (linked == null) {
                return Optional.empty();
            }
            UUID javaUuid = invokeUuid(linked, "getJavaUniqueId");
            // A link record without a Java UUID is treated as no link.
            if (javaUuid == null) {
                return Optional.empty();
            }
            String javaName = invokeString(linked, "getJavaUsername");
            return Optional.of(new LinkedAccount(javaUuid, javaName, xuidOf(linked)));
        } catch (InterruptedException ex) {
            // Restore the interrupt flag and report no answer.
            Thread.currentThread().interrupt();
            plugin.getLogger().log(Level.FINE, "Floodgate link resolution interrupted for " + floodgateUuid, ex);
            return Optional.empty();
        } catch (Throwable t) {
            plugin.getLogger().log(Level.FINE, "Floodgate link resolution failed for " + floodgateUuid, t);
            return Optional.empty();
        }
    }

    /** Derives the Floodgate UUID for a Bedrock XUID: the xuid value in the least-significant 64 bits. */
    public static Optional<UUID> floodgateUuidForXuid(String xuid) {
        if (xuid == null || xuid.isEmpty()) {
            return Optional.empty();
        }
        try {
            // The XUID is parsed as unsigned decimal into the low 64 bits with zero high bits. For
            // example, "123" becomes 00000000-0000-0000-0000-00000000007b. Whitespace-only,
            // negative or too-large input gives an empty result.
            return Optional.of(new UUID(0L, Long.parseUnsignedLong(xuid.trim())));
        } catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }

    /** Best-effort XUID read from a Floodgate LinkedPlayer (its bedrockId may be a long or a String). */
    private static String xuidOf(Object linkedPlayer) {
        Object id = invokeObject(linkedPlayer, "getBedrockId");
        // String.valueOf() turns a numeric id into its decimal text and leaves a String as it is.
        return id == null ? null : String.valueOf(id);
    }

    /**
     * Any failure, including a missing method, yields null, so callers cannot tell "absent" from
     * "returned null".
     */
    private static Object invokeObject(Object target, String method) {
        try {
            java.lang.reflect.Method m = accessibleMethod(target.getClass(), method);
            return m != null ? m.invoke(target) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves a public (possibly inherited) method via reflection so it can be invoked on non-public
     * implementation classes. Prefers the method as declared on a {@code public} type; falls back to
     * {@code setAccessible(true)} otherwise. Returns {@code null} if it can't be resolved.
     */
    static java.lang.reflect.Method accessibleMethod(Class<?> type, String name, Class<?>... paramTypes) {
        try {
            // getMethod() throws when the method is absent; the catch below turns that into null.
            java.lang.reflect.Method m = type.getMethod(name, paramTypes); // public members, incl. inherited
            if (java.lang.reflect.Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                return m; // declared on a public type/interface -> already accessible
            }
            // A Method whose declaring class is non-public cannot be invoked from this package
            // without access rights, so the same method as declared on a public supertype is
            // preferred.
            java.lang.reflect.Method viaPublicType = publicDeclaration(type, name, paramTypes);
            if (viaPublicType != null) {
                return viaPublicType; // same method as declared on a public supertype
            }
            // setAccessible() can itself throw; the catch then returns null.
            m.setAccessible(true); // declared on a non-public class (e.g. an impl class)
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    private static java.lang.reflect.Method publicDeclaration(Class<?> type, String name, Class<?>... paramTypes) {
        if (type == null) {
            return null;
        }
        // Only public types are accepted. Interfaces are searched before the superclass, and the
        // recursion ends when the superclass is null.
        if (java.lang.reflect.Modifier.isPublic(type.getModifiers())) {
            try {
                java.lang.reflect.Method m = type.getMethod(name, paramTypes);
                // getMethod() on a public type can still return a method declared on a non-public
                // superclass, so the declaring class is checked again.
                if (java.lang.reflect.Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                    return m;
                }
            } catch (NoSuchMethodException ignored) {
                // not declared here; keep looking up the hierarchy
            }
        }
        for (Class<?> iface : type.getInterfaces()) {
            java.lang.reflect.Method m = publicDeclaration(iface, name, paramTypes);
            if (m != null) {
                return m;
            }
        }
        return publicDeclaration(type.getSuperclass(), name, paramTypes);
    }

    private static String invokeString(Object target, String method) {
        Object o = invokeObject(target, method);
        return o == null ? null : o.toString();
    }

    private static Boolean invokeBoolean(Object target, String method) {
        Object o = invokeObject(target, method);
        // A missing or non-Boolean result is null, meaning "no answer", which is kept separate
        // from false.
        return (o instanceof Boolean) ? (Boolean) o : null;
    }

    private static UUID invokeUuid(Object target, String method) {
        Object o = invokeObject(target, method);
        return (o instanceof UUID) ? (UUID) o : null;
    }
}
