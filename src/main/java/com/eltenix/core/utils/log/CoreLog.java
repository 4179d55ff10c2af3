/*
 * Gates Android logging by a global LogLevel that defaults to No, so nothing is printed until
 * setLogLevel or setLogEnabled raises it. Each method compares the configured level's ordinal with
 * its own threshold, so a higher setting enables more output. Null messages are logged as empty
 * strings.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

public class CoreLog {
    private static LogLevel logLevel = LogLevel.No;
    public static final String TAG = "ElteNix";
    public static final String TRACKING_DISABLED = "Tracking was disabled for this device";

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setLogEnabled(boolean value) {
        // Assert has the highest ordinal, so true passes every threshold and false suppresses
        // everything.
        if (value)
            logLevel = LogLevel.Assert;
        else
            logLevel = LogLevel.No;
    }

    public static void i(String tag, String msg) {
        if (logLevel.ordinal() >= LogLevel.Info.ordinal())
            Log.i(tag, msg == null ? "" : msg);
    }

    public static void i(String tag, String msg, Exception e) {
        if (logLevel.ordinal() >= LogLevel.Info.ordinal())
            Log.i(tag, msg == null ? "" : msg, e);
    }

    public static void d(String tag, String msg) {
        if (logLevel.ordinal() >= LogLevel.Debug.ordinal()) {
            Log.d(tag, msg == null ? "" : msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logLevel.ordinal() >= LogLevel.Error.ordinal())
            Log.e(tag, msg == null ? "" : msg);
    }

    public static void e(String tag, String msg, Exception e) {
        if (logLevel.ordinal() >= LogLevel.Error.ordinal()) {
            e.printStackTrace();
            Log.e(tag, msg == null ? "" : msg, e);
        }
    }

    public static void notInitializedMessage() {
        CoreLog.i(CoreLog.TAG, "Initialize SDK first");
    }
}
