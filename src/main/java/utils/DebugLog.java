/*
 * Wraps the android.util.Log warning, debug and error calls behind one isLoggingEnabled gate, and
 * builds tags that name the calling source file, line and thread. Each log method checks the gate
 * first. While isLoggingEnabled returns false, each one returns without writing anything.
 */
package utils;

import android.os.Looper;
import android.util.Log;

public class DebugLog {

    public static void logWarningMsg(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.w(tag, message);
    }


    // Builds a "[File:line][thread]" tag from the frame that follows a getTag or getCallerTag call
    public static String getCallerTag() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String pre = "", thread;
        // The loop does not stop at a match, so the last matching frame wins. Called through
        // getTag, getCallerTag matches first and getTag matches later, so the frame after getTag
        // (the code that asked for a tag) supplies the file and line. With no match the tag is
        // empty.
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getMethodName().equals("getTag") || trace[i].getMethodName().equals("getCallerTag")) {
                // Calls on the main thread are marked [MAIN]. A worker thread has a different
                // Looper or none, so it shows [OTHER].
                thread = (Looper.myLooper() == Looper.getMainLooper()) ? "[MAIN]" : "[OTHER]";
                pre = "[" + trace[i + 1].getFileName() + ":" + trace[i + 1].getLineNumber() + "]" + thread;
            }
        }
        return pre;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    public static void logWarning(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.w(tag, message);
    }

    public static void logDebugMsg(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.w(tag, message);
    }

    public static void warnFormatted(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.w(tag, message);
    }

    public static void warnTagged(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.w(tag, message);
    }

    public static void debug(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        if (!isLoggingEnabled()) return;
        Log.e(tag, message);
    }

    public static String getTag() {
        return getCallerTag();
    }
}
