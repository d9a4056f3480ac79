/*
 * Singleton client for a time-limited event campaign. It keeps the current event loaded from an
 * HTTP API, stores per-event state in SharedPreferences, and provides the UI entry points for
 * sharing, invitations and rankings. loadEvent fills the event field through httpGet, and almost
 * every other public method is gated on isEventActive or getEventId, so until a load succeeds and
 * the current time lies inside the event window they do nothing or fail. sendAction, joinEvent and
 * fetchRanking build endpoints under BASE_URL and go through httpGet or httpRequest; these block
 * the calling thread, add identity and signing headers, unwrap the JSON envelope and answer
 * through EventCallback. Invitations run from startInvite to createInviteLink or sendInviteLink
 * and then to joinEvent with the link, while the tracking id is resolved on a background task,
 * kept in adIdStore and EVENT_ADID, and read back by getTrackingId.
 */
package brarevo.minecraft.modsforminecraftpe.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.DebugLog;
import utils.JsonUtils;
import brarevo.minecraft.modsforminecraftpe.LogManager;
import brarevo.minecraft.modsforminecraftpe.MyApplication;
import brarevo.minecraft.modsforminecraftpe.R;

import utils.NotificationRouter;

/**
 * The constructor is private, so the object is obtained only through getInstance, and all state
 * lives on that single shared instance.
 */
public class EventManager {
    /**
     * Milliseconds (10 seconds) handed to setConnectTimeout in both HTTP helpers; it bounds
     * connection setup only, as no read timeout is set here.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Prefix that decides signing: only request URLs starting with it get timestamp and token
     * headers, and the signed path is the URL with this prefix removed.
     */
    private static final String BASE_URL = "https://events-api.example/5";
    /**
     * SharedPreferences file, separate from EVENT_PREF, where getUserAgent persists the string it
     * builds under PREF_KEY_USER_AGENT.
     */
    private static final String PREF_NETWORK = "NETWORK_PREF";
    private static final String PREF_KEY_USER_AGENT = "PREF_USER_AGENT";

    /**
     * Created lazily by getInstance and never reset, so one object serves the whole process.
     */
    private static EventManager instance;
    /**
     * Application context taken from MyApplication on first need; the constructor, getUserAgent
     * and getUserId each fill it while it is still null.
     */
    private static Context appContext;

    /**
     * Filled by loadAppInfo and joined into the User-Agent string.
     */
    public String packageName, appVersion, deviceName, osVersion, osName;
    /**
     * userAgent caches the built header for the process; userId is overwritten by every getUserId
     * call and only mirrors the last value read.
     */
    private String userAgent, userId;
    /**
     * Current event: null until loadEvent succeeds, then replaced whole by each later successful
     * load.
     */
    private EventInfo event;
    /**
     * EVENT_PREF store holding EVENT_ADID, EVENT_SHOW_TS and EVENT_HOST_USERID, plus the per-event
     * keys EVENT_<id>_LINK and EVENT_<id>_<actionId>.
     */
    public SharedPreferences prefs;
    /**
     * Replaced by each initAdvertisingId call; its id is written from a background task and may
     * still be null when read.
     */
    public AdIdStore adIdStore;

    /**
     * prefs must be assigned before initAdvertisingId, because the background task it starts
     * writes EVENT_ADID through prefs.
     */
    private EventManager() {
        if (appContext == null) {
            appContext = MyApplication.getAppContext();
        }

        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "MyApplication Context " + appContext);

        prefs = appContext.getSharedPreferences("EVENT_PREF", Context.MODE_PRIVATE);

        initAdvertisingId();
    }

    /**
     * Last "me" entry from a successful fetchRanking response; null until then, and kept when
     * later responses lack it.
     */
    public Map myRank;

    /**
     * ret is true only when the server answered 200 or 301 with success true, and response is then
     * the envelope's data. Otherwise response is the error object, an errorJson result, a plain
     * String message or null, depending on the path that failed.
     */
    public interface EventCallback {
        void onResult(boolean ret, String cursor, final Object response);
    }

    /**
     * Mutable holder for the tracking id, so the background task in initAdvertisingId can set it
     * after construction.
     */
    class AdIdStore {
        String adId;

        public String getAdId() {
            return adId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }
    }

    /**
     * Builds the error object by text concatenation; for example, code -1 and "Login first" give
     * message "Login first" with code -1. If the assembled text does not parse, null is returned
     * and passed on to the callback.
     */
    private JSONObject errorJson(int code, String msg) {
        try {
            return new JSONObject("{\"message\":\"" + msg + "\", \"code\":" + code + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a form-encoded query in the map's iteration order, so {page=2, q="a b"} yields
     * "page=2&q=a+b" or the reverse for a HashMap. Non-String keys are skipped and a null value
     * becomes the text "null" through String.valueOf. Any failure returns whatever was built so
     * far.
     */
    private String encodeParams(final Map<String, Object> params) {
        String encodedParams = "";

        try {
            for (Object key : params.keySet()) {
                if (!(key instanceof String)) {
                    continue;
                }

                try {
                    String value;
                    if (params.get(key) instanceof String) {
                        value = params.get(key).toString();
                    } else {
                        value = String.valueOf(params.get(key));
                    }

                    String encodedKey = URLEncoder.encode(key == null ? "" : key.toString(), "UTF-8"),
                            encodedVal = URLEncoder.encode(value == null ? "" : value, "UTF-8");

                    // Pairs whose key or value encodes to an empty string are dropped, so {q=""}
                    // contributes nothing.
                    if (encodedKey.length() > 0 && encodedVal.length() > 0) {
                        encodedParams += "&" + encodedKey + "=" + encodedVal;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // nothing..
        }

        // Every pair is prefixed with '&', so the first one is stripped here; an empty map gives
        // "".
        return encodedParams.startsWith("&") ? encodedParams.substring(1) : encodedParams;
    }

    /**
     * Blocking GET on the calling thread that reports through callback rather than a return value;
     * the connection is released in finally. getInstance installs a permit-all StrictMode policy
     * on its calling thread, which lifts the network-on-main-thread check for this call.
     */
    private void httpGet(final String inputUrl, final Map<String, Object> params, final EventCallback callback) {
        // Checked first so an offline device gets an errorJson with code 0 instead of a connect
        // exception.
        if (!isNetworkAvailable(appContext)) {
            callback.onResult(false, null, errorJson(0, "Connect : Network is unreachable"));
            return;
        }

        // A null map means no query string, and the URL is used unchanged.
        Map<String, Object> params_ = (params == null) ? new HashMap<String, Object>() : params;
        String strParam = encodeParams(params_);

        final String url;
        if (strParam != null && strParam.length() > 0) {
            url = inputUrl + "?" + strParam;
        } else {
            url = inputUrl;
        }

        DebugLog.logDebug(DebugLog.getCallerTag(), "GetData URL : " + url);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod("GET");
            // request header 에 userid 추가
            if (getUserId() != null) {
                // The userid header goes on every request while a user is logged in, whether or
                // not the URL is under BASE_URL.
                conn.setRequestProperty("userid", getUserId());
            }

            // start with base url add timestamp and token
            if (url.startsWith(getBaseUrl())) {
                // Signing uses whole seconds since the epoch, and the signed path keeps the query,
                // so BASE_URL + "/events/7?page=2" is signed as "/events/7?page=2".
                // LogManager.toText receives the user id as a fourth argument only when one
                // exists.
                long unixTime = Calendar.getInstance().getTimeInMillis() / 1000;
                String ts = Long.toString(unixTime);
                String path = url.replaceFirst(getBaseUrl(), "");
                String token;

                if (getUserId() != null) {
                    token = LogManager.getInstance().toText(path, ts, "GET", getUserId());
                } else {
                    token = LogManager.getInstance().toText(path, ts, "GET");
                }

                conn.setRequestProperty("timestamp", ts);
                conn.setRequestProperty("token", token);
            }

            // add android id
            conn.setRequestProperty("android_id", getAndroidId());

            // Alongside the android_id header, every GET also carries the User-Agent from
            // getUserAgent, which may build and persist it on first use.
            conn.setDoInput(true);

            conn.setRequestProperty("User-Agent", getUserAgent());

            int response = conn.getResponseCode();
            // A 301 is handled like a 200: its body is parsed as the JSON envelope with success,
            // cursor, data and error fields.
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();

                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

                int readCount = 0;
                byte[] buffer = new byte[1024];
                while ((readCount = in.read(buffer)) > 0) {
                    data.write(buffer, 0, readCount);
                }
                in.close();

                // Decodes with the platform default charset, which is UTF-8 on Android. A body
                // that is not a JSON object throws JSONException, which the outer catch reports as
                // failure with a null response.
                JSONObject retData = new JSONObject(new String(data.toByteArray()));
                DebugLog.logDebug(DebugLog.getCallerTag(), "Response : " + retData);

                // A missing cursor yields null and a missing success flag yields false, so a 200
                // without success true still counts as failure.
                String cursor = retData.optString("cursor", null);
                boolean success = retData.optBoolean("success");

                if (success) {
                    callback.onResult(true, cursor, retData.opt("data"));
                } else {
                    callback.onResult(false, cursor, retData.optJSONObject("error"));
                }

                return;
            }

            // For any other status the error body is read only for the log; the callback receives
            // false with a null response, so the server's error text never reaches callers.
            StringBuilder errorBody = new StringBuilder();

            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8),1024);
                String line = null;

                while ((line = bufferedReader.readLine()) != null) {
                    errorBody.append(line);
                }
                bufferedReader.close();
            } catch (NullPointerException e) {
                errorBody.append("Unknown.. ");
                e.printStackTrace();
            }

            DebugLog.logDebug(DebugLog.getCallerTag(), "FAIL : " + errorBody.toString());

            callback.onResult(false, null, null);
        } catch (Exception e) {
            // Malformed URLs, IO failures and unparsable JSON all end here with false and a null
            // response.
            e.printStackTrace();
            callback.onResult(false, null, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same envelope handling as httpGet, but with an explicit method and an optional JSON body
     * built from paramObj instead of a query string. Header setup depends on the method: DELETE
     * gets a form content type and no body, POST and PUT get the User-Agent and the body, and any
     * other method gets neither.
     */
    private void httpRequest(JSONObject paramObj, String method, String endpoint, final EventCallback callback) {
        if (!isNetworkAvailable(appContext)) {
            callback.onResult(false, null, errorJson(0, "Not reachable connection.."));
            return;
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(endpoint);
            String json = paramObj == null ? null : paramObj.toString();

            if (json != null) {
                // Logs both the character count and the UTF-8 byte count because they differ for
                // non-ASCII text; Content-Length uses the byte count.
                DebugLog.logDebug(DebugLog.getCallerTag(), "BODY " + json + "LENGTH : " + json.length() + ", " + json.getBytes(StandardCharsets.UTF_8).length);
            }

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod(method);

            DebugLog.logDebug(DebugLog.getCallerTag(), method + "] URL : " + endpoint);

            // request header 에 userid 추가
            if (getUserId() != null) {
                conn.setRequestProperty("userid", getUserId());
            }

            // start with base url add timestamp and token
            if (endpoint.startsWith(getBaseUrl())) {
                long unixTime = Calendar.getInstance().getTimeInMillis() / 1000;
                String ts = Long.toString(unixTime);
                String path = endpoint.replaceFirst(getBaseUrl(), "");
                String token;

                if (getUserId() != null) {
                    token = LogManager.getInstance().toText(path, ts, method, getUserId());
                } else {
                    token = LogManager.getInstance().toText(path, ts, method);
                }

                conn.setRequestProperty("timestamp", ts);
                conn.setRequestProperty("token", token);
            }

            // add android id
            conn.setRequestProperty("android_id", getAndroidId());

            if (method.equalsIgnoreCase("DELETE")) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                conn.setDoOutput(true);
                conn.setDoInput(true);

                conn.setRequestProperty("User-Agent", getUserAgent());

                if (json != null) {
                    conn.setRequestProperty("Content-Type", "application/json");
                    // Content-Length is the UTF-8 byte length; for example, {"a":"é"} is 9
                    // characters but 10 bytes.
                    conn.setRequestProperty("Content-Length",
                            Integer.toString(json.getBytes(StandardCharsets.UTF_8).length));
                    // The body must be written before getResponseCode, which sends the request and
                    // waits for the reply.
                    OutputStream os = conn.getOutputStream();
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                    os.close();
                }
            }

            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_MOVED_PERM) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();

                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());

                int readCount = 0;
                byte[] buffer = new byte[1024];

                // A failure while reading the success body reports false with a null response and
                // returns, and finally still disconnects.
                try {
                    while ((readCount = in.read(buffer)) > 0) {
                        data.write(buffer, 0, readCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(false, null, null);
                    return;
                }
                in.close();

                JSONObject retData = new JSONObject(new String(data.toByteArray()));
                DebugLog.logDebug(DebugLog.getCallerTag(), "Response : " + retData);

                String cursor = retData.optString("cursor", null);
                boolean success = retData.optBoolean("success");

                if (success) {
                    callback.onResult(true, cursor, retData.opt("data"));
                } else {
                    callback.onResult(false, cursor, retData.optJSONObject("error"));
                }

                return;
            }

            StringBuilder errorBody = new StringBuilder();

            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8),1024);
                String line = null;

                while ((line = bufferedReader.readLine()) != null) {
                    errorBody.append(line);
                }
                bufferedReader.close();
            } catch (NullPointerException e) {
                // Unlike in httpGet, a missing error stream ends the call here with its own
                // callback instead of logging a placeholder.
                e.printStackTrace();
                callback.onResult(false, null, null);
                return;
            }

            DebugLog.logDebug(DebugLog.getCallerTag(), "FAIL : " + errorBody.toString());

            callback.onResult(false, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(false, null, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * True when the active network is connected or still connecting. A network that is only
     * connecting passes, and a later connect failure is then reported by the request's catch.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Reads the version of the fixed package name, which is the running app only if the names
     * match. If the lookup throws, appVersion, deviceName, osName and osVersion stay null, and
     * getUserAgent joins the text "null" for them.
     */
    private void loadAppInfo(Context context) {
        try {
            packageName = "com.example.eventapp";
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = info.versionName;
            deviceName = getDeviceName();
            osName = "Android";
            osVersion = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-cases only the first character: "acme" becomes "Acme", "Acme" is returned as is, and
     * null or empty give "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Epoch seconds as an int, the unit stored under EVENT_SHOW_TS and compared by shouldShowEvent
     * and isEventEnded.
     */
    private int nowSeconds() {
        // unix timestamp
        return (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }

    private String getBaseUrl() {
        return BASE_URL;
    }

    /**
     * Avoids repeating the maker: manufacturer "acme" with model "X1" gives "Acme X1", and model
     * "acme X1" alone also gives "Acme X1". The prefix test is case-sensitive.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Creates the instance on first call. Each call also sets a permit-all StrictMode policy on
     * the calling thread, which lets the blocking HTTP helpers run there. It also restarts the
     * advertising-id lookup while no tracking id is known in memory or in EVENT_ADID.
     */
    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }

        // set thread policy
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (instance.getTrackingId() == null) {
            instance.initAdvertisingId();
        }

        return instance;
    }

    /**
     * ANDROID_ID from Settings.Secure, sent as the android_id header on every request.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Resets adIdStore and resolves the id on AsyncTask's serial background executor, because
     * getAdvertisingIdInfo blocks and must not run on the main thread. With limited ad tracking,
     * AddonUtils.getDeviceId is used in place of the advertising id. A found id is committed to
     * EVENT_ADID so later launches have it at once; a Play services or IO error leaves the id
     * null.
     */
    private void initAdvertisingId() {
        adIdStore = new AdIdStore();

        // if necessary to use Google AAID, make it background.
        Runnable trackingTask = new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MyApplication.getAppContext());
                    if (adInfo.isLimitAdTrackingEnabled()) {
                        String uuid = AddonUtils.getDeviceId();

                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Tracking ID Generated " + uuid);

                        adIdStore.setAdId(uuid);
                    } else {
                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Tracking ID ENABLED" + adIdStore.getAdId());

                        if (adInfo.getId() != null) {
                            adIdStore.setAdId(adInfo.getId());
                        }
                    }

                    // Only a non-null id is stored, so an earlier EVENT_ADID value survives a
                    // lookup that yields none.
                    if (adIdStore.getAdId() != null) {
                        prefs.edit().putString("EVENT_ADID", adIdStore.getAdId()).commit();
                    }

                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Tracking ID " + adIdStore.getAdId() + " :: " + getTrackingId());
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    e.printStackTrace();
                }
            }
        };

        AsyncTask.execute(trackingTask);
    }

    /**
     * Asks NotificationRouter for a short link for the current user on a new thread. On success
     * the short link must contain the expected invite prefix, which is swapped for the share
     * prefix before sendInviteLink is called. Any other outcome reports false with a String
     * message rather than a JSON error.
     */
    private void createInviteLink(EventCallback callback) {
        new Thread() {
            public void run() {
                NotificationRouter.getInstance().createShareLink(getUserId(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        String inviteLink = null, err = null;

                        if (task.isSuccessful()) {
                            Uri shortLink = task.getResult().getShortLink();
                            Uri previewLink = task.getResult().getPreviewLink();
                            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Short Link " + shortLink);
                            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Preview Link " + previewLink);

                            if (shortLink != null) {
                                String strLink = shortLink.toString();

                                if (strLink.contains("https://invite.example/")) {
                                    inviteLink = strLink.replace("https://invite.example/", "https://share.example/a");
                                } else {
                                    err = "Failed to create invitation link";
                                }
                            } else {
                                err = "Failed to create invitation link";
                            }
                        } else {
                            err = task.getException().getMessage();
                            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Short Link Failed " + err);
                        }

                        if (inviteLink != null) {
                            sendInviteLink( inviteLink, callback );
                        } else {
                            if (callback != null) {
                                callback.onResult(false, null, err);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Active means the event's ended flag is true and now lies strictly inside the window. With
     * startTime 100 and endTime 200, now 150 gives true and now 200 gives false; with ended false
     * the result is always false.
     */
    public boolean isEventActive() {
        if (event == null) {
            return false;
        }

        if (event.ended) {
            long now = Calendar.getInstance().getTimeInMillis() / 1000;
            return event.startTime < now && event.endTime > now;
        }

        return false;
    }

    /**
     * EVENT_SHOW_TS defaults to 0, so an event that was never snoozed shows whenever it is active;
     * snoozeEvent pushes this stamp forward.
     */
    public boolean shouldShowEvent() {
        if (!isEventActive()) {
            return false;
        }

        int showTimeStamp = prefs.getInt("EVENT_SHOW_TS", 0);
        return showTimeStamp <= nowSeconds();
    }

    /**
     * Reports only the loaded event's ended flag, without looking at its time window.
     */
    public boolean hasEvent() {
        if (event == null) {
            return false;
        }
        return event.ended;
    }

    /**
     * Stored per event id, so a new event starts with no link, and a null link removes the key.
     * Nothing happens outside the active window, because getEventId is then null.
     */
    public void saveLink(String link) {
        if (getEventId() == null) {
            return;
        }

        SharedPreferences.Editor editor = link == null ?
                prefs.edit().remove("EVENT_" + getEventId() + "_LINK") :
                prefs.edit().putString("EVENT_" + getEventId() + "_LINK", link);

        editor.commit();
    }

    /**
     * Adds whole days in seconds, so 3 gives now + 259200. The stamp is global rather than per
     * event, and 0 or negative days show the event again at once.
     */
    public void snoozeEvent(int whenDays) {
        int showTimeStamp = nowSeconds() + (whenDays * 24 * 3600);
        prefs.edit().putInt("EVENT_SHOW_TS", showTimeStamp).commit();
    }

    /**
     * A single global value rather than a per-event one; sendAction refuses to run without it and
     * sends it as host_userid.
     */
    public void setHostUserId(String userId) {
        SharedPreferences.Editor editor = userId == null ?
                prefs.edit().remove("EVENT_HOST_USERID") :
                prefs.edit().putString("EVENT_HOST_USERID", userId);

        editor.commit();
    }

    /**
     * A null link falls back to the saved link of the active event; with neither, only a warning
     * is logged.
     */
    public void shareLink(Activity activity, String inputLink) {
        String link = inputLink == null ? getSavedLink() : inputLink;

        if (link == null) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Share link is null");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(intent, "Share.."));
    }

    /**
     * Runs only after the event has ended, and context must be an Activity because it is cast for
     * its inflater. rankMap must hold a "ranking" list with at least three maps, read in order
     * into the three rows, and each "n" must be an Integer for the int casts.
     */
    public void showRankingDialog(Context context, Map rankMap) {
        if (!isEventEnded()) {
            return;
        }

        final Dialog dialog = new Dialog(context);
        // Window features must be requested before setContentView; the transparent background
        // leaves the framing to the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_event_ended, null);
        dialog.setContentView(dialogLayout);

        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ArrayList<LinearLayout> rankingLays = new ArrayList();

        rankingLays.add(dialog.findViewById(R.id.user_1));
        rankingLays.add(dialog.findViewById(R.id.user_2));
        rankingLays.add(dialog.findViewById(R.id.user_3));

        final List<Map<String, Object>> ranking = (List) rankMap.get("ranking");
        int idx = 0, maxLengthIdx = 0, maxLength = 0;

        for (LinearLayout lay : rankingLays) {
            // Each row finds its icon, name and prize views by the tags "1", "2" and "3".
            ImageView rank = lay.findViewWithTag(String.valueOf(1));
            TextView userName = lay.findViewWithTag(String.valueOf(2));
            TextView prize = lay.findViewWithTag(String.valueOf(3));
            Map<String, Object> res = ranking.get(idx);

            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "RANK :: RESULT :: " + res);

            // set rank graphic
            if (res.containsKey("n")) {
                int rankN = (int)res.get("n");
                if (rankN == 1) {
                    rank.setImageResource(R.drawable.grade_1);
                } else if (rankN == 2) {
                    rank.setImageResource(R.drawable.grade_2);
                } else if (rankN == 3) {
                    rank.setImageResource(R.drawable.grade_3);
                }
            }

            // Masks the name but keeps its length: empty becomes "Unknown" and a single character
            // stays. Names up to 5 characters keep max(1, length−3) characters, longer ones keep
            // 5, and the rest is padded with '*'. For example, "ab" gives "a*", "abcd" gives
            // "a***" and "abcdefgh" gives "abcde***"; a missing username shows as "null", masked
            // to "n***".
            String name = String.valueOf(res.get("username"));

            if (name.length() == 0) {
                name = "Unknown";
            } else if (name.length() == 1) {
            } else {
                int showing = name.length() - 3 < 1 ? 1 : name.length() - 3;
                int maxLen = 5;

                if (name.length() <= maxLen) {
                    maxLen = showing;
                }

                int stars = name.length() - maxLen;
                name = name.substring(0, maxLen);

                for (int i = 0; i < stars; i++) {
                    name = name + "*";
                }
            }

            userName.setText(name);

            // The comparison is strict, so ties keep the earliest row as the widest.
            if (maxLength < name.length()) {
                maxLength = name.length();
                maxLengthIdx = idx;
            }

            // set user prize
            if (res.containsKey("prize")) {
                prize.setText(String.valueOf(res.get("prize")));
            } else {
                // Without a prize field the amount comes from n, which must then be present; ranks
                // other than 1 to 3 leave the layout's text.
                int rankN = (int)res.get("n");
                if (rankN == 1) {
                    prize.setText("$300");
                } else if (rankN == 2) {
                    prize.setText("$200");
                } else if (rankN == 3) {
                    prize.setText("$100");
                }
            }

            idx++;
        }

        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "MAX LENGTH IDX : " + maxLengthIdx + " :: " + maxLength);

        // The row with the longest name keeps its own width, and the other rows align both edges
        // to it so all three match. This needs the rows inside a RelativeLayout and the widest row
        // to have an id.
        LinearLayout maxLenLine = rankingLays.get(maxLengthIdx);
        idx = 0;

        // set align
        for (LinearLayout lay : rankingLays) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lay.getLayoutParams();

            if (idx == maxLengthIdx) {
                params.removeRule(RelativeLayout.ALIGN_LEFT);
                params.removeRule(RelativeLayout.ALIGN_RIGHT);
            } else {
                params.addRule(RelativeLayout.ALIGN_LEFT, maxLenLine.getId());
                params.addRule(RelativeLayout.ALIGN_RIGHT, maxLenLine.getId());
            }

            lay.setLayoutParams(params);
            idx ++;
        }

        // set user ranking text view
        TextView userRank = dialog.findViewById(R.id.txt_rank_on);

        // Without a "me" entry the rank line keeps the layout's text. Above 30, the event's
        // thumbUrl text is the template; from 1 to 30 it is bannerUrl, and at 0 or below imageUrl,
        // each with a built-in default. [COUNT] is replaced by the formatted rank, and in the 1 to
        // 30 case [PRIZE] is replaced by me's prize or "".
        if (rankMap.containsKey("me")) {
            Map<String, Object> me = (Map) rankMap.get("me");
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "MY RANK :: " + me);

            int rank = (int)me.get("n");

            if (rank > 30) {
                String banner = event.thumbUrl == null ? "Your rank was below 30. May be nex time :)" : event.thumbUrl;

                if (banner.contains("[COUNT]")) {
                    banner = banner.replace("[COUNT]", AddonUtils.formatIntNumber(rank, false));
                }

                userRank.setText(banner);
            } else if (rank > 0) {
                String banner = "Congratulation! You ranked on " + rank;

                if (event.bannerUrl != null) {
                    banner = event.bannerUrl;
                }

                if (banner.contains("[COUNT]")) {
                    banner = banner.replace("[COUNT]", AddonUtils.formatIntNumber(rank, false));
                }

                if (banner.contains("[PRIZE]")) {
                    banner = banner.replace("[PRIZE]", (me.containsKey("prize") ? String.valueOf(me.get("prize")) : ""));
                }

                userRank.setText(banner);
            } else {
                String banner = event.imageUrl == null ? "You are not joined this event." : event.imageUrl;
                userRank.setText(banner);
            }
        }

        dialog.show();
    }

    /**
     * Opens only when shouldShowEvent passes; the event goes as Gson JSON in the DATA extra, and
     * FROM_DETAIL carries the flag.
     */
    public void openEventActivity(Context context, boolean fromRewardDetail) {
        if (shouldShowEvent()) {
            Intent intent = new Intent(context, EventActivity.class);
            intent.putExtra("DATA", new Gson().toJson(event));
            intent.putExtra("FROM_DETAIL", fromRewardDetail);
            context.startActivity(intent);
        }
    }

    /**
     * Checks only the active window, not the snooze stamp that openEventActivity also honours.
     */
    public void openRankingActivity(Context context) {
        if (isEventActive()) {
            Intent intent = new Intent(context, EventRankingActivity.class);
            intent.putExtra("DATA", new Gson().toJson(event));
            context.startActivity(intent);
        }
    }

    /**
     * Writes key EVENT_<eventId>_<actionId> as true; hasStoredAction only tests that the key
     * exists.
     */
    public void markActionDone(String actionId) {
        if (getEventId() == null) {
            return;
        }

        prefs.edit().putBoolean("EVENT_" + getEventId() + "_" + actionId, true).commit();
    }

    private boolean hasStoredAction(String actionId) {
        if (getEventId() == null) {
            return false;
        }

        return prefs.contains("EVENT_" + getEventId() + "_" + actionId);
    }

    public boolean isEventEnded() {
        // With no event loaded there is nothing that ended, as isEventActive finds nothing active.
        if (event == null || !event.ended) {
            return false;
        }

        // With endTime 200, now 201 gives true, while at now 200 the event is neither ended here
        // nor active in isEventActive.
        long now = nowSeconds();
        return event.endTime < now;
    }

    /**
     * Checks run in order and the first failure is reported as an errorJson with code -1, so a
     * missing user gives "Login first" even when the event is also inactive. params must not be
     * null; it is copied, so the caller's map is left unchanged.
     */
    public void sendAction(Map<String, Object> params, EventCallback callback) {
        String errMsg = null;

        if (getUserId() == null) {
            errMsg = "Login first";
        } else if (!isEventActive()) {
            errMsg = "Not available";
        } else if (getHostUserId() == null) {
            errMsg = "No Host ID";
        } else if (getTrackingId() == null) {
            errMsg = "No Tracking ID";
        }

        if (errMsg != null) {
            if (callback == null) {
                return;
            }

            callback.onResult(false, null, errorJson(-1, errMsg));
            return;
        }

        // The copy always gets event_code and trackingid, gets action_id "download" when that key
        // is absent, and gets host_userid only when the caller gave none.
        final Map params_ = new HashMap(params);
        params_.put("event_code", event.id); // set event code as id
        params_.put("trackingid", getTrackingId());

        if (!params_.containsKey("action_id")) {
            params_.put("action_id", "download");
        }

        if (getHostUserId() != null) {
            if (!params_.containsKey("host_userid")) {
                params_.put("host_userid", getHostUserId());
            }
        }

        // For event id "e1" with no action_id, this posts to BASE_URL +
        // "/events/e1/actions/download".
        String endPoint = getBaseUrl() + "/events/" + event.id + "/actions/" + params_.get("action_id");

        // already saved and done
        if (hasStoredAction(String.valueOf(params_.get("action_id")))) {
            // An action already recorded for this event is reported as success with a null
            // response and no request, so a confirmed action id is not sent again.
            if (callback != null) {
                callback.onResult(true, null, null);
            }
            return;
        }

        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Event Action Params :: " + params_ + " :: " + getUserId());

        // Runs synchronously through httpRequest on the calling thread.
        httpRequest(new JSONObject(params_), "POST", endPoint, new EventCallback() {
            @Override
            public void onResult(boolean ret, String cursor, Object response) {
                // The action counts as done when the success data holds an action with an id, or
                // when that data cannot be converted to a map. Either way the callback then gets
                // the original result.
                if (ret) {
                    if (response != null) {
                        try {
                            Map res = JsonUtils.toMap((JSONObject) response);
                            if (res.containsKey("action")) {
                                Map action = (Map) res.get("action");
                                if (action.containsKey("id")) {
                                    // Records the requested action id, the key the "already
                                    // done" check above looks up.
                                    markActionDone(String.valueOf(params_.get("action_id")));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            markActionDone(String.valueOf(params_.get("action_id")));
                        }
                    }
                }

                if (callback != null) {
                    callback.onResult(ret, cursor, response);
                }
            }
        });
    }

    /**
     * POSTs param as a JSON object to the event's endpoint; sendInviteLink calls it with the link.
     * It fails with an errorJson code -1 when no user is logged in or the event is not active.
     */
    public void joinEvent(Map param, EventCallback callback) {
        String errMsg = null;

        if (getUserId() == null) {
            errMsg = "Login first";
        } else if (!isEventActive()) {
            errMsg = "Not available";
        }

        if (errMsg != null) {
            if (callback == null) {
                return;
            }

            callback.onResult(false, null, errorJson(-1, errMsg));
            return;
        }

        String endPoint = getBaseUrl() + "/events/" + event.id;
        httpRequest(new JSONObject(param), "POST", endPoint, callback);
    }

    /**
     * Loads the current event from the server into event; on failure event is left as it was.
     */
    public void loadEvent() {
        // Because httpGet blocks, event is already set when this returns after a successful load;
        // the data object is re-serialized and mapped onto EventInfo by Gson.
        httpGet(getBaseUrl() + "/events", null, new EventCallback() {
            @Override
            public void onResult(boolean ret, String cursor, Object response) {
                if (ret && response != null) {
                    event = new Gson().fromJson(response.toString(), EventInfo.class);
                }
            }
        });
    }

    /**
     * Null outside the active window, which makes every per-event pref helper a no-op during that
     * time.
     */
    public String getEventId() {
        return isEventActive() ? event.id : null;
    }

    public String getSavedLink() {
        if (getEventId() == null) {
            return null;
        }

        return prefs.getString("EVENT_" + getEventId() + "_LINK", null);
    }

    public String getEventTitle() {
        return isEventActive() ? event.title : null;
    }

    /**
     * Read directly from prefs, so it survives restarts and is not tied to any one event.
     */
    public String getHostUserId() {
        return prefs.getString("EVENT_HOST_USERID", null);
    }

    public void fetchRanking(Map<String, Object> params, EventCallback callback) {
        // A null or empty params map (no action parameters) skips the active check, so the
        // ranking of an ended event can still be read; with no event loaded there is no ranking.
        if (event == null || params != null && !params.isEmpty() && !isEventActive()) { // 액션 파라매터가 있는데 이벤트가 유효하지 않은 경우.
            if (callback != null) {
                callback.onResult(false, null, errorJson(-1, "Not avaliable"));
            }
            return;
        }

        // The ranking is read with the caller's params as the query string, signed like every
        // BASE_URL request.
        String endPoint = getBaseUrl() + "/events/" + event.id;

        httpGet(endPoint, params, new EventCallback() {
            @Override
            public void onResult(boolean ret, String cursor, Object response) {
                // On success the "me" entry is kept in myRank and its link synced: a present link
                // is saved and an absent one removes the saved link. saveLink does nothing once
                // the event is out of its window, so after the end the stored link stays as it
                // was. Parse errors are logged, and the callback still gets the result.
                if (ret && response != null) {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Rank :: " + response);
                    try {
                        Map res = JsonUtils.toMap((JSONObject) response);

                        if (res.containsKey("me")) {
                            myRank = (Map) res.get("me");

                            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Rank ME :: " + myRank);

                            if (myRank.containsKey("link")) { // link 가 있다
                                saveLink(String.valueOf(myRank.get("link")));

                                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Rank My Link :: " + getSavedLink());
                            } else {
                                saveLink(null);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (callback != null) {
                    callback.onResult(ret, cursor, response);
                }
            }
        });
    }

    /**
     * Prefers the in-memory id, then EVENT_ADID from an earlier run; it returns null while the
     * first lookup is still running on a fresh install.
     */
    public String getTrackingId() {
        if (adIdStore == null) {
            initAdvertisingId();
        }

        String trackingId = adIdStore.getAdId();

        if (trackingId == null) {
            trackingId = prefs.getString("EVENT_ADID", null);
        }

        return trackingId;
    }

    /**
     * Looks in memory first, then in NETWORK_PREF, and otherwise builds the string as
     * package/version (device; OS release), for example "<package>/<version> (Acme X1; Android
     * <release>)". A stored value is reused as is, so its version part is the one from when it was
     * first built. The value is written back each time the memory cache is empty.
     */
    public String getUserAgent() {
        if (userAgent == null || userAgent.length() == 0) { // String.Empty
            if (appContext == null) {
                appContext = MyApplication.getAppContext();
            }

            SharedPreferences pref = appContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
            userAgent = pref.getString(PREF_KEY_USER_AGENT, null);

            if (userAgent == null) {
                if (packageName == null || appVersion == null || deviceName == null || osName == null || osVersion == null) {
                    loadAppInfo(appContext);
                }

                userAgent = packageName + "/" + appVersion + " (" + deviceName + "; " + osName + " " + osVersion + ")";
            }

            pref.edit().putString(PREF_KEY_USER_AGENT, userAgent).commit();
        }

        return userAgent;
    }

    /**
     * Asks ApiClient on every call rather than caching, so logins and logouts take effect at once;
     * null means no user.
     */
    public String getUserId() {
        if (appContext == null) {
            appContext = MyApplication.getAppContext();
        }

        userId = ApiClient.getInstance().getUserId();
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "GET USER ID :: " + userId);

        return userId;
    }

    /**
     * An ended event gets only a toast and no callback, and an inactive one gets a toast and
     * false. No user gives false with the String "Login first". With a saved link it goes to
     * sendInviteLink; otherwise a new link is created first.
     */
    public void startInvite(Context context, EventCallback callback) {
        if (isEventEnded()) {
            Toast.makeText(context, "Event Ended", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isEventActive()) {
            Toast.makeText(context, "Not available", Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onResult(false, null, null);
            }
            return;
        }

        if (getUserId() == null) {
            if (callback != null) {
                callback.onResult(false, null, "Login first");
            }
            return;
        }

        String savedLink = getSavedLink();

        if (savedLink == null) {
            createInviteLink(callback); // will generate invite link
        } else {
            sendInviteLink(savedLink, callback); // sharing invitation link
        }
    }

    /**
     * An already saved link counts as done and reports success without a request, so the
     * startInvite branch that passes the saved link stops here and only freshly created links
     * reach joinEvent. The join runs on a new thread, so the callback fires on that thread.
     */
    public void sendInviteLink(final String inviteLink, final EventCallback callback) {
        if (getSavedLink() != null) { // duplicated call
            if (callback != null) {
                callback.onResult(true, null, null);
            }
            return;
        }

        new Thread() {
            public void run() {
                HashMap params = new HashMap();
                params.put("link", inviteLink);
                joinEvent(params, callback);
            }
        }.start();
    }
}
