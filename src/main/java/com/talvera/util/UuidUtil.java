package com.talvera.util;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/** UUID parsing and classification helpers for the Java, offline-mode and Bedrock UUID schemes. */
public final class UuidUtil {

    private static final Pattern DASHED =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern UNDASHED = Pattern.compile("[0-9a-fA-F]{32}");

    private UuidUtil() {}

    /**
     * Parses the dashed form, or the undashed form Mojang sends as "id". Empty for null, blank or
     * invalid input.
     */
    public static Optional<UUID> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Only surrounding whitespace is tolerated; whitespace inside the value still fails both
        // patterns.
        String s = raw.trim();
        // Thirty-two hex digits are regrouped 8-4-4-4-12, so the undashed form reaches
        // UUID.fromString in the same dashed layout as the other branch.
        if (UNDASHED.matcher(s).matches()) {
            s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-"
                    + s.substring(16, 20) + "-" + s.substring(20);
        } else if (!DASHED.matcher(s).matches()) {
            return Optional.empty();
        }
        // Both patterns must match the whole string, so fromString only ever sees five hex groups
        // here.
        return Optional.of(UUID.fromString(s));
    }

    /** True for a version 4 UUID, the kind Mojang assigns to real Java accounts. */
    public static boolean isOnlineStyle(UUID uuid) {
        return uuid != null && uuid.version() == 4;
    }

    /** True for a version 3 (name-derived) UUID, as offline-mode servers assign. */
    public static boolean isOfflineStyle(UUID uuid) {
        return uuid != null && uuid.version() == 3;
    }

    /** True for the Floodgate/Geyser Bedrock UUID {@code new UUID(0, xuid)}: most significant 64 bits zero. */
    public static boolean isBedrockStyle(UUID uuid) {
        // Any version counts once the high 64 bits are zero, so the nil UUID is Bedrock-style too.
        return uuid != null && uuid.getMostSignificantBits() == 0L;
    }

    /** The UUID a vanilla offline-mode server gives this exact name. */
    public static UUID offlineUuid(String name) {
        // nameUUIDFromBytes yields version 3, so isOfflineStyle holds for every result; changing
        // the prefix or charset changes every derived UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
