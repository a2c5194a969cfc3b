/*
 * Tests the identity store's rules through the running plugin: the latest UUID to join under a
 * name owns it, an unreadable identities.yml is kept as it is, an offline record must carry the
 * UUID derived from its name, and the backfill stops at a rate limit. Some tests seed
 * identities.yml before starting.
 */
package com.talvera;

import static com.talvera.TestServer.ALICE;
import static com.talvera.TestServer.ERIN;
import static com.talvera.TestServer.UNLISTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talvera.util.UuidUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the identity store and the backfill, seen through the running plugin. */
class StoreRulesTest {

    @TempDir
    File dir;

    @Test
    void newestClaimOwnsAName() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // Alice joins under ALICE, then under ERIN, so the name is claimed twice.
            server.run("connect Alice " + ALICE).run("disconnect Alice").run("connect Alice " + ERIN);
            server.run("idb lookup Alice").await("Known online identity: Alice -> " + ERIN);
            server.stop();
            server.online(false).start();
            // In offline mode, the name maps to the newest claim, ERIN.
            server.run("connect Alice").await("Alice joined the game with UUID " + ERIN);
        }
    }

    @Test
    void unreadableIdentitiesArePreservedAndNeverOverwritten() throws Exception {
        File identities = new File(dir, "plugins/TalveRa/identities.yml");
        identities.getParentFile().mkdirs();
        // Invalid YAML seeded before the plugin first loads it.
        Files.writeString(identities.toPath(), "java: [broken\n");
        try (TestServer server = new TestServer(dir).start()) {
            server.await("Error occurred while enabling TalveRa");
            server.stop();
            // After a failed enable, stopping must not save over the file.
            server.await("Disabled without saving");
            assertEquals("java: [broken\n", Files.readString(identities.toPath()));
            String[] preserved = server.data.list((d, name) -> name.startsWith("identities.yml.corrupt-"));
            // The unreadable file is also copied aside under a corrupt- name.
            assertEquals("java: [broken\n", Files.readString(new File(server.data, preserved[0]).toPath()));
        }
    }

    @Test
    void offlineRecordNotDerivedFromItsNameIsRefused() throws Exception {
        File identities = new File(dir, "plugins/TalveRa/identities.yml");
        identities.getParentFile().mkdirs();
        // An offline record keyed by Alice's derived UUID but named Dave, so its key and name
        // disagree.
        Files.writeString(identities.toPath(), "offline:\n  " + UuidUtil.offlineUuid("Alice") + ":\n    name: Dave\n");
        try (TestServer server = new TestServer(dir).start()) {
            server.await("Refused to record temporary offline identity 'Dave'");
            // The refused record is not loaded, so the offline list is empty.
            server.run("idb cache list offline").await("No entries.");
        }
    }

    @Test
    void backfillStopsAtARateLimitAndMarksNothing() throws Exception {
        // Every request under /session/ gets a 429 with no body.
        try (HttpFixture mojang = new HttpFixture().answer("/session/", 429, null);
                TestServer server = new TestServer(dir).set("identity-resolution.api-base-url", mojang.url(""))) {
            server.worldFile("playerdata/" + ERIN + ".dat", "x");
            server.worldFile("playerdata/" + UNLISTED + ".dat", "x");
            server.start().await("Startup cache backfill hit a Mojang rate limit; stopping for now.");
            server.await("Startup cache backfill stopped early: 0 player(s) added, 0 UUID(s) marked unresolvable.");
            // A single request shows the backfill stops at the first 429 instead of retrying or
            // going on.
            assertEquals(1, mojang.hits("/session/"));
            server.stop();
            // Nothing was marked, so no ignored list is saved.
            assertFalse(server.identities().contains("ignored"));
        }
    }
}
