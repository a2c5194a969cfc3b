package com.talvera.util;

import java.util.regex.Pattern;

/** Java Edition username rules. */
public final class MinecraftNames {

    private static final Pattern JAVA_USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private MinecraftNames() {}

    /** True for a valid Java username: 3 to 16 of A-Z, a-z, 0-9 and underscore. */
    public static boolean isJavaUsername(String name) {
        return name != null && JAVA_USERNAME.matcher(name).matches();
    }

    /**
     * Null when {@code name} is a valid Java username; otherwise a sentence naming the name and the
     * rule, followed by {@code hint}.
     */
    public static String javaUsernameProblem(String name, String hint) {
        if (isJavaUsername(name)) {
            return null;
        }
        return "'" + name + "' is not a valid Java username (3-16 characters: letters, digits and underscore)."
                + (hint != null ? " " + hint : "");
    }
}
