package com.talvera;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A loopback HTTP server answering set paths with a fixed status and body, counting the requests. */
public final class HttpFixture implements AutoCloseable {

    private final HttpServer http;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public HttpFixture() throws IOException {
        // Port 0 picks a free port, and binding to loopback keeps it local; backlog 0 means the
        // system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.start();
    }

    /** Answers requests under {@code path} with the status and body (no body when null). */
    public HttpFixture answer(String path, int status, String body) {
        // Contexts match by path prefix, and hits are keyed by the context path, so every request
        // under "/session/" counts as one path.
        http.createContext(path, exchange -> {
            // Counted before responding, so a request counts even if writing the reply fails.
            hits.merge(path, 1, Integer::sum);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // -1 sends no body; 0 would announce a chunked body of unknown length instead.
            exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** A loopback URL nothing listens on. */
    public static String unreachableUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
