package unnamed;

import android.util.Log;

public class Logger {
    /** Log.e, which refuses a null message (a VolleyError often has none). */
    public static void logError(String tag, String message) {
        Log.e(tag, message == null ? "(no message)" : message);
    }
}
