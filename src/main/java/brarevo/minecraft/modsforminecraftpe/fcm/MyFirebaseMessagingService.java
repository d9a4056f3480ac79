/*
 * Receives Firebase Cloud Messaging pushes, turns them into Android status-bar notifications, and
 * reports refreshed registration tokens to the backend through ApiClient. onMessageReceived pulls
 * the title, body and data map out of each message and hands them to handleNotification, which
 * branches on whether the data has a "url" key. With a url, it builds a back stack of MainActivity
 * then HelpActivity showing the link, and posts on a channel whose id is that link, with title and
 * text taken or formatted from data fields. Without a url, it may compare an add-on count and a
 * retention interval against values in shared preferences to stay silent; otherwise
 * showNotification posts a notification that opens SplashActivity. Both paths post with
 * notification id 0, so each new notification replaces the previous one.
 */
package brarevo.minecraft.modsforminecraftpe.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.DebugLog;
import brarevo.minecraft.modsforminecraftpe.HelpActivity;
import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.MyApplication;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Posts a notification titled with the app name and showing the message both as short text and
     * as expandable big text; tapping it opens SplashActivity.
     */
    private void showNotification(String message) {
        //this method will display the notification
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Firebase : " + message);
        Intent intent = new Intent(this, SplashActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing SplashActivity in the task come forward with
        // the activities above it cleared, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        notificationBuilder.setStyle(style);
        notificationBuilder.setContentText(message);
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setSound(
                RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                )
        );
        // Request code 0 with FLAG_ONE_SHOT means this pending intent can be sent only once.
        notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT
                )
        );
        // Id 0 is the same id handleNotification uses, so this replaces whatever notification
        // either path posted last.
        notificationManager.notify(0, notificationBuilder.build());

    }

    /**
     * Sends the new registration token with the device id ApiClient holds.
     */
    private void updateUserData(String deviceToken) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("android_id", ApiClient.getInstance().getDeviceToken());
        data.put("registration_token", deviceToken);
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Update User Data.. Params :: " + data);
        // The server's answer is only logged; a failed update is not retried here.
        ApiClient.getInstance().updateUser(data, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String cursor, Object response) {
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Update User Data.. " + success + " :: " + response);
            }
        });
    }

    /**
     * Returns "" when the key is absent, the value itself when it is a String, and String.valueOf
     * otherwise, so an Integer 5 gives "5" and a key mapped to null gives "null".
     */
    private String getStringValue(Map data, String key) {
        if (!data.containsKey(key))
            return "";
        return data.get(key) instanceof String ? (String) data.get(key) : String.valueOf(data.get(key));
    }

    /**
     * Returns early only when title, message and data are all null; otherwise data is read on both
     * branches.
     */
    public void handleNotification(String title, String message, Map data) {
        boolean isSilent = false;
        if (title == null && message == null && data == null) return;
        Intent resultIntent = null;
        if (data.containsKey("url")) {
            String direct_news_link = getStringValue(data, "url");
            resultIntent = new Intent(this, MainActivity.class);
            // addParentStack adds MainActivity's declared parent activities, so Back from the news
            // screen leads into MainActivity and its parents.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // getStringValue never returns null, so this always holds and HelpActivity is always
            // pushed on top of MainActivity.
            if (direct_news_link != null) {
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "LocalNotification Direct connect to news " + direct_news_link);
                Intent direct_newsIntent = new Intent(this, HelpActivity.class);
                direct_newsIntent.putExtra("WEBVIEW_TITLE", "News");
                direct_newsIntent.putExtra("WEBVIEW_URL", direct_news_link);
                stackBuilder.addNextIntent(direct_newsIntent);
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching pending intent is
            // kept but its extras are replaced, so the latest url wins.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            getString(R.string.app_name);
            try {
                String messageStr = message;
                String titleStr = title;
                // Precedence: the data "message" overrides the notification body, and a
                // message_format containing [COUNT] overrides both; for example "[COUNT] new
                // add-ons" with count 5 becomes "5 new add-ons".
                if (data.containsKey("message")) {
                    messageStr = this.getStringValue(data, "message");
                }
                if (data.containsKey("message_format") && data.containsKey("count") && this.getStringValue(data, "message_format").contains("[COUNT]")) {
                    messageStr = this.getStringValue(data, "message_format").replace("[COUNT]", this.getStringValue(data, "count"));
                }
                if (data.containsKey("title")) {
                    titleStr = this.getStringValue(data, "title");
                }
                // Same precedence for the title: title_format "Top [TITLE_COUNT]" with
                // title_format_count 10 gives "Top 10".
                if (data.containsKey("title_format") && data.containsKey("title_format_count") && this.getStringValue(data, "title_format").contains("[TITLE_COUNT]")) {
                    titleStr = this.getStringValue(data, "title_format").replace("[TITLE_COUNT]", this.getStringValue(data, "title_format_count"));
                }

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder;
                HashMap<String, NotificationChannel> channelMap = new HashMap<>();
                // From Android O a notification needs a channel; the existing one for this id is
                // reused or a new one made, and createNotificationChannel on an existing id
                // updates its name to the current title.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // the news link serves as the channel id
                    NotificationChannel androidChannel = mNotifyMgr.getNotificationChannel(direct_news_link);
                    if (androidChannel == null) {
                        androidChannel = new NotificationChannel(direct_news_link, titleStr, NotificationManager.IMPORTANCE_DEFAULT);
                    }
                    androidChannel.setName(titleStr);
                    mNotifyMgr.createNotificationChannel(androidChannel);
                    channelMap.put(direct_news_link, androidChannel);

                    // Collects the channels of all active notifications into channelMap, keyed by
                    // channel id, with the current channel added first. The map is filled but
                    // never read afterwards.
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
                    // Both branches pass the link as channel id; below O the compat builder
                    // ignores it.
                    mBuilder = new NotificationCompat.Builder(this, direct_news_link);
                } else {
                    mBuilder = new NotificationCompat.Builder(this, direct_news_link);
                }
                mBuilder.setSmallIcon(R.drawable.ic_notification);
                mBuilder.setContentTitle(titleStr);
                mBuilder.setContentText(messageStr);
                mBuilder.setAutoCancel(true);
                // Using the package name as group key bundles all these notifications together.
                mBuilder.setGroup(this.getPackageName());
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                // PRIORITY_MAX only affects devices below O; from O on the channel's default
                // importance decides.
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                // Big text is used only past 50 characters, so a 60-character message is
                // expandable while a 40-character one is not.
                if (messageStr != null && messageStr.length() > 50) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(messageStr);
                    mBuilder.setStyle(bigTextStyle);
                }
                mNotifyMgr.notify(0, mBuilder.build());
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Push send..");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String finalMessage = "";
            // This path needs addons_count, retention_interval and message_format_version to parse
            // as numbers; a missing key yields "" and the parse throws out of this method, since
            // there is no try block here.
            if (data.containsKey("retention_interval")) {
                int addons_count = Integer.parseInt(getStringValue(data, "addons_count"));
                long retention_interval = Long.parseLong(getStringValue(data, "retention_interval"));
                String message_format = getStringValue(data, "message_format");
                double message_format_version = Double.valueOf(getStringValue(data, "message_format_version"));
                // Only format version 1 uses the stored counts; any other version falls back to
                // the plain data "message".
                if (message_format_version == 1) {
                    //Version 1: message format with a [COUNT] placeholder
                    SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
                    // Both stored values default to 0 when never saved.
                    long lastlocalNotification = preferences.getLong("PREF_LAST_TIME_SEC", 0);
                    int localAddonsCount = preferences.getInt("PREF_ADDON_COUNT", 0);
                    // The difference is the number of add-ons beyond the stored count:
                    // addons_count 120 with 100 stored gives 20, and "[COUNT] new" becomes "20
                    // new".
                    localAddonsCount = addons_count - localAddonsCount;
                    message = message_format.replace("[COUNT]", String.valueOf(localAddonsCount));
                    long current_sec = System.currentTimeMillis() / 1000;

                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "STAT ::: " + current_sec + " :: " + lastlocalNotification + " :: " + retention_interval + " :: " + ((lastlocalNotification + retention_interval) < current_sec ? true : false));
                    // Silent while the retention window since the last stored time has not passed,
                    // or when there are no new add-ons; with last 1000, interval 3600 and now
                    // 4000, 4600 >= 4000 so nothing is shown.
                    if ((lastlocalNotification + retention_interval) >= current_sec || localAddonsCount <= 0) {
                        isSilent = true;
                    }
                    finalMessage = message;
                } else {
                    finalMessage = getStringValue(data, "message");
                }
            } else {
                finalMessage = getStringValue(data, "message");
            }
            // isSilent can only be set on the version-1 path, so every other no-url message is
            // shown.
            if (!isSilent)
                showNotification(finalMessage);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Firebase Received : " + remoteMessage.getData());
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // getNotification returns null for data-only messages; the catch then leaves title and
        // message null, so such messages are driven entirely by the data map.
        String title = null;
        try {
            title = remoteMessage.getNotification().getTitle();
        } catch (Exception e) {
        }
        String message = null;
        try {
            message = remoteMessage.getNotification().getBody();
        } catch (Exception e) {
        }
        Map data = null;
        try {
            data = remoteMessage.getData();
        } catch (Exception ignored) {

        }

        // All message types take this one path, whether the app is in the foreground or the
        // message is data-only.
        handleNotification(title, message, data);

    }

    /**
     * Called whenever FCM issues a new registration token for this install; the token is forwarded
     * straight to the backend.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token");
        updateUserData(token);
    }
}
