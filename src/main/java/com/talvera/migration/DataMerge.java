package com.talvera.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Conservative, pure (IO-free) merge logic for migrating player data from a
 * source UUID into a target UUID.
 *
 * The target is seeded first (deep copy); the source is then folded in using a
 * per-key strategy chosen by the key name:
 *
 * <ul>
 *   <li>{@code stats/*.json} — additive: every numeric stat is summed, so a
 *       player who played on both identities keeps all the time and progress.
 *       Non-additive gauges ({@code minecraft:time_since_rest},
 *       {@code minecraft:time_since_death}) and {@code DataVersion} take the
 *       max instead. Note: summing doubles {@code play_time} if the SAME
 *       identity's data is ever combined with itself — cumulative is correct
 *       for two DIFFERENT UUIDs.</li>
 *   <li>{@code advancements/*.json} — union: the advancement is done when done
 *       on either side; booleans logically OR; completion timestamps keep the
 *       chronologically earlier date; other integers and {@code DataVersion}
 *       take the max.</li>
 * </ul>
 *
 * <p>This class does no file IO.</p>
 */
public final class DataMerge {

    /**
     * Thrown when a side of a merge is present but not a valid JSON object.
     */
    public static final class MergeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public MergeException(String message) {
            super(message);
        }
    }

    private DataMerge() {
    }

    /**
     * HTML escaping is off, so characters such as '<', '>', '=' and '&' in keys or values are
     * written literally rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Parses advancement completion times with a numeric zone offset such as +0000; the fixed
     * locale keeps parsing the same on every host.
     */
    private static final DateTimeFormatter ADVANCEMENT_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);

    /** Kinds of per-player file the engine understands. */
    public enum FileKind {
        STATS, ADVANCEMENTS, OPAQUE;

        /**
         * A null path and any non-.json file are OPAQUE. Separators are normalised to '/' first,
         * so Windows-style paths classify the same way.
         */
        public static FileKind of(String relPath) {
            if (relPath == null) {
                return OPAQUE;
            }
            // Evaluate in one case space. Directory segments are matched exactly
            // so a name that merely contains "stats"/"advancements" is not misrouted.
            String p = relPath.replace('\\', '/').toLowerCase(Locale.ROOT);
            if (p.endsWith(".json")) {
                // Advancements are checked first, so a path with both directory segments is
                // treated as ADVANCEMENTS.
                if (hasDirSegment(p, "advancements")) {
                    return ADVANCEMENTS;
                }
                if (hasDirSegment(p, "stats")) {
                    return STATS;
                }
            }
            return OPAQUE;
        }

        private static boolean hasDirSegment(String normalizedPath, String segment) {
            // Only directories before the last '/' are checked; a bare file name such as
            // "stats.json" has no directory and is never matched.
            int lastSlash = normalizedPath.lastIndexOf('/');
            if (lastSlash < 0) {
                return false;
            }
            for (String part : normalizedPath.substring(0, lastSlash).split("/")) {
                if (part.equals(segment)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Largest magnitude a stat value may have. Vanilla statistics are 32-bit
     *  ints; summing two near-cap values can overflow, so sums saturate here. */
    private static final long STAT_MAX = Integer.MAX_VALUE;
    private static final long STAT_MIN = Integer.MIN_VALUE;

    /** Merge two stats files (source into target). ADDITIVE semantics. */
    public static String mergeStats(String sourceJson, String targetJson) {
        return merge(sourceJson, targetJson, false);
    }

    /** Merge two advancements files (source into target). UNION semantics. */
    public static String mergeAdvancements(String sourceJson, String targetJson) {
        return merge(sourceJson, targetJson, true);
    }

    /** Validate that a file is a mergeable JSON object, throwing {@link MergeException} otherwise. */
    static void validateMergeableJson(String json, String label) {
        // Null or blank input passes without throwing; only present but malformed content is
        // rejected.
        parseObjectStrict(json, label);
    }

    private static String merge(String sourceJson, String targetJson, boolean advancements) {
        JsonObject src = parseObjectStrict(sourceJson, "source");
        JsonObject dst = parseObjectStrict(targetJson, "target");
        // With no target, the result is exactly the source; if both sides are absent it is "{}".
        JsonObject out = dst != null ? dst.deepCopy() : new JsonObject();
        if (src != null) {
            deepMerge(out, src, advancements);
        }
        return GSON.toJson(out);
    }

    private static void deepMerge(JsonObject base, JsonObject add, boolean advancements) {
        for (Map.Entry<String, JsonElement> entry : add.entrySet()) {
            String key = entry.getKey();
            JsonElement addVal = entry.getValue();
            JsonElement baseVal = base.get(key);
            if (baseVal == null) {
                // Deep copy so the output never shares nodes with the source tree.
                base.add(key, addVal.deepCopy());
                continue;
            }
            // Objects on both sides merge recursively; an object meeting a primitive goes to the
            // combine step, which keeps the target value.
            if (baseVal.isJsonObject() && addVal.isJsonObject()) {
                deepMerge(baseVal.getAsJsonObject(), addVal.getAsJsonObject(), advancements);
            } else {
                base.add(key, advancements
                        ? combineAdvancement(key, baseVal, addVal)
                        : combineStat(key, baseVal, addVal));
            }
        }
    }

    private static JsonElement combineStat(String key, JsonElement base, JsonElement add) {
        // Keys are matched by name at any nesting depth, not only at the root.
        if ("DataVersion".equals(key)) {
            return maxNumber(base, add);
        }
        if (isNonAdditiveGauge(key)) {
            return maxNumber(base, add);
        }
        // The integer path runs first so large counts stay exact; doubles lose precision above
        // 2^53.
        Long b = asLong(base);
        Long a = asLong(add);
        if (b != null && a != null) {
            return new JsonPrimitive(saturatingStatSum(b, a));
        }
        // Reached when either side has a decimal point or exponent, e.g. "5.0" + 3 gives 8.0. This
        // sum does not saturate.
        Double bd = asDouble(base);
        Double ad = asDouble(add);
        if (bd != null && ad != null) {
            return new JsonPrimitive(bd + ad);
        }
        // Non-numeric / mixed: keep the destination value and drop the source.
        return base;
    }

    private static JsonElement combineAdvancement(String key, JsonElement base, JsonElement add) {
        if ("DataVersion".equals(key)) {
            return maxNumber(base, add);
        }
        if (isBoolean(base) && isBoolean(add)) {
            return new JsonPrimitive(base.getAsBoolean() || add.getAsBoolean());
        }
        // Any two strings go through the timestamp rule; if either fails to parse, the target
        // string is kept.
        if (isString(base) && isString(add)) {
            return new JsonPrimitive(earlier(base.getAsString(), add.getAsString()));
        }
        Long b = asLong(base);
        Long a = asLong(add);
        if (b != null && a != null) {
            return new JsonPrimitive(Math.max(b, a));
        }
        return base;
    }

    /** Effective playtime in ticks (max of the two aliases). {@code 0} if absent. */
    public static long playTimeTicks(String statsJson) {
        // Lenient parse: malformed input counts as 0 ticks instead of throwing.
        JsonObject root = parseObject(statsJson);
        if (root == null) {
            return 0L;
        }
        JsonObject stats = childObject(root, "stats");
        // Accepts both a "stats" wrapper and a flat layout with "minecraft:custom" at the root.
        JsonObject custom = childObject(stats != null ? stats : root, "minecraft:custom");
        if (custom == null) {
            return 0L;
        }
        // The two aliases are alternatives for the same counter, so the larger one is taken rather
        // than their sum.
        return Math.max(defaultLong(custom, "minecraft:play_time"),
                defaultLong(custom, "minecraft:play_one_minute"));
    }

    /** Number of advancement criteria entries across the file. */
    public static int advancementCriteriaCount(String advancementsJson) {
        JsonObject root = parseObject(advancementsJson);
        if (root == null) {
            return 0;
        }
        int count = 0;
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            // Non-object top-level entries such as DataVersion are skipped.
            if (entry.getValue().isJsonObject()) {
                JsonObject criteria = childObject(entry.getValue().getAsJsonObject(), "criteria");
                if (criteria != null) {
                    count += criteria.size();
                }
            }
        }
        return count;
    }

    private static JsonObject parseObject(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Like {@link #parseObject} but FAILS LOUDLY rather than silently yielding an
     * empty object. Returns {@code null} only when the input is absent/blank; if
     * PRESENT but unparseable or not an object it throws {@link MergeException},
     * so the merge is refused instead of overwriting the target with an empty object.
     */
    private static JsonObject parseObjectStrict(String json, String label) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // Arrays, primitives and JSON null fall through to the "not a JSON object" error
            // below.
            if (parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (RuntimeException ex) {
            throw new MergeException("the " + label + " file is not valid JSON"
                    + " (" + ex.getMessage() + ")");
        }
        throw new MergeException("the " + label + " file is not a JSON object");
    }

    private static JsonObject childObject(JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement child = parent.get(key);
        return child != null && child.isJsonObject() ? child.getAsJsonObject() : null;
    }

    private static long defaultLong(JsonObject obj, String key) {
        Long v = asLong(obj.get(key));
        return v != null ? v : 0L;
    }

    private static String earlier(String a, String b) {
        try {
            OffsetDateTime ta = OffsetDateTime.parse(a, ADVANCEMENT_TIME);
            OffsetDateTime tb = OffsetDateTime.parse(b, ADVANCEMENT_TIME);
            // Equal instants return the first argument, even when their offsets are written
            // differently.
            return ta.isAfter(tb) ? b : a;
        } catch (RuntimeException ex) {
            return a;
        }
    }

    private static JsonElement maxNumber(JsonElement base, JsonElement add) {
        Double b = asDouble(base);
        Double a = asDouble(add);
        if (b != null && a != null) {
            // Compared as doubles, but the original element is returned, so its textual form
            // survives. On a tie, or if either side is non-numeric, the target wins.
            return a > b ? add : base;
        }
        return base;
    }

    /**
     * Add two stat deltas, saturating at the vanilla 32-bit stat range instead of
     * overflowing (the stat record is a 32-bit int, so two large real values
     * would otherwise wrap negative). Exact for typical in-range totals.
     */
    private static long saturatingStatSum(long base, long add) {
        // Example: 2,000,000,000 + 500,000,000 = 2,500,000,000, which exceeds 2,147,483,647, so
        // the result is 2,147,483,647.
        try {
            long sum = Math.addExact(base, add);
            if (sum > STAT_MAX) {
                return STAT_MAX;
            }
            if (sum < STAT_MIN) {
                return STAT_MIN;
            }
            return sum;
        } catch (ArithmeticException ex) {
            // base+add overflowed a 64-bit long: saturate toward the sign of the sum.
            return (base >= 0 && add >= 0) ? STAT_MAX : STAT_MIN;
        }
    }

    /**
     * Timer-like stats that are MAX'd in rather than SUMmed, because adding the
     * two sides' values would produce an impossible total.
     */
    private static final Set<String> NON_ADDITIVE_GAUGES = Set.of(
            "minecraft:time_since_rest",
            "minecraft:time_since_death");

    private static boolean isNonAdditiveGauge(String key) {
        return NON_ADDITIVE_GAUGES.contains(key);
    }

    private static boolean isNumber(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    private static boolean isBoolean(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean();
    }

    private static boolean isString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
    }

    /**
     * Read a numeric element as an exact {@code long} WITHOUT going through
     * {@code double}, which only carries ~15-16 significant digits. Returns
     * {@code null} for values written with a decimal point or exponent
     * (e.g. {@code 1.0E9}) or outside the long range, so the caller falls
     * back to the {@link #asDouble} path instead.
     */
    private static Long asLong(JsonElement e) {
        if (!isNumber(e)) {
            return null;
        }
        String s = e.getAsString();
        // A decimal or exponent form such as "1.0" is rejected here even when its value is
        // integral.
        if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
            return null;
        }
        try {
            // Digits beyond the long range also give null, so the caller falls back to doubles.
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Double asDouble(JsonElement e) {
        return isNumber(e) ? e.getAsDouble() : null;
    }
}
