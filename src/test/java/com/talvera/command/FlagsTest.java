/*
 * Checks the problems that TalveRaCommand.Flags.parse collects as messages for malformed migrate
 * options. The expected lists fix both the wording and the order.
 */
package com.talvera.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The migrate flag parser reports every malformed option instead of guessing. */
class FlagsTest {

    private static TalveRaCommand.Flags parse(String... args) {
        return TalveRaCommand.Flags.parse(args, 0);
    }

    @Test
    void valueFlagNeverSwallowsTheNextFlag() {
        // A value flag followed by another flag gets no value and a problem. The next token still
        // counts as its own flag, and --OVERWRITE is found under "overwrite", so names match
        // regardless of case.
        TalveRaCommand.Flags flags = parse("--online-uuid", "--OVERWRITE");
        assertEquals(List.of("--online-uuid needs a value"), flags.problems());
        assertTrue(flags.has("overwrite"));
        assertNull(flags.value("online-uuid"));
    }

    @Test
    void strayDuplicateUnknownAndConflictingFlagsAreProblems() {
        // Problems follow argument order, and the --offline-uuid/--offline-name conflict is
        // reported last.
        assertEquals(List.of("unexpected argument 'now'", "duplicate flag '--apply'", "unknown flag '--fast'",
                "duplicate flag '--offline-name'", "use only one of --offline-uuid or --offline-name"),
                parse("now", "--apply", "--apply", "--fast", "--offline-name", "A", "--offline-name", "B",
                        "--offline-uuid", "u").problems());
    }
}
