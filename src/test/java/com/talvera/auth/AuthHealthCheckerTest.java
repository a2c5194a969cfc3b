/*
 * Checks how AuthHealthChecker turns per-endpoint results into one verdict, against an HttpFixture
 * that answers /ok with 200, /error with 500 and /empty with 204, plus an unreachable URL. Each
 * case builds Endpoint values from a name, a URL, a flag for whether the endpoint counts toward
 * the verdict, and a list of healthy statuses. Only the verdict of the report is compared.
 */
package com.talvera.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvera.HttpFixture;
import com.talvera.config.PluginConfig.Endpoint;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The verdict rules: only critical endpoints count, reachable-but-unhealthy is DEGRADED, healthy-statuses decide. */
class AuthHealthCheckerTest {

    private final AuthHealthChecker checker = new AuthHealthChecker();

    /**
     * Shuts the checker down after each test, because JUnit makes a new test instance and checker
     * for every test method.
     */
    @AfterEach
    void shutdown() {
        checker.shutdown();
    }

    /**
     * Runs one check over the given endpoints and keeps only the verdict, dropping the rest of the
     * report.
     */
    private AuthReport.Verdict verdict(Endpoint... endpoints) {
        return checker.check(List.of(endpoints), 2).getVerdict();
    }

    @Test
    void verdictsFollowCriticalEndpointsAndHealthyStatuses() throws Exception {
        try (HttpFixture http = new HttpFixture().answer("/ok", 200, "{}").answer("/error", 500, null)
                .answer("/empty", 204, null)) {
            Endpoint ok = new Endpoint("ok", http.url("/ok"), true, List.of());
            Endpoint failing = new Endpoint("error", http.url("/error"), true, List.of());
            Endpoint unreachable = new Endpoint("gone", HttpFixture.unreachableUrl(), true, List.of());
            Endpoint unreachableOptional = new Endpoint("optional", HttpFixture.unreachableUrl(), false, List.of());
            Endpoint okOptional = new Endpoint("optional ok", http.url("/ok"), false, List.of());

            // A counted 200 endpoint gives HEALTHY even beside an unreachable uncounted one. A
            // counted 500 gives DEGRADED. An unreachable counted endpoint gives DOWN, even beside
            // a healthy uncounted one. With no counted endpoint at all, the verdict is UNKNOWN.
            assertEquals(AuthReport.Verdict.HEALTHY, verdict(ok, unreachableOptional));
            assertEquals(AuthReport.Verdict.DEGRADED, verdict(ok, failing));
            assertEquals(AuthReport.Verdict.DOWN, verdict(unreachable, okOptional));
            assertEquals(AuthReport.Verdict.UNKNOWN, verdict(okOptional));

            // An empty list accepted 200 above, but List.of(204) accepts only 204, so a listed set
            // replaces what the empty list accepts.
            assertEquals(AuthReport.Verdict.HEALTHY,
                    verdict(new Endpoint("204 ok", http.url("/empty"), true, List.of(204))));
            assertEquals(AuthReport.Verdict.DEGRADED,
                    verdict(new Endpoint("200 not listed", http.url("/ok"), true, List.of(204))));
        }
    }
}
