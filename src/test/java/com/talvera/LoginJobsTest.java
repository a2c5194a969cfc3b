/*
 * Simulates logins from console connect lines (a name, then an optional UUID and IP; bedrock lines
 * go through Floodgate) and checks the UUID the player ends up with, who is refused and what
 * identities.yml holds. Most tests use two starts in one folder: the first builds history and stop
 * saves it, online() rewrites server.properties, and the second start plays an outage or recovery.
 * Values passed to set stay in the overrides map, so they also apply to the second start.
 */
package com.talvera;

import static com.talvera.TestServer.ALICE;
import static com.talvera.TestServer.DAVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvera.util.UuidUtil;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Players joining in online and offline mode, as the server hands them to TalveRa. */
class LoginJobsTest {

    /**
     * Dave's offline-mode UUID, the one the server gives him when online mode is off.
     */
    private static final String DAVE_OFFLINE = UuidUtil.offlineUuid("Dave").toString();
    /**
     * A Bedrock xuid for the Floodgate test.
     */
    private static final String XUID = "2535400000000002";

    @TempDir
    File dir;

    @Test
    void onlineJoinIsRecordedAsKnown() throws Exception {
        try (TestServer server = new TestServer(dir).start()) {
            server.run("connect Alice " + ALICE + " 127.0.0.5");
            // Stop saves identities before they are read.
            server.stop();
            YamlConfiguration ids = server.identities();
            assertEquals("Alice", ids.getString("java." + ALICE + ".name"));
            assertEquals("127.0.0.5", ids.getString("java." + ALICE + ".ip"));
        }
    }

    @Test
    void knownPlayerKeepsOnlineUuidInOfflineModeAndIsRefusedFromAnotherIp() throws Exception {
        // require-ip-match makes a known player's IP part of the outage login check.
        try (TestServer server = new TestServer(dir).set("login-continuity.require-ip-match", true).start()) {
            server.run("connect Alice " + ALICE + " 127.0.0.5");
            server.stop();
            server.online(false).start();
            // No UUID is given, so the server would assign an offline one; the known record
            // restores ALICE instead.
            server.run("connect Alice 127.0.0.5");
            server.await("Alice joined the game with UUID " + ALICE);
            // Disconnecting first makes the next connect a fresh login, from an IP other than the
            // stored 127.0.0.5.
            server.run("disconnect Alice").run("connect Alice 127.0.0.6");
            server.await("Alice was refused: This server is temporarily in offline mode during a login service outage. "
                    + "For your account's security");
        }
    }

    @Test
    void unknownPlayerInOfflineModeIsRecordedOrBlocked() throws Exception {
        try (TestServer server = new TestServer(dir).online(false).start()) {
            server.run("connect Dave");
            // An unknown player keeps the offline UUID the server derives.
            server.await("Dave joined the game with UUID " + DAVE_OFFLINE);
            server.stop();
            assertEquals("Dave", server.identities().getString("offline." + DAVE_OFFLINE + ".name"));
            // The second start is still offline, since server.properties was left as written, and
            // now blocks unknown players.
            server.set("login-continuity.block-unknown-during-outage", true).start();
            // Erin has a Mojang profile but was never seen here, so she counts as unknown.
            server.run("connect Erin");
            server.await("Erin was refused: This server is temporarily in offline mode during a login service outage. "
                    + "Only previously seen players can join right now.");
        }
    }

    @Test
    void proxyForwardedOnlineUuidIsRecordedAndNotRewritten() throws Exception {
        // Proxy mode: the server is offline, but the connect carries the online UUID a proxy would
        // forward.
        try (TestServer server = new TestServer(dir).online(false).set("login-continuity.proxy-mode", true).start()) {
            server.run("connect Alice " + ALICE);
            server.await("Alice joined the game with UUID " + ALICE);
            server.stop();
            assertEquals("Alice", server.identities().getString("java." + ALICE + ".name"));
            // Nothing goes under offline, since the forwarded UUID is not treated as an outage
            // login.
            assertFalse(server.identities().contains("offline"));
        }
    }

    @Test
    void rejoinOnlineMergesOutageData() throws Exception {
        try (TestServer server = new TestServer(dir).online(false).start()) {
            server.run("connect Dave");
            // Dave's offline join leaves the offline record the later merge relies on.
            server.stop();
            // Offline stats say 5 jumps at data version 3700; online stats say 7 at 3600; only the
            // offline side has advancements.
            server.worldFile("stats/" + DAVE_OFFLINE + ".json",
                    "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":5}},\"DataVersion\":3700}");
            server.worldFile("stats/" + DAVE + ".json",
                    "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":7}},\"DataVersion\":3600}");
            server.worldFile("advancements/" + DAVE_OFFLINE + ".json",
                    "{\"minecraft:story/mine_stone\":{\"criteria\":{\"get_stone\":\"2026-12-01 10:00:00 +0000\"},\"done\":true}}");
            server.online(true).start();
            // Joining online with Dave's real UUID starts the automatic merge, covering the stats
            // and advancements files.
            server.run("connect Dave " + DAVE);
            server.await("Auto-merged outage data for 'Dave' into online UUID " + DAVE + " (2 file(s)");
            server.stop();
            // The jump counters add up, 5 + 7 = 12, and the higher data version, 3700, is kept.
            assertEquals("{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":12}},\"DataVersion\":3700}",
                    Files.readString(new File(server.world, "stats/" + DAVE + ".json").toPath()));
            assertTrue(Files.readString(new File(server.world, "advancements/" + DAVE + ".json").toPath())
                    .contains("minecraft:story/mine_stone"));
            // The merged offline stats file is removed.
            assertFalse(new File(server.world, "stats/" + DAVE_OFFLINE + ".json").exists());
            assertTrue(server.identities().getBoolean("offline." + DAVE_OFFLINE + ".migrated", false));
            // The offline record is marked migrated and points at the online UUID.
            assertEquals(DAVE, server.identities().getString("offline." + DAVE_OFFLINE + ".resolved-online-uuid"));
        }
    }

    @Test
    void joinCapturesOnlineUuidAndTellsOnlineOps() throws Exception {
        // With auto-migrate off, Dave's online rejoin only records the link and tells ops.
        try (TestServer server = new TestServer(dir).online(false).set("migration.auto-migrate-on-rejoin", false).start()) {
            server.run("connect Dave");
            server.stop();
            server.online(true).start();
            // Alice is opped and online before Dave joins, so she receives the notice.
            server.run("op Alice").run("connect Alice " + ALICE).run("connect Dave " + DAVE);
            server.await("Alice> [TalveRa] Player 'Dave' has temporary offline data awaiting migration. Run: /idb migrate Dave");
            server.stop();
            assertEquals(DAVE, server.identities().getString("offline." + DAVE_OFFLINE + ".resolved-online-uuid"));
            // Defaulting to true makes this fail if the migrated flag were missing instead of
            // false.
            assertFalse(server.identities().getBoolean("offline." + DAVE_OFFLINE + ".migrated", true));
        }
    }

    @Test
    void bedrockPlayerIsRecordedByXuidWithItsLinkedJavaAccount() throws Exception {
        try (TestServer server = new TestServer(dir).start(true)) {
            // Linky joins from Bedrock with a linked Java account, so the server uses Alice's
            // UUID.
            server.run("bedrock Linky " + XUID + " Alice " + ALICE);
            server.await("Alice joined the game with UUID " + ALICE);
            server.stop();
            YamlConfiguration ids = server.identities();
            // The Bedrock record is keyed by xuid, and its stored name has the dot prefix.
            assertEquals(".Linky", ids.getString("bedrock." + XUID + ".name"));
            assertEquals(ALICE, ids.getString("bedrock." + XUID + ".linked-java-uuid"));
            // The linked Java account is also recorded as known.
            assertEquals("Alice", ids.getString("java." + ALICE + ".name"));
        }
    }

    @Test
    void bedrockStyleUuidWithoutFloodgateIsLeftUntouched() throws Exception {
        // A UUID with zero high bits, sent through a normal connect without Floodgate.
        String floodgateUuid = "00000000-0000-0000-0009-01eed05d1002";
        // Verbose logging is needed for the left-untouched message to appear.
        try (TestServer server = new TestServer(dir).set("logging.verbose", true).start()) {
            server.run("connect .Linky " + floodgateUuid);
            assertTrue(server.printed("Bedrock login '.Linky' (" + floodgateUuid + ") left untouched."));
            assertTrue(server.printed(".Linky joined the game with UUID " + floodgateUuid));
            server.stop();
            YamlConfiguration ids = server.identities();
            // None of the three sections exists, so nothing was recorded for this login.
            assertFalse(ids.contains("java") || ids.contains("offline") || ids.contains("bedrock"));
        }
    }
}
