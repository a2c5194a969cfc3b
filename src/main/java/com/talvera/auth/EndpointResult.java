package com.talvera.auth;

/** The result of probing one endpoint. Immutable. */
public final class EndpointResult {

    public final String name;
    public final String url;
    public final boolean critical;
    /** Whether any HTTP response came back at all (even an error status). */
    public final boolean reachable;
    /**
     * -1 when no response came back.
     */
    public final int statusCode;
    /**
     * 0 for probes aborted before they ran.
     */
    public final long latencyMs;
    public final String error;
    private final boolean ok;

    public EndpointResult(String name, String url, boolean critical, boolean reachable,
                          int statusCode, long latencyMs, String error, boolean ok) {
        this.name = name;
        this.url = url;
        this.critical = critical;
        this.reachable = reachable;
        this.statusCode = statusCode;
        this.latencyMs = latencyMs;
        this.error = error;
        // An endpoint that never reached the server cannot be healthy, whatever the caller passed.
        this.ok = ok && reachable;
    }

    public boolean isOk() {
        return ok;
    }

    /** Short human-readable description for status menus and logs. */
    public String describe() {
        // Order matters: ok implies reachable, and a reachable endpoint that is not ok is shown
        // with its status instead of an error.
        if (isOk()) {
            return "OK (HTTP " + statusCode + ", " + latencyMs + "ms)";
        }
        if (reachable) {
            return "RESPONDING but HTTP " + statusCode + " (" + latencyMs + "ms)";
        }
        return "UNREACHABLE" + (error != null ? " - " + error : "");
    }
}
