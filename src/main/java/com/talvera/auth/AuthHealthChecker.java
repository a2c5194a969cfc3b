package com.talvera.auth;

import com.talvera.config.PluginConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Probes the configured authentication/session endpoints and reports whether
 * the auth provider is healthy.
 *
 * <p>Every endpoint is checked concurrently. A probe counts as reachable if it
 * gets any HTTP response, even an error status, which separates "auth is down"
 * from "auth is reachable but answering with an unhealthy status".</p>
 */
public final class AuthHealthChecker {

    /** Upper bound on endpoints probed concurrently. */
    private static final int MAX_PROBE_THREADS = 8;

    /**
     * The client runs its HTTP work on httpPool while probe tasks block in send on probePool.
     * Keeping the pools apart means blocked probe threads can never take the threads the client
     * needs to finish their own requests.
     */
    private final HttpClient client;
    private final ExecutorService probePool = Executors.newFixedThreadPool(MAX_PROBE_THREADS,
            daemonThreadFactory("TalveRa-auth-probe-"));

    /** Separate pool the {@link #client} runs its HTTP round-trips on, apart from {@link #probePool}. */
    private final ExecutorService httpPool = Executors.newFixedThreadPool(MAX_PROBE_THREADS,
            daemonThreadFactory("TalveRa-auth-http-"));

    public AuthHealthChecker() {
        this.client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .executor(httpPool)
                .build();
    }

    /**
     * Daemon threads, so a probe still in flight cannot hold the JVM open at shutdown.
     */
    private static ThreadFactory daemonThreadFactory(String prefix) {
        AtomicInteger n = new AtomicInteger(1);
        return r -> {
            Thread t = new Thread(r, prefix + n.getAndIncrement());
            t.setDaemon(true);
            return t;
        };
    }

    /** Stops both pools, interrupting in-flight probes. Call on plugin disable so no checks linger. */
    public void shutdown() {
        // shutdownNow interrupts running probes. Later submissions are rejected and reported as
        // aborted.
        probePool.shutdownNow();
        httpPool.shutdownNow();
    }

    /**
     * Probes every endpoint (concurrently) and returns an aggregate report.
     * Blocking; call from an async thread, never the main thread.
     */
    public AuthReport check(List<PluginConfig.Endpoint> endpoints, int timeoutSeconds) {
        // An empty endpoint list yields no results and an UNKNOWN verdict.
        List<CompletableFuture<EndpointResult>> futures = new ArrayList<>(endpoints.size());
        for (PluginConfig.Endpoint ep : endpoints) {
            futures.add(submitProbe(ep, timeoutSeconds));
        }
        // Collect results in endpoint order.
        List<EndpointResult> results = new ArrayList<>(futures.size());
        // Futures and endpoints share indices, so each result is paired with its own endpoint.
        // join blocks until every probe has finished.
        for (int i = 0; i < futures.size(); i++) {
            results.add(resultOf(futures.get(i), endpoints.get(i)));
        }
        return new AuthReport(verdict(results), results, System.currentTimeMillis());
    }

    private CompletableFuture<EndpointResult> submitProbe(PluginConfig.Endpoint ep, int timeoutSeconds) {
        try {
            return CompletableFuture.supplyAsync(() -> probe(ep, timeoutSeconds), probePool);
        } catch (RejectedExecutionException ex) {
            // probePool is shutting down; report this endpoint as aborted instead of throwing.
            return CompletableFuture.completedFuture(aborted(ep));
        }
    }

    private static EndpointResult resultOf(CompletableFuture<EndpointResult> future,
                                           PluginConfig.Endpoint ep) {
        try {
            return future.join();
        } catch (CancellationException | CompletionException ex) {
            // A probe that was cancelled or failed still yields a result attributed to its endpoint.
            return aborted(ep);
        }
    }

    private static EndpointResult aborted(PluginConfig.Endpoint ep) {
        return new EndpointResult(ep.name, ep.url, ep.critical, false, -1, 0L,
                "check aborted (plugin shutting down)", false);
    }

    /**
     * Any failure, including a timeout, gives an unreachable result with status -1 and the elapsed
     * time. Latency is whole milliseconds, e.g. 250,400,000 ns gives 250 ms.
     */
    private EndpointResult probe(PluginConfig.Endpoint ep, int timeoutSeconds) {
        long start = System.nanoTime();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(ep.url))
                    .timeout(Duration.ofSeconds(timeoutSeconds))
                    .header("User-Agent", "TalveRa")
                    .GET()
                    .build();
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            long latencyMs = (System.nanoTime() - start) / 1_000_000L;
            int code = response.statusCode();
            return new EndpointResult(ep.name, ep.url, ep.critical, true, code, latencyMs,
                    null, ep.isHealthyStatus(code));
        } catch (Exception ex) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the pool
            // thread still sees the shutdown.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            long latencyMs = (System.nanoTime() - start) / 1_000_000L;
            String message = ex.getClass().getSimpleName()
                    + (ex.getMessage() != null ? ": " + ex.getMessage() : "");
            return new EndpointResult(ep.name, ep.url, ep.critical, false, -1, latencyMs,
                    message, false);
        }
    }

    /**
     * Only critical endpoints count. With three critical endpoints, 3 ok gives HEALTHY. One
     * answering 503 and the rest unreachable gives DEGRADED, since an error status still counts as
     * reachable. All three unreachable gives DOWN.
     */
    private AuthReport.Verdict verdict(List<EndpointResult> results) {
        int criticalTotal = 0;
        int criticalOk = 0;
        int criticalReachable = 0;
        for (EndpointResult r : results) {
            if (!r.critical) {
                continue;
            }
            criticalTotal++;
            if (r.isOk()) {
                criticalOk++;
            }
            if (r.reachable) {
                criticalReachable++;
            }
        }
        if (criticalTotal == 0) {
            return AuthReport.Verdict.UNKNOWN; // nothing configured to judge by
        }
        if (criticalOk == criticalTotal) {
            return AuthReport.Verdict.HEALTHY;
        }
        if (criticalReachable == 0) {
            return AuthReport.Verdict.DOWN;
        }
        return AuthReport.Verdict.DEGRADED;
    }
}
