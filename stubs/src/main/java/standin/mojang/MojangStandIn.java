// Stand-in for Mojang's profile and session API (not reachable here): answers from a profiles file on loopback.
package standin.mojang;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A small HTTP server on 127.0.0.1 that answers Mojang's name and UUID profile lookups from a file of
 * {@code <name> <uuid>} lines:
 * <ul>
 *   <li>GET /users/profiles/minecraft/&lt;name&gt; and /minecraft/profile/lookup/name/&lt;name&gt;:
 *       {@code {"id": "<undashed uuid>", "name": "<stored spelling>"}} for a case-insensitive match, else 404;</li>
 *   <li>GET /session/minecraft/profile/&lt;undashed uuid&gt;: the same body for a known UUID, else 204;</li>
 *   <li>anything else: 404.</li>
 * </ul>
 * Run: {@code java -cp <stubs server jar> standin.mojang.MojangStandIn <port> <profiles file>}.
 */
public final class MojangStandIn {

    private static final String[] NAME_PATHS = {"/users/profiles/minecraft/", "/minecraft/profile/lookup/name/"};
    private static final String SESSION_PATH = "/session/minecraft/profile/";

    private final Map<String, String> uuidByLowerName = new LinkedHashMap<>();
    private final Map<String, String> nameByUuid = new LinkedHashMap<>();
    private final HttpServer http;

    /** Reads the profiles file and starts answering on 127.0.0.1:{@code port} (0 picks a free port). */
    public MojangStandIn(int port, File profiles) throws IOException {
        for (String line : Files.readAllLines(profiles.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                String undashed = UUID.fromString(parts[1]).toString().replace("-", "");
                uuidByLowerName.put(parts[0].toLowerCase(Locale.ROOT), undashed);
                nameByUuid.put(undashed, parts[0]);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    /** The port it answers on. */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String uuid = null;
        int missing = 404;
        for (String prefix : NAME_PATHS) {
            if (path.startsWith(prefix)) {
                uuid = uuidByLowerName.get(path.substring(prefix.length()).toLowerCase(Locale.ROOT));
            }
        }
        if (path.startsWith(SESSION_PATH)) {
            String asked = path.substring(SESSION_PATH.length()).replace("-", "").toLowerCase(Locale.ROOT);
            uuid = nameByUuid.containsKey(asked) ? asked : null;
            missing = 204;
        }
        if (!"GET".equals(exchange.getRequestMethod()) || uuid == null) {
            exchange.sendResponseHeaders(missing, -1);
            exchange.close();
            return;
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("id", uuid);
        profile.addProperty("name", nameByUuid.get(uuid));
        byte[] body = profile.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: port and profiles file. Runs until the process ends. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: MojangStandIn <port> <profiles file of '<name> <uuid>' lines>");
            System.exit(2);
        }
        MojangStandIn standIn = new MojangStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Mojang stand-in answering on http://127.0.0.1:" + standIn.port()
                + " for " + standIn.nameByUuid.size() + " profile(s).");
    }
}
