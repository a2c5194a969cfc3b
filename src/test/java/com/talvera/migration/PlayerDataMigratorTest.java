/*
 * Tests PlayerDataMigrator's safeguards on a temporary directory holding a world folder and a
 * plugin folder. An anonymous Environment points the migrator at those folders and answers
 * isOnline from a set that each test fills. The file helper writes a player's file by putting the
 * UUID into a location template. Every run moves SOURCE's files onto TARGET with apply on, then
 * checks the result's statuses and flags and what is left on disk.
 */
package com.talvera.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvera.migration.MigrationResult.Status;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migrator's safety rules on a world folder of its own. */
class PlayerDataMigratorTest {

    private static final UUID SOURCE = UUID.fromString("80333097-598c-3d5f-9b99-4ef1a3920f06");
    private static final UUID TARGET = UUID.fromString("6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d");
    /**
     * Templates are relative to the world folder, and {uuid} stands for the player's UUID.
     */
    private static final List<String> LOCATIONS =
            List.of("playerdata/{uuid}.dat", "stats/{uuid}.json", "advancements/{uuid}.json");

    /**
     * JUnit injects a fresh directory per test. The Environment reads this field only when called,
     * so it sees the injected value even though the migrator field is created first.
     */
    @TempDir
    File dir;
    /**
     * UUIDs that the fake server reports as online.
     */
    private final Set<UUID> online = new HashSet<>();

    private final PlayerDataMigrator migrator = new PlayerDataMigrator(new PlayerDataMigrator.Environment() {
        @Override
        public File worldRoot() {
            return new File(dir, "world");
        }

        @Override
        public File dataFolder() {
            return new File(dir, "plugin");
        }

        @Override
        public boolean isOnline(UUID uuid) {
            return online.contains(uuid);
        }

        @Override
        public Logger logger() {
            return Logger.getAnonymousLogger();
        }
    });

    /**
     * Creates the parent folders, then writes the content to the world file for this template and
     * UUID.
     */
    private File file(String template, UUID uuid, String content) throws Exception {
        File file = new File(dir, "world/" + template.replace("{uuid}", uuid.toString()));
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static String playTime(int ticks) {
        return "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":" + ticks + "}}}";
    }

    /**
     * Only apply and backup are set; every other Options field keeps its default.
     */
    private MigrationResult migrate(boolean backup, List<String> locations) {
        PlayerDataMigrator.Options options = new PlayerDataMigrator.Options();
        options.apply = true;
        options.backup = backup;
        return migrator.migrate(SOURCE, TARGET, locations, options);
    }

    @Test
    void refusesWhileEitherPartyIsOnline() throws Exception {
        // Only the target is online, yet the run is blocked and the source .dat is never copied.
        file("playerdata/{uuid}.dat", SOURCE, "source");
        online.add(TARGET);
        MigrationResult result = migrate(true, LOCATIONS);
        assertTrue(result.isBlockedOnline());
        assertFalse(new File(dir, "world/playerdata/" + TARGET + ".dat").exists());
    }

    @Test
    void datConflictGoesToMorePlayTimeThenMoreAdvancements() throws Exception {
        // Both players have a .dat, and source has more play time (100 against 50), so exactly one
        // file is overwritten with the source content.
        File targetDat = file("playerdata/{uuid}.dat", TARGET, "target");
        file("playerdata/{uuid}.dat", SOURCE, "source");
        file("stats/{uuid}.json", SOURCE, playTime(100));
        file("stats/{uuid}.json", TARGET, playTime(50));
        assertEquals(1, migrate(true, LOCATIONS).count(Status.OVERWROTE));
        assertEquals("source", Files.readString(targetDat.toPath()));

        // This run leaves stats out of its locations, and only the target has an advancements
        // file. The expected KEPT_TARGET leaves the first run's source content in place.
        file("playerdata/{uuid}.dat", SOURCE, "source again");
        file("advancements/{uuid}.json", TARGET, "{\"a\":{\"criteria\":{\"c\":\"2026-01-01 10:00:00 +0000\"}}}");
        MigrationResult kept = migrate(true, List.of("playerdata/{uuid}.dat", "advancements/{uuid}.json"));
        assertEquals(1, kept.count(Status.KEPT_TARGET));
        assertEquals("source", Files.readString(targetDat.toPath()));
    }

    @Test
    void neverReplacesATargetWithBackupsOff() throws Exception {
        // Backups are off and a conflict would replace the target. The result reports an unbacked
        // conflict, and the target keeps its own content.
        File targetDat = file("playerdata/{uuid}.dat", TARGET, "target");
        file("playerdata/{uuid}.dat", SOURCE, "source");
        file("stats/{uuid}.json", SOURCE, playTime(100));
        MigrationResult result = migrate(false, LOCATIONS);
        assertTrue(result.hasUnbackedConflicts());
        assertEquals("target", Files.readString(targetDat.toPath()));
    }

    @Test
    void badTemplatesAreReported() {
        // Each bad template yields one ERROR entry, in input order, and is skipped: one lacks
        // {uuid}, one is absolute, one contains '..'.
        MigrationResult result = migrate(true, List.of("playerdata/fixed.dat", "/abs/{uuid}.dat", "../up/{uuid}.dat"));
        List<String> details = result.getEntries().stream().map(e -> e.status + " " + e.detail).toList();
        assertEquals(List.of("ERROR playerdata/fixed.dat has no {uuid} placeholder - skipped (check migration.data-locations).",
                "ERROR /abs/{uuid}.dat is an absolute path - skipped (migration.data-locations must be relative to the world folder).",
                "ERROR ../up/{uuid}.dat contains a '..' segment - skipped (check migration.data-locations)."), details);
    }

    @Test
    void nothingIsWrittenWhenPreflightFails() throws Exception {
        // The .dat is fine, but the source stats file is malformed JSON. Preflight fails before
        // any write, so no target .dat appears and no backups folder is created.
        file("playerdata/{uuid}.dat", SOURCE, "source");
        file("stats/{uuid}.json", SOURCE, "{oops");
        MigrationResult result = migrate(true, LOCATIONS);
        assertTrue(result.hasFileErrors());
        assertFalse(new File(dir, "world/playerdata/" + TARGET + ".dat").exists());
        assertFalse(new File(dir, "plugin/backups").exists());
    }
}
