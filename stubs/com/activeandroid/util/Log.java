// Stands in for the ActiveAndroid fork's com.activeandroid.util.Log (with its external logger).
package com.activeandroid.util;

public final class Log {
    /** Receives the library's log lines instead of Android's log. */
    public interface ExternalLogger {
        void v(String info);

        void v(String info, Object... args);

        void e(String info, Throwable e);
    }

    private static boolean sEnabled = false;
    private static ExternalLogger sLogger;

    private Log() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setExternalLogger(ExternalLogger logger) {
        sLogger = logger;
    }

    public static void v(String info, Object... args) {
        if (!sEnabled) {
            return;
        }
        if (sLogger != null && args.length == 0) {
            sLogger.v(info);
        } else if (sLogger != null) {
            sLogger.v(info, args);
        } else {
            android.util.Log.v("ActiveAndroid", args.length == 0 ? info : String.format(info, args));
        }
    }

    public static void e(String info, Throwable e) {
        if (sLogger != null) {
            sLogger.e(info, e);
        } else {
            android.util.Log.e("ActiveAndroid", info, e);
        }
    }
}
