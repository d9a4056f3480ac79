/*
 * Wraps android.util.Log warning and debug calls behind isDebugEnabled, which returns false, so
 * every log method returns without output. getCallerTag labels a log line with the caller's file,
 * line and thread.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.os.Looper;
import android.util.Log;

public class DebugLog {

    public static void logWarning(String tag, String message) {
        if (!isDebugEnabled()) return;
        Log.w(tag, message);
    }

    public static void logWarningMsg(String tag, String message) {
        if (!isDebugEnabled()) return;
        Log.w(tag, message);
    }

    public static void logWarningDetail(String tag, String message) {
        if (!isDebugEnabled()) return;
        Log.w(tag, message);
    }

    public static void log(String tag, String message) {
        if (!isDebugEnabled()) return;
        Log.d(tag, message);
    }

    public static void logDebug(String tag, String message) {
        if (!isDebugEnabled()) return;
        Log.d(tag, message);
    }


    /**
     * This is the single switch for every method here; returning true turns on Log.w and Log.d
     * output.
     */
    private static boolean isDebugEnabled() {
        return false;
    }


    /**
     * Returns "" unless some frame is named getTag. The last such frame wins, and [MAIN] is added
     * on the main looper's thread, or [OTHER] on any other thread.
     */
    public static String getCallerTag() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();

        String tag = "";
        for (int i = 0; i < traces.length; i++) {
            // Tag is built from the frame that called a method named getTag
            if (traces[i].getMethodName().equals("getTag")) {

                tag = "[" + traces[i + 1].getFileName() + ":" + traces[i + 1].getLineNumber() + "]";
                Looper looper = Looper.myLooper();
                if (looper == Looper.getMainLooper()) {
                    tag += "[MAIN]";
                } else {
                    tag += "[OTHER]";
                }
            }
        }
        return tag;
    }

}
