/*
 * Part of the stand-in server: each user's use of the five form modules against their limits,
 * reported to the app by version_check.php.
 */
package stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

public class Quota {
    /** The modules in the order of the version check's quota field. */
    public static final String[] MODULES = {"grievance", "ddquota", "aramgrah", "mes", "feedback"};
    static final Map<String, Integer> LIMITS = new LinkedHashMap<>();
    static final Map<String, ToIntFunction<String>> COUNTERS = new LinkedHashMap<>();
    static String message = "You have used up your quota of applications.*Please try again after your earlier ones are settled.";

    static {
        for (String module : MODULES)
            LIMITS.put(module, 5);
    }

    /** A module tells how many forms a user has lodged with it. */
    public static void counter(String module, ToIntFunction<String> count) {
        COUNTERS.put(module, count);
    }

    static void register() {
        StubServer.command("limit", words -> LIMITS.put(words[1], Integer.parseInt(words[2])));
    }

    public static int used(String module, String userId) {
        ToIntFunction<String> count = COUNTERS.get(module);
        return count == null || userId == null ? 0 : count.applyAsInt(userId);
    }

    public static boolean reached(String module, String userId) {
        return used(module, userId) >= LIMITS.get(module);
    }

    /** "used:limit" for each module, then the message. */
    static String field(String userId) {
        StringBuilder s = new StringBuilder();
        for (String module : MODULES)
            s.append(used(module, userId)).append(':').append(LIMITS.get(module)).append(':');
        return s.append(message).toString();
    }
}
