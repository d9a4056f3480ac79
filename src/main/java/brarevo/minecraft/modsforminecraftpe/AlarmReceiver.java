/*
 * Decides, when an alarm or boot broadcast arrives, whether a recommendation notification is due,
 * then has its content fetched off the main thread and posts it. onReceive filters the intent:
 * after boot it re-arms a future alarm or fires at once if the stored time has passed; otherwise
 * only intents carrying the WAKE_FROM_ADDON_ALARM extra go on. scheduleNotification checks the
 * user's opt-out flag and starts a SyncThread, whose ResponseHandler later calls postNotification,
 * which moves to the main looper to run showNotification. showNotification builds and posts the
 * notification, then asks NotificationScheduler to register the next one.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Collections;
import java.util.Map;

import utils.AnalyticsTracker;
import utils.NotificationScheduler;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Gate before the network fetch: when OVERVIEW_DISABLE is true nothing is fetched or shown.
     * title and body are only used if starting the thread throws; the notification is then shown
     * directly, with no image and no addon link, and only when both are non-null.
     */
    private void scheduleNotification(Context context, String title, String body) {
        try {

            SharedPreferences pref = context.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE);
            boolean isOff = pref.getBoolean("OVERVIEW_DISABLE", false);
            if (isOff) {
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Not send recommend notification.. because off..");
                AnalyticsTracker.getInstance().logCustomEvent("local_noti_off", null);
                return;
            }

            // Nothing is shown synchronously here; the result comes back through ResponseHandler
            // and postNotification.
            new SyncThread(this, context).start();

        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logCustomEvent("local_noti_fired_exception",
                    new Gson().fromJson("{'error':'" + e.getLocalizedMessage() + "'}", Map.class));
            if (title != null && body != null) {
                showNotification(context, title, body, null, null);
            }
        }
    }

    /**
     * Tapping opens MainActivity or, when addonId is given, AddonDetailActivity with MainActivity
     * beneath it in the back stack. A null title or desc falls back to a built-in text. Exceptions
     * are logged and swallowed, and registerNotification after the try runs either way.
     */
    public void showNotification(final Context context, final String title, final String desc, Bitmap bitmap, final String addonId) {
        try {
            SharedPreferences pref = context.getSharedPreferences("LOCAL_NOTIFICATION_MANAGER", Context.MODE_PRIVATE);
            // Clears every entry of the LOCAL_NOTIFICATION_MANAGER preferences each time a
            // notification is shown; commit writes synchronously before building continues.
            pref.edit().clear().commit();
            Intent backIntent = new Intent(context, MainActivity.class);
            androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(backIntent);

            if (addonId != null) {
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "LocalNotification Direct connect to addonId " + addonId);
                Intent addonIntent = new Intent(context, AddonDetailActivity.class);
                addonIntent.putExtra("ADDONID", addonId);
                stackBuilder.addNextIntent(addonIntent);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
            // PendingIntent, whose extras are replaced, so an older notification's tap carries the
            // newest addon id.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


            // Dismissing the notification sends this extra-less intent back to this receiver, and
            // onReceive treats a missing extras bundle as a user cancel.
            PendingIntent pendingCancel = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String mTitle = "New Addons comes";
            if (title != null) {
                mTitle = title;
            }
            String mDesc = "New Addons comes for you";
            if (desc != null) {
                mDesc = desc;
            }
            // The package name serves as channel id, notification tag and group key, so there is
            // one channel, and notify with this tag and id 0 replaces any earlier notification
            // instead of stacking.
            String channelId = context.getPackageName();
            NotificationChannel mChannel = null;
            Map<String, NotificationChannel> channelMap = new HashMap<>();

            NotificationCompat.Builder mBuilder;

            // Channels exist from API 26 (O). The existing channel, or a new one at default
            // importance, is renamed to the current title each call; createNotificationChannel
            // then creates or updates it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = mNotifyMgr.getNotificationChannel(channelId);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(channelId, mTitle, NotificationManager.IMPORTANCE_DEFAULT);

                }
                mChannel.setName(mTitle);
                mNotifyMgr.createNotificationChannel(mChannel);
                channelMap.put(channelId, mChannel);
                if (mNotifyMgr.getActiveNotifications() != null) {
                    for (StatusBarNotification notification : mNotifyMgr.getActiveNotifications()) {

                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Notification Channels : " + notification.getNotification().getChannelId());

                        NotificationChannel channel = mNotifyMgr.getNotificationChannel(notification.getNotification().getChannelId());

                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Notification Channels detail : " + channel.getName() + " : " + channel.getDescription());

                        if (!channelMap.containsKey(channel.getId())) {
                            channelMap.put(channel.getId(), channel);
                        }
                    }

                }

                mBuilder = new NotificationCompat.Builder(context, channelId);
            } else {

                mBuilder = new NotificationCompat.Builder(context, channelId);
            }


            mBuilder.setSmallIcon(R.drawable.ic_notification);
            mBuilder.setContentTitle(mTitle);
            mBuilder.setContentText(mDesc);
            mBuilder.setAutoCancel(true);
            mBuilder.setGroup(channelId);
            mBuilder.setDeleteIntent(pendingCancel);
            mBuilder.setContentIntent(pendingIntent);
            // With an image it becomes the large icon and a big picture, and the expanded view
            // hides the large icon. Without one, text longer than 50 characters gets BigTextStyle
            // so it can expand: a 60-character body expands, a 40-character one stays on one line.
            if (bitmap != null) {

                mBuilder.setLargeIcon(bitmap);
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.bigPicture(bitmap);
                style.bigLargeIcon(null);
                style.setSummaryText(mDesc);
                mBuilder.setStyle(style);
            } else {
                if (mDesc.length() > 50) {
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(mDesc);
                    mBuilder.setStyle(style);
                }
            }
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            // Tag plus id 0 identify the notification, so the next call overwrites this one.
            mNotifyMgr.notify(channelId, 0, mBuilder.build());

            Gson gson = new Gson();
            AnalyticsTracker.getInstance().logCustomEvent("local_noti_send_real", gson.fromJson("{'title':'" + mTitle + "','desc':'" + mDesc + "','addonId':'" + addonId + "'}", Map.class));
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logCustomEvent("local_noti_send_real_xception", Collections.singletonMap("error", e.getLocalizedMessage()));

        }
        // Runs after success and after a caught exception, so the next notification is registered
        // either way.
        NotificationScheduler.getInstance().registerNotification(context, 0);
    }

    /**
     * Called from the SyncThread worker through ResponseHandler; posting to the main looper runs
     * showNotification on the main thread instead.
     */
    public void postNotification(final Context context, final String title, final String body, final Bitmap bitmap, final String addonsId) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showNotification(context, title, body, bitmap, addonsId);
            }
        });

    }

    /**
     * Default title and body are read first so scheduleNotification has a fallback if the fetch
     * cannot start.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        String title = NotificationScheduler.getInstance().getDefaultTitle(context);
        String desc = NotificationScheduler.getInstance().getDefaultBody(context);
        // Boot path: a stored alarm time of zero or less means none is pending, so the alarm is
        // canceled. A future time is rescheduled, and a time 90,000 ms ahead logs 90 seconds. A
        // time already past falls through and fetches now.
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {

            long currentMs = NotificationScheduler.getInstance().getAlarmMs(context);
            if (currentMs <= 0) {
                AnalyticsTracker.getInstance().logCustomEvent("local_noti_restart_reset", null);
                NotificationScheduler.getInstance().cancelAlarm(context);
                return;
            } else {
                long current = System.currentTimeMillis();
                if (current < currentMs) {
                    NotificationScheduler.getInstance().scheduleAlarm(context, currentMs);
                    int seconds = (int) ((currentMs - System.currentTimeMillis()) / 1000L);
                    AnalyticsTracker.getInstance().logCustomEvent("local_noti_restart_register", null);
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Alarm Test.. Re-register .. after " + seconds);

                    return;
                } else {
                    AnalyticsTracker.getInstance().logCustomEvent("local_noti_restart_fire", null);
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Alarm Test.. Fire now.. ");
                }
            }

        } else {

            // An intent without extras, such as the delete intent set in showNotification, cancels
            // the alarm and registers the next notification without fetching.
            if (intent.getExtras() == null) {
                AnalyticsTracker.getInstance().logCustomEvent("local_noti_fired_cancel_by_user", null);
                NotificationScheduler.getInstance().cancelAlarm(context);
                NotificationScheduler.getInstance().registerNotification(context, 0);
                return;
            } else {
                // Only addon alarm intents continue. A term day of -999 stops here, and so does a
                // negative alarm time; unlike the boot path, a stored time of 0 still fires here.
                boolean fromAddon = intent.getBooleanExtra("WAKE_FROM_ADDON_ALARM", false);

                if (fromAddon) {
                    int currentday = NotificationScheduler.getInstance().getTermDay(context);
                    if (currentday == -999) {
                        return;
                    }
                    long currentMs = NotificationScheduler.getInstance().getAlarmMs(context);
                    if (currentMs < 0) {
                        return;
                    } else {
                        AnalyticsTracker.getInstance().logCustomEvent("local_noti_fire", null);
                    }
                } else {
                    return;
                }


            }

        }
        // Reached only by a boot with a passed alarm time or by an accepted addon alarm.
        scheduleNotification(context, title, desc);
    }

}
