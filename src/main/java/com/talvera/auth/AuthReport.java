package com.talvera.auth;

import java.util.List;

/** Aggregate result of one check cycle across all configured endpoints. */
public final class AuthReport {

    public enum Verdict {
        /** Every critical endpoint answered healthily - auth is fine. */
        HEALTHY,
        /** Not every critical endpoint is healthy, but at least one is reachable. */
        DEGRADED,
        /** Every critical endpoint is unreachable - the auth provider is down. */
        DOWN,
        /** No critical endpoints to judge by, or no check has run yet. */
        UNKNOWN
    }

    private final Verdict verdict;
    private final List<EndpointResult> results;
    private final long checkedAt;

    public AuthReport(Verdict verdict, List<EndpointResult> results, long checkedAt) {
        this.verdict = verdict;
        // Copied so later changes to the caller's list do not show through. List.copyOf throws on
        // null elements.
        this.results = List.copyOf(results);
        this.checkedAt = checkedAt;
    }

    /**
     * checkedAt 0 marks a report that no check produced. hasRun relies on this.
     */
    public static AuthReport unknown() {
        return new AuthReport(Verdict.UNKNOWN, List.of(), 0L);
    }

    public Verdict getVerdict() {
        return verdict;
    }

    public List<EndpointResult> getResults() {
        return results;
    }

    public long getCheckedAt() {
        return checkedAt;
    }

    /** Whether at least one real check has run. */
    public boolean hasRun() {
        // Real reports carry System.currentTimeMillis(), which is always above 0.
        return checkedAt > 0;
    }
}
