package com.talvera;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.mojang.MojangStandIn;
import standin.server.StandInServer;

/**
 * Boots the stand-in Paper server in a folder, with TalveRa loaded from the classpath by its plugin.yml,
 * and a Mojang stand-in on a free loopback port that the written config.yml points lookups and
 * monitoring at.
 */
public final class TestServer implements AutoCloseable {

    /**
     * ALICE, DAVE and ERIN are version 4 UUIDs listed in profiles.txt.
     */
    public static final String ALICE = "2f0c8f9b-6a4e-4c1e-9a57-0e7f3c1d2b3a";
    public static final String DAVE = "6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
    public static final String ERIN = "5b7c1d2e-3f40-4a5b-9c6d-7e8f9a0b1c2d";
    /** A v4 UUID no profile has. */
    public static final String UNLISTED = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d";

    public final File dir;
    public final File data;
    public final File world;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Map<String, Object> overrides = new LinkedHashMap<>();
    private MojangStandIn mojang;
    private boolean writeConfig = true;
    private StandInServer server;
    /** Where the output of the last start or console line begins. */
    private int mark;

    public TestServer(File dir) throws Exception {
        this.dir = dir;
        this.data = new File(dir, "plugins/TalveRa");
        this.world = new File(dir, "world");
        File profiles = new File(dir, "profiles.txt");
        // This profile list is what the MojangStandIn answers lookups from; port 0 gives it a free
        // port.
        Files.writeString(profiles.toPath(), "Alice " + ALICE + "\nDave " + DAVE + "\nErin " + ERIN + "\n");
        mojang = new MojangStandIn(0, profiles);
        // server.properties is written here, so a start without online() runs in online mode.
        online(true);
    }

    /** Sets online-mode in server.properties, for the next start. */
    public TestServer online(boolean online) throws Exception {
        // This overwrites the whole file, so online-mode is the only property set.
        Files.writeString(new File(dir, "server.properties").toPath(), "online-mode=" + online + "\n");
        return this;
    }

    /** A config.yml setting for the next start (the bundled config.yml with these changes is written). */
    public TestServer set(String path, Object value) {
        // Overrides stay for every later start, and setting the same path again replaces its
        // value.
        overrides.put(path, value);
        return this;
    }

    /** Leaves plugins/TalveRa/config.yml as it is (or missing) at the next start. */
    public TestServer keepConfig() {
        writeConfig = false;
        return this;
    }

    public TestServer start() throws Exception {
        return start(false);
    }

    public TestServer start(boolean floodgate) throws Exception {
        if (writeConfig) {
            YamlConfiguration config = new YamlConfiguration();
            config.load(new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
            String base = "http://127.0.0.1:" + mojang.port();
            // The overrides below are applied after these settings, so a test can point
            // api-base-url elsewhere.
            config.set("identity-resolution.api-base-url", base);
            config.set("monitoring.endpoints", List.of(Map.of("name", "Mojang stand-in", "critical", true,
                    "url", base + "/users/profiles/minecraft/Alice")));
            // A zero delay keeps the startup backfill from pausing between lookups.
            config.set("startup-backfill.request-delay-millis", 0);
            for (Entry<String, Object> e : overrides.entrySet()) {
                config.set(e.getKey(), e.getValue());
            }
            config.save(new File(data, "config.yml"));
        }
        // Set before boot, so await after start sees boot output, not earlier runs.
        mark = output().length();
        server = StandInServer.start(dir, new PrintStream(output, true, StandardCharsets.UTF_8), floodgate,
                getClass().getClassLoader());
        return this;
    }

    /** Runs a console line and waits until it is done (a login included). */
    public TestServer run(String line) throws Exception {
        mark = output().length();
        // A login that isn't done within 20 seconds throws and fails the test.
        server.console(line).get(20, TimeUnit.SECONDS);
        return this;
    }

    /** Waits until the console shows the text, printed since the last start or console line. */
    public TestServer await(String text) throws InterruptedException {
        // 200 polls of 50 ms give roughly 10 seconds before failing.
        for (int i = 0; i < 200; i++) {
            // Searching only from mark means text printed earlier never satisfies a wait.
            if (output().substring(mark).contains(text)) {
                return this;
            }
            Thread.sleep(50);
        }
        // fail always throws; returning its result lets it stand as the last statement.
        return fail("Console never showed: " + text + "\n--- console ---\n" + output());
    }

    /** Whether the console showed the text since the last start or console line, without waiting. */
    public boolean printed(String text) {
        return output().substring(mark).contains(text);
    }

    public String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    public void stop() {
        server.stop();
    }

    /** Stops the Mojang stand-in, as an outage would. */
    public void stopMojang() {
        mojang.stop();
        // Cleared so close does not stop it a second time.
        mojang = null;
    }

    /** identities.yml as saved. */
    public YamlConfiguration identities() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // Reads the file on disk, so identities still only in memory are not seen; callers stop or
        // reload first.
        yaml.load(new File(data, "identities.yml"));
        return yaml;
    }

    /** Writes a file under the world folder. */
    public File worldFile(String path, String content) throws Exception {
        File file = new File(world, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Override
    public void close() {
        // server is null when start was never called.
        if (server != null) {
            server.stop();
        }
        if (mojang != null) {
            mojang.stop();
        }
    }
}
