/*
 * Fixes the exact JSON text that DataMerge.mergeStats and mergeAdvancements produce from a source
 * and a target document, key order included. A malformed side must throw MergeException instead of
 * being merged.
 */
package com.talvera.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Stats add up (saturating), gauges and DataVersion take the max, advancements unite, malformed input is refused. */
class DataMergeTest {

    @Test
    void statsAreSummedSaturatedAndGaugesMaxed() {
        // jump gives 2147483000 + 1000, which passes Integer.MAX_VALUE, so the sum is clamped to
        // 2147483647. walk_one_cm gives 3 + 4 = 7. time_since_death takes max(100, 50) = 100, and
        // DataVersion takes max(3600, 3700) = 3700.
        String source = "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":2147483000,\"minecraft:walk_one_cm\":3,"
                + "\"minecraft:time_since_death\":100}},\"DataVersion\":3600}";
        String target = "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":1000,\"minecraft:walk_one_cm\":4,"
                + "\"minecraft:time_since_death\":50}},\"DataVersion\":3700}";
        assertEquals("{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":2147483647,\"minecraft:walk_one_cm\":7,"
                + "\"minecraft:time_since_death\":100}},\"DataVersion\":3700}", DataMerge.mergeStats(source, target));
    }

    @Test
    void advancementsAreUnitedKeepingTheEarlierDate() {
        // Advancement a is on both sides: the earlier of the two timestamps for criterion c wins,
        // and done ends up true. Advancement b exists only in source and is carried over
        // unchanged.
        String source = "{\"a\":{\"criteria\":{\"c\":\"2026-01-01 10:00:00 +0000\"},\"done\":true},"
                + "\"b\":{\"criteria\":{\"d\":\"2026-03-01 10:00:00 +0000\"},\"done\":true}}";
        String target = "{\"a\":{\"criteria\":{\"c\":\"2026-02-01 10:00:00 +0000\"},\"done\":false}}";
        assertEquals("{\"a\":{\"criteria\":{\"c\":\"2026-01-01 10:00:00 +0000\"},\"done\":true},"
                + "\"b\":{\"criteria\":{\"d\":\"2026-03-01 10:00:00 +0000\"},\"done\":true}}",
                DataMerge.mergeAdvancements(source, target));
    }

    @Test
    void malformedSideIsRefused() {
        // A top-level array, or truncated JSON on the target side, is enough for refusal.
        assertThrows(DataMerge.MergeException.class, () -> DataMerge.mergeStats("[1]", "{}"));
        assertThrows(DataMerge.MergeException.class, () -> DataMerge.mergeAdvancements("{}", "{\"a\":"));
    }
}
