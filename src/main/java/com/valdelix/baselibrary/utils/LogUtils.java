package com.valdelix.baselibrary.utils;

import android.util.Log;

/**
 * The app's log: each call joins its arguments into one line on logcat, and nothing is logged
 * while {@link #setShowLog(boolean)} is off. A Throwable argument is logged with its stack trace.
 */
public class LogUtils {

    private static final String TAG = "LogUtils";
    private static boolean showLog = true;

    public static void setShowLog(boolean show) {
        showLog = show;
    }

    public static void i(Object... msg) {
        log(Log.INFO, msg);
    }

    public static void d(Object... msg) {
        log(Log.DEBUG, msg);
    }

    public static void e(Object... msg) {
        log(Log.ERROR, msg);
    }

    public static void print(Object... msg) {
        log(Log.VERBOSE, msg);
    }

    private static void log(int priority, Object... msg) {
        if (!showLog)
            return;
        StringBuilder builder = new StringBuilder();
        for (Object o : msg)
            builder.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : o).append(' ');
        Log.println(priority, TAG, builder.toString().trim());
    }
}
