package com.raltavik.celebrate.longbeach.utilities;

/**
 * Logging front for the app: the same calls as android.util.Log, passed on only while
 * DefaultValues.IS_LOG_ENABLED() is true.
 */
public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return DefaultValues.IS_LOG_ENABLED() ? android.util.Log.d(tag, String.valueOf(msg)) : 0;
    }

    public static int w(String tag, String msg) {
        return DefaultValues.IS_LOG_ENABLED() ? android.util.Log.w(tag, String.valueOf(msg)) : 0;
    }

    public static int e(String tag, String msg) {
        return DefaultValues.IS_LOG_ENABLED() ? android.util.Log.e(tag, String.valueOf(msg)) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return DefaultValues.IS_LOG_ENABLED() ? android.util.Log.e(tag, String.valueOf(msg), tr) : 0;
    }
}
