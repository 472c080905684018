/*
 * Stand-in for the remote crash-reporting service (not served by any registry, and a hosted
 * service): it keeps the user id and custom keys it is given and writes every report to the
 * local log. Nothing is sent anywhere.
 */
package lib.common.util.crash;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CrashReporter {
    private static final String TAG = "CrashReporter";
    static String userIdentifier;
    static final Map<String, String> customKeys = new LinkedHashMap<>();

    private CrashReporter() {
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "user " + userIdentifier + " " + customKeys, throwable);
    }
}
