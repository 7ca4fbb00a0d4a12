package logging;

import android.util.Log;

/** The app's debug log: each message is one line under the app's tag. */
public final class Logger {
    private static final String TAG = "SunMoonPlanner";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message) {
        log(message);
    }

    public static void debug(String message) {
        log(message);
    }
}
