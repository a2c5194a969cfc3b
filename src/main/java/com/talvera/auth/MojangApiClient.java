/*
 * Resolves a Java username to a profile by trying each lookup URL template in turn, and looks up a
 * profile by UUID through the session profile URL. Both paths go through lookup, which sends a GET
 * on a bounded pool of daemon threads and maps the HTTP status to a LookupOutcome. Only a 200 body
 * that parses into a JSON object with a valid id and name becomes a Profile. Send failures are
 * caught and become ERROR instead of propagating.
 */
package com.talvera.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvera.util.MinecraftNames;
import com.talvera.util.UuidUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Minimal Mojang API client: resolves a Java username to its profile, and looks up
 * a profile by UUID.
 */
public final class MojangApiClient {

    /** Upper bound on concurrent HTTP round-trips. */
    private static final int MAX_HTTP_THREADS = 4;

    /**
     * Tried in this order by resolveName; the second template is queried only when the first
     * yields neither a profile nor a not-found answer.
     */
    private static final String[] LOOKUP_TEMPLATES = {
            "https://api.minecraftservices.com/minecraft/profile/lookup/name/%s",
            "https://api.mojang.com/users/profiles/minecraft/%s"
    };

    private static final String SESSION_PROFILE_URL =
            "https://sessionserver.mojang.com/session/minecraft/profile/%s";

    private final HttpClient client;
    /** Dedicated, bounded pool the {@link #client} runs its HTTP round-trips on. */
    private final ExecutorService httpExecutor = Executors.newFixedThreadPool(MAX_HTTP_THREADS, daemonThreadFactory());

    /**
     * Cloned in the constructor, so a caller that later changes its own array cannot alter the
     * lookup order.
     */
    private final String[] lookupTemplates;
    private final String sessionProfileUrl;

    public static final class Profile {
        public final UUID uuid;
        public final String name;

        public Profile(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    public enum LookupOutcome {
        RESOLVED,
        NOT_FOUND,
        RATE_LIMITED,
        ERROR
    }

    /**
     * profile is set only by resolved(); outcomes built through of() always carry a null profile.
     */
    public static final class ProfileLookup {
        public final LookupOutcome outcome;
        public final Profile profile;

        private ProfileLookup(LookupOutcome outcome, Profile profile) {
            this.outcome = outcome;
            this.profile = profile;
        }

        static ProfileLookup of(LookupOutcome outcome) {
            return new ProfileLookup(outcome, null);
        }

        static ProfileLookup resolved(Profile profile) {
            return new ProfileLookup(LookupOutcome.RESOLVED, profile);
        }
    }

    public MojangApiClient() {
        this(LOOKUP_TEMPLATES, SESSION_PROFILE_URL);
    }

    /** A client whose name lookups use {@code lookupTemplates} and UUID lookups {@code sessionProfileUrl}. */
    public MojangApiClient(String[] lookupTemplates, String sessionProfileUrl) {
        client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .executor(httpExecutor)
                .build();
        this.lookupTemplates = lookupTemplates.clone();
        this.sessionProfileUrl = sessionProfileUrl;
    }

    /** Daemon threads, so an in-flight lookup can never hold the JVM open at shutdown. */
    private static ThreadFactory daemonThreadFactory() {
        AtomicInteger n = new AtomicInteger(1);
        return r -> {
            Thread t = new Thread(r, "TalveRa-mojang-http-" + n.getAndIncrement());
            t.setDaemon(true);
            return t;
        };
    }

    /** Stops the client's dedicated pool. Call on plugin disable; safe to call more than once. */
    public void shutdown() {
        httpExecutor.shutdownNow();
    }

    /**
     * An invalid name returns empty without any request. NOT_FOUND from any template stops the
     * loop at once, while RATE_LIMITED or ERROR moves on to the next template. For example, a 429
     * from the first template followed by a valid 200 from the second yields that profile. If
     * every template fails, the result is also empty, so callers cannot tell not-found from
     * failure.
     */
    public Optional<Profile> resolveName(String name, int timeoutSeconds) {
        if (!MinecraftNames.isJavaUsername(name)) {
            return Optional.empty();
        }

        // The template's %s is filled with the URL-encoded form of the name, not the raw name.
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8);
        for (String template : lookupTemplates) {
            ProfileLookup result = lookup(String.format(template, encoded), timeoutSeconds, true);
            if (result.outcome == LookupOutcome.RESOLVED) {
                return Optional.of(result.profile);
            }
            if (result.outcome == LookupOutcome.NOT_FOUND) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * A null UUID short-circuits to NOT_FOUND without sending any request.
     */
    public ProfileLookup lookupProfileByUuid(UUID uuid, int timeoutSeconds) {
        if (uuid == null) {
            return ProfileLookup.of(LookupOutcome.NOT_FOUND);
        }
        // The session URL receives the 32 hex digits without dashes, so a 36-character dashed UUID
        // becomes 32 characters.
        return lookup(String.format(sessionProfileUrl, uuid.toString().replace("-", "")),
                timeoutSeconds, false);
    }

    /**
     * badRequestMeansNotFound is true only for name lookups, so a 400 on a UUID lookup counts as
     * ERROR rather than NOT_FOUND.
     */
    private ProfileLookup lookup(String url, int timeoutSeconds, boolean badRequestMeansNotFound) {
        HttpResponse<String> response = send(url, timeoutSeconds);
        if (response == null) {
            return ProfileLookup.of(LookupOutcome.ERROR);
        }
        int status = response.statusCode();
        if (status == 429) {
            return ProfileLookup.of(LookupOutcome.RATE_LIMITED);
        }
        // 204 and 404 both mean no such profile exists.
        if (status == 204 || status == 404 || (status == 400 && badRequestMeansNotFound)) {
            return ProfileLookup.of(LookupOutcome.NOT_FOUND);
        }
        if (status != 200) {
            return ProfileLookup.of(LookupOutcome.ERROR);
        }
        // A 200 whose body cannot be turned into a Profile is reported as ERROR, not NOT_FOUND.
        return parseProfile(response.body())
                .map(ProfileLookup::resolved)
                .orElseGet(() -> ProfileLookup.of(LookupOutcome.ERROR));
    }

    private HttpResponse<String> send(String url, int timeoutSeconds) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header("User-Agent", "TalveRa")
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception ex) {
            // Restores the interrupt flag, so the calling thread still sees the interrupt after
            // this method returns null.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    private static Optional<Profile> parseProfile(String body) {
        if (body == null || body.isBlank()) {
            return Optional.empty();
        }
        JsonObject obj;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) {
                return Optional.empty();
            }
            obj = parsed.getAsJsonObject();
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
        UUID uuid = UuidUtil.parse(asString(obj, "id")).orElse(null);
        String name = asString(obj, "name");
        // Both id and name must be string fields. The id must parse and pass the online-style
        // check, and the name must be a valid Java username; otherwise the whole profile is
        // rejected.
        if (uuid == null || !UuidUtil.isOnlineStyle(uuid) || !MinecraftNames.isJavaUsername(name)) {
            return Optional.empty();
        }
        return Optional.of(new Profile(uuid, name));
    }

    private static String asString(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        // A missing key or a non-string value, such as a number, null or object, yields null.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()
                ? el.getAsString() : null;
    }
}
