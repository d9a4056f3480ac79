/*
 * Handles the reply to the recommendation request started by SyncThread. On success it reads
 * title, body and an optional content object from the JSON reply, downloads the content image when
 * a url is given, and posts the notification through the owning SyncThread's receiver. On failure
 * it looks for a server code: 550 means try again later, so an alarm is set the given number of
 * seconds ahead; any other reply is only logged. The image download happens inline in this
 * callback.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

import utils.AnalyticsTracker;
import utils.JsonUtils;
import utils.NotificationScheduler;

class ResponseHandler implements ApiClient.ResponseCallback {
    /**
     * Provides both the receiver that posts the notification and the context it needs.
     */
    final SyncThread syncThread;

    ResponseHandler(SyncThread thread) {
        super();
        this.syncThread = thread;
    }

    @Override
    public void onResponse(boolean success, String str, Object response) {

        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "LocalNotification Result : " + response);

        // title starts as str and is replaced by the reply's title key. desc comes from body, or
        // from content.title when body is absent: a reply with only content.title "Castle" gives
        // desc "Castle".
        if (success) {
            String title = str;
            String desc = null;
            String addonId = null;
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                Map<String, Object> map = JsonUtils.toMap((JSONObject) response);
                if (map.containsKey("title")) {
                    title = String.valueOf(map.get("title"));
                }
                if (map.containsKey("body")) {
                    desc = String.valueOf(map.get("body"));
                }
                if (map.containsKey("content")) {
                    // The cast expects JsonUtils.toMap to turn the nested object into a Map; if it
                    // doesn't, the ClassCastException lands in the catch. Values go through
                    // String.valueOf, so a numeric id 42 becomes "42".
                    Map<String, String> content = (Map) map.get("content");

                    if (content.containsKey("id")) {
                        addonId = String.valueOf(content.get("id"));
                    }
                    if (content.containsKey("title")) {

                        if (!map.containsKey("body")) {
                            desc = String.valueOf(content.get("title"));
                        }
                    }
                    if (content.containsKey("url")) {
                        URL url = new URL(String.valueOf(content.get("url")));
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();

                        // decodeStream returns null for data it cannot decode, which leads to a
                        // text-only notification.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                }
            } catch (Exception e) {


                AnalyticsTracker.getInstance().logCustomEvent("local_noti_exception_parsing", Collections.singletonMap("error", e.getLocalizedMessage()));


                e.printStackTrace();
                // On a parsing error execution continues to the post below, which then has no
                // image.
            } finally {
                // Runs on success and on failure, so the connection is released even after a
                // download or parse error.
                if (connection != null)
                    connection.disconnect();
            }

            // title falls back to str when the reply carried none.
            syncThread.receiver.postNotification(syncThread.context, title, desc, bitmap, addonId);

        } else {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Fallback.. " + response);

            try {
                Map<String, Object> map = JsonUtils.toMap((JSONObject) response);
                if (map.containsKey("code")) {
                    int code = Integer.parseInt(String.valueOf(map.get("code")));
                    // message gives the delay in seconds: "3600" sets the alarm 3,600,000 ms from
                    // now, one hour ahead.
                    if (code == 550) {
                        // The message holds the delay in seconds before the next try
                        int after = Integer.parseInt(String.valueOf(map.get("message")));

                        NotificationScheduler.getInstance().scheduleAlarm(syncThread.context, System.currentTimeMillis() + after * 1000);

                        Gson gson = new Gson();
                        AnalyticsTracker.getInstance().logCustomEvent("Local Notification Fallback", gson.fromJson("{'after':'" + after + "'}", Map.class));

                    } else {
                        // Any other code sends the whole reply map as event parameters.
                        AnalyticsTracker.getInstance().logCustomEvent("local_noti_server_error", map);
                    }
                } else {
                    AnalyticsTracker.getInstance().logCustomEvent("local_noti_server_error", map);
                }
            } catch (Exception e) {
                // Reached when the reply is not a JSONObject or code or message is not a number;
                // no retry is scheduled then.
                AnalyticsTracker.getInstance().logCustomEvent("local_noti_server_error_exception", null);

                e.printStackTrace();
            }

        }

    }

}
