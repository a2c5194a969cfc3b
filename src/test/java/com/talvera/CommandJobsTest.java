/*
 * Drives the /idb commands end to end: each test boots a TestServer in its own empty folder, types
 * console lines (player connects, "as" lines, "tab" lines) and waits for the console text they
 * should produce. Some tests then stop the server and read identities.yml or world files. The
 * loopback Mojang service knows only Alice, Dave and Erin, so Zed and UNLISTED resolve to nothing.
 * await only searches output printed since the last run or start, so each expectation has to
 * follow the line that causes it.
 */
package com.talvera;

import static com.talvera.TestServer.ALICE;
import static com.talvera.TestServer.DAVE;
import static com.talvera.TestServer.ERIN;
import static com.talvera.TestServer.UNLISTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvera.util.UuidUtil;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /idb commands, auth monitoring and the startup backfill, as an admin meets them. */
class CommandJobsTest {

    /**
     * Dave's offline-mode UUID, the one he joins with while the server runs in offline mode and so
     * the name of his outage files.
     */
    private static final String DAVE_OFFLINE = UuidUtil.offlineUuid("Dave").toString();

    /**
     * A fresh folder per test, so no config, identities or world files leak from one test into
     * another.
     */
    @TempDir
    File dir;

    @Test
    void checkFollowsMojangAndOpsAreShownTheAdvisory() throws Exception {
        // Closing the TestServer stops both the game server and the Mojang service, even when an
        // assertion fails.
        try (TestServer server = new TestServer(dir).start()) {
            server.run("idb check").await("Overall: HEALTHY");
            // Nothing listens on the monitored endpoint after this, and that endpoint is written
            // as critical, so the next check reports DOWN.
            server.stopMojang();
            server.run("idb check").await("Overall: DOWN");
            // The advisory names ONLINE mode because TestServer writes online-mode=true unless
            // told otherwise.
            server.await("Login/auth services look UNREACHABLE while this server is in ONLINE mode.");
            server.run("op Alice").run("connect Alice " + ALICE);
            // run has already waited for the connect, so printed checks without polling; the full
            // console is the failure message.
            assertTrue(server.printed("Alice> [TalveRa] Login/auth services look UNREACHABLE"), server.output());
        }
    }

    @Test
    void startupBackfillRecordsListedOwnersAndIgnoresUnlisted() throws Exception {
        // Not started in the header, so the playerdata files exist before the startup backfill
        // runs.
        try (TestServer server = new TestServer(dir)) {
            server.worldFile("playerdata/" + ERIN + ".dat", "x");
            server.worldFile("playerdata/" + UNLISTED + ".dat", "x");
            // Erin has a Mojang profile and counts as added; UNLISTED has none and counts as
            // unresolvable.
            server.start().await("Startup cache backfill finished: 1 player(s) added, 1 UUID(s) marked unresolvable.");
            server.run("idb status").await("Cache: 1 known, 0 temp-offline, 0 bedrock, 1 ignored (no Java profile)");
            // Stopping saves identities.yml before it is read.
            server.stop();
            assertEquals("Erin", server.identities().getString("java." + ERIN + ".name"));
            assertEquals(UNLISTED, server.identities().getStringList("ignored").get(0));
        }
    }

    @Test
    void helpUnknownSubcommandAndNonOpRefusal() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("idb").await("TalveRa commands");
            server.run("idb nope").await("[TalveRa] Unknown subcommand 'nope'. Try /idb help");
            // Erin is never opped, so running idb as her must be refused.
            server.run("connect Erin " + ERIN).run("as Erin idb status");
            server.await("Erin> [TalveRa] You do not have permission to use TalveRa.");
            // Searching the whole output proves status never ran, not just that it was slow.
            assertFalse(server.output().contains("TalveRa status"));
        }
    }

    @Test
    void statusShowsModeAndCache() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            // Alice's connect gives the cache its one known entry; talvera is shown giving the
            // same status as idb.
            server.run("connect Alice " + ALICE).run("talvera status");
            server.await("Version: 1.0.0");
            server.await("Server mode: ONLINE");
            server.await("Cache: 1 known, 0 temp-offline, 0 bedrock");
        }
    }

    @Test
    void lookupByNameUuidAndXuid() throws Exception {
        // Passing true enables Floodgate, which the bedrock console line below needs.
        try (TestServer server = new TestServer(dir).start(true)) {
            server.run("idb lookup Alice").await("Mojang: Alice -> " + ALICE);
            server.run("idb lookup Zed").await("Mojang did not return a profile");
            // Looking up a UUID returns the profile's current name.
            server.run("idb lookup " + ERIN).await("Mojang: Erin (current name for this UUID)");
            // The Bedrock record is found by xuid; its name gets the dot prefix and its Floodgate
            // UUID has zero high bits.
            server.run("bedrock Steve 2535400000000001").run("idb lookup 2535400000000001");
            server.await("Bedrock record: .Steve  xuid=2535400000000001  floodgate=00000000-0000-0000-0009-01eed05d1001");
        }
    }

    @Test
    void cacheListAddRemove() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("idb cache add java Erin").await("Added java identity Erin -> " + ERIN + ".");
            server.run("idb cache list java").await("Erin  " + ERIN);
            // A non-numeric page is rejected with a message rather than treated as page 1.
            server.run("idb cache list java two").await("'two' is not a page number.");
            server.run("idb cache remove java Erin").await("Removed java identity for Erin (" + ERIN + ").");
            assertFalse(server.identities().contains("java." + ERIN));
        }
    }

    @Test
    void migrateByNameDryRunThenApplyAndMigrateUuid() throws Exception {
        // Starting in offline mode makes Dave's connect leave an offline identity to migrate
        // later.
        try (TestServer server = new TestServer(dir).online(false).start()) {
            server.run("connect Dave");
            server.stop();
            File offlineDat = server.worldFile("playerdata/" + DAVE_OFFLINE + ".dat", "outage");
            server.online(true).start();
            // Without --apply, migrate only previews, so the target .dat must still be absent.
            server.run("idb migrate Dave").await("Migration preview (dry run)");
            server.await("* WOULD_COPY: playerdata/" + DAVE_OFFLINE + ".dat -> playerdata/" + DAVE + ".dat");
            assertFalse(new File(server.world, "playerdata/" + DAVE + ".dat").exists());
            // --remove-source deletes the offline file once it is copied.
            server.run("idb migrate Dave --apply --remove-source").await("Migration applied");
            server.await("* CACHE_UPDATED: remembered Java identity Dave -> " + DAVE);
            assertTrue(new File(server.world, "playerdata/" + DAVE + ".dat").exists());
            assertFalse(offlineDat.exists());
            assertTrue(server.identities().getBoolean("offline." + DAVE_OFFLINE + ".migrated", false));

            server.worldFile("stats/" + ALICE + ".json", "{\"stats\":{}}");
            // migrate-uuid moves data between two given UUIDs; Erin has no stats file beforehand,
            // and the result reads "copied".
            server.run("idb migrate-uuid " + ALICE + " " + ERIN + " --apply");
            server.await("* MERGED: stats/" + ALICE + ".json -> stats/" + ERIN + ".json (copied)");
            assertTrue(new File(server.world, "stats/" + ERIN + ".json").exists());
        }
    }

    @Test
    void tabCompletesSubcommandsCacheIdsAndMigrateFlags() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("connect Alice " + ALICE);
            server.run("tab idb ca").await("Completions: cache");
            server.run("tab idb cache remove java A").await("Completions: Alice");
            // All four flags starting with --o are offered, in this order.
            server.run("tab idb migrate Alice --o").await("Completions: --overwrite, --online-uuid, --offline-uuid, --offline-name");
        }
    }
}
