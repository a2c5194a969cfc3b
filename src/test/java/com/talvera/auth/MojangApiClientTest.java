/*
 * Drives MojangApiClient against an HttpFixture to fix how HTTP replies become lookup results.
 * UUID lookups use a client whose UUID URL template is a fixture path followed by %s. Name lookups
 * get two name URL templates, with the fixture's working /ok/ endpoint second, to see when the
 * client moves on to the next one.
 */
package com.talvera.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvera.HttpFixture;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** How HTTP answers map to lookup outcomes. */
class MojangApiClientTest {

    private static final UUID ALICE = UUID.fromString("2f0c8f9b-6a4e-4c1e-9a57-0e7f3c1d2b3a");
    /**
     * The body holds ALICE's UUID in undashed hex. The RESOLVED case and the name fallback both
     * expect it to be parsed back to ALICE.
     */
    private static final String ALICE_BODY = "{\"id\":\"2f0c8f9b6a4e4c1e9a570e7f3c1d2b3a\",\"name\":\"Alice\"}";

    /**
     * Builds a fresh client for each path. The finally block shuts it down even when the lookup
     * throws.
     */
    private static MojangApiClient.LookupOutcome byUuid(HttpFixture http, String path) {
        MojangApiClient client = new MojangApiClient(new String[0], http.url(path) + "%s");
        try {
            return client.lookupProfileByUuid(ALICE, 2).outcome;
        } finally {
            client.shutdown();
        }
    }

    @Test
    void uuidLookupOutcomes() throws Exception {
        try (HttpFixture http = new HttpFixture().answer("/limited/", 429, null).answer("/none/", 204, null)
                .answer("/bad/", 400, null).answer("/garbled/", 200, "{\"id\": ").answer("/ok/", 200, ALICE_BODY)) {
            // 429 maps to RATE_LIMITED and 204 to NOT_FOUND. 400 and a 200 with truncated JSON
            // both map to ERROR, and a 200 with a full profile maps to RESOLVED.
            assertEquals(MojangApiClient.LookupOutcome.RATE_LIMITED, byUuid(http, "/limited/"));
            assertEquals(MojangApiClient.LookupOutcome.NOT_FOUND, byUuid(http, "/none/"));
            assertEquals(MojangApiClient.LookupOutcome.ERROR, byUuid(http, "/bad/"));
            assertEquals(MojangApiClient.LookupOutcome.ERROR, byUuid(http, "/garbled/"));
            assertEquals(MojangApiClient.LookupOutcome.RESOLVED, byUuid(http, "/ok/"));
        }
    }

    private static java.util.Optional<MojangApiClient.Profile> byName(HttpFixture http, String first) {
        MojangApiClient client = new MojangApiClient(new String[] {http.url(first), http.url("/ok/%s")}, "");
        try {
            return client.resolveName("Alice", 2);
        } finally {
            client.shutdown();
        }
    }

    @Test
    void nameLookupStopsOnNotFoundAndFallsBackOnErrors() throws Exception {
        try (HttpFixture http = new HttpFixture().answer("/bad/", 400, null).answer("/missing/", 404, null)
                .answer("/down/", 503, null).answer("/ok/", 200, ALICE_BODY)) {
            // A 400 or a 404 from the first endpoint ends the lookup empty. Zero hits on /ok/
            // afterwards prove that neither case fell through. A 503 does fall through, and /ok/
            // then supplies ALICE.
            assertTrue(byName(http, "/bad/%s").isEmpty());
            assertTrue(byName(http, "/missing/%s").isEmpty());
            assertEquals(0, http.hits("/ok/"));
            assertEquals(ALICE, byName(http, "/down/%s").orElseThrow().uuid);
        }
    }
}
