/*
 * Tracks activity lifecycle events across the whole app in static counters, so every instance
 * shares one state. When started activities outnumber stopped ones the app is in the foreground;
 * paused and resumed counts only feed log messages. Each start asks the notification scheduler to
 * cancel its alarm and records the start time. When stops catch up with starts, the seconds since
 * the last start are passed to the scheduler to register a notification.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import utils.DebugLog;
import utils.NotificationScheduler;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static int pausedCount = 0;
    private static int resumedCount = 0;
    /**
     * Epoch seconds of the most recent activity start; stays 0 until the first start.
     */
    private static long lastStartTimeSeconds = 0;

    private static int stoppedCount = 0;
    private static int startedCount = 0;

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
        DebugLog.debug(DebugLog.getCallerTag(), "application is in paused: " + (resumedCount > pausedCount));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DebugLog.debug(DebugLog.getCallerTag(), "application is visible destroyed");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;


        DebugLog.debug(DebugLog.getCallerTag(), "application is started: " + (startedCount > stoppedCount));

        // Runs on every activity start, including switches between activities, so returning to the
        // foreground drops the alarm set when the app last went to the background.
        NotificationScheduler.getInstance().cancelAlarm(MyApplication.getAppContext());
        // Overwritten on each start, so the later difference is measured from the latest start of
        // any activity.
        lastStartTimeSeconds = System.currentTimeMillis() / 1000;

    }

    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        DebugLog.debug(DebugLog.getCallerTag(), "application is stopped: " + (startedCount > stoppedCount));
        // every started activity has been stopped: the app went to the background
        if (startedCount <= stoppedCount) {
            DebugLog.warnFormatted(DebugLog.getCallerTag(), "LocalNotification " + "register " + "");
            // Example: last start at 1000 s and this stop at 1090 s gives 90.
            long diffTime = System.currentTimeMillis() / 1000 - lastStartTimeSeconds;
            DebugLog.warnTagged(DebugLog.getCallerTag(), "DATE AAA :: " + "Running" + " " + diffTime);
            NotificationScheduler.getInstance().registerNotification(MyApplication.getAppContext(), (int) diffTime);
        }

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
        DebugLog.debug(DebugLog.getCallerTag(), "application is in resumed: " + (resumedCount > pausedCount));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {


    }

}
