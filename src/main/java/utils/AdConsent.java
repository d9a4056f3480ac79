package utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.AppConfig;
import brarevo.minecraft.modsforminecraftpe.NativeAdManager;
import brarevo.minecraft.modsforminecraftpe.R;

public class AdConsent {


    /**
     * Set only by init and read by every instance method. Dialogs cast it to Activity, so it must
     * be an Activity context.
     */
    public Context context;

    /**
     * Lazily created shared instance. Creation and return both happen under the class lock, so
     * concurrent first calls get the same object.
     */
    private static AdConsent instance;
    public static AdConsent getInstance() {
        synchronized (AdConsent.class) {
            synchronized (AdConsent.class) {
                if (instance == null) {
                    instance = new AdConsent();
                }
                return instance;
            }
        }

    }


    /**
     * Wraps the arguments as {"args":{"info":argumentsJson}} with argumentsJson embedded as a JSON
     * string, not an object. For example, method setUpConsentDialog with arguments {"a":1} gives
     * javascript:setUpConsentDialog({"args":{"info":"{\"a\":1}"}}).
     */
    private static String buildJavascriptCall(String method, String argumentsJson) {
        Map<String, String> argsWrapper = new HashMap<>();
        argsWrapper.put("info", argumentsJson);

        Map<String, Map<String, String>> argsAndInfoWrapper = new HashMap<>();
        argsAndInfoWrapper.put("args", argsWrapper);

        String argsInfoJson = new Gson().toJson(argsAndInfoWrapper);
        return String.format("javascript:%s(%s)", method, argsInfoJson);
    }

    /**
     * Draws the launcher icon onto an ARGB_8888 bitmap at its intrinsic size and returns it as a
     * base64 PNG data URI for the page. createBitmap rejects zero or negative sizes, so the icon
     * must report positive intrinsic dimensions. Base64.DEFAULT also inserts line breaks into long
     * output.
     */
    private static String getAppIconDataUri(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Drawable appIcon = packageManager.getApplicationIcon(context.getApplicationInfo());
        Bitmap bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        appIcon.draw(canvas);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] appIconByteArray = baos.toByteArray();
        String appIconDataUri =
                "data:image/png;base64," + Base64.encodeToString(appIconByteArray, Base64.DEFAULT);

        return appIconDataUri;
    }

    /**
     * Returns the application label as the launcher shows it.
     */
    private static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Reads JSON stored under consent_string in the private mobileads_consent preferences. A
     * missing or empty value gives a fresh ConsentData, and anything else is filled in by Gson.
     */
    private static ConsentData loadConsentData(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("mobileads_consent", android.content.Context.MODE_PRIVATE);
        String consentDataJson = preferences.getString("consent_string", "");

        ConsentData consentData;
        if (TextUtils.isEmpty(consentDataJson)) {
            consentData = new ConsentData();
        } else {
            consentData = new Gson().fromJson(consentDataJson, ConsentData.class);
        }

        return consentData;
    }

    /**
     * Declares no fields, so Gson writes it as an empty object in the consent_info argument. Its
     * platform string is sent separately as plat.
     */
    private static class ConsentData {
        ConsentData() {
            new HashSet<>();

            ConsentStatus status = ConsentStatus.UNKNOWN;
            new HashSet<>();
            new HashSet<>();
        }


        public String getPlatform() {
            return "android";
        }
    }
    /**
     * Created in init and used to move SDK and network callbacks onto the main thread before
     * showing or changing UI.
     */
    public Handler handler;
    /**
     * Marks the user as not under the age of consent, then asks the SDK for consent info for the
     * listed publisher ids. The answer arrives asynchronously in the listener.
     */
    public void init(Context context) {
        this.context = context;
        ConsentInformation.getInstance(context).setTagForUnderAgeOfConsent(false);
        handler = new Handler(Looper.getMainLooper());
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                DebugLog.warnFormatted(DebugLog.getCallerTag(), "onConsentInfoUpdated " + consentStatus.name() + " :: " + ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());


                // Both conditions must hold: the request is in the EEA or its location is unknown,
                // and no choice has been recorded yet. Posting to handler keeps dialog creation on
                // the main thread.
                if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown() && consentStatus == ConsentStatus.UNKNOWN) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConsentWebView();
                        }
                    });
                }

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                DebugLog.warnFormatted(DebugLog.getCallerTag(), "onFailedToUpdateConsentInfo " + errorDescription);
                // A failed update is only logged locally and as an Answers custom event. No dialog
                // appears and the consent status is left as it was.
                Answers.getInstance()
                        .logCustom(
                                new CustomEvent("Consent Update Error")
                                        .putCustomAttribute("error", errorDescription));
            }
        });




    }

    /**
     * Shows the EEA dialog only while EEA_CHECKED is false in PREF_MCPE_ADDONS. Without a valid
     * ApiClient session, the flag is set at once and nothing is shown.
     */
    public void checkEeaConsent() {
        try {
            final SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
            boolean eeaPopup = prefs.getBoolean("EEA_CHECKED", false);
            DebugLog.warnFormatted(DebugLog.getCallerTag(), "EEA... check.. " + eeaPopup);

            if (!eeaPopup) {
                if (!ApiClient.getInstance().isValidSession())  {
                    // commit writes synchronously, so the flag is stored before the method
                    // returns.
                    prefs.edit().putBoolean("EEA_CHECKED", true).commit();
                    return;
                }

                final Dialog dialog = new Dialog(context);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(((Activity)context).getLayoutInflater().inflate(R.layout.dialog_eea, null));


                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                // Narrows the dialog to its content width instead of the default dialog width.
                wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(wlp);

                // Neither an outside touch nor the back key closes it, so the user has to press
                // one of the two buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);



                // One listener serves both buttons and dismisses the dialog first. Confirm then
                // stores EEA_CHECKED, while cancel deletes the device registration on the server
                // before storing it.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = view.getId();
                        dialog.dismiss();
                        if (id == R.id.btn_confirm) {
                            prefs.edit().putBoolean("EEA_CHECKED", true).commit();
                        } else {
                            DebugLog.warnFormatted(DebugLog.getCallerTag(), "Logout..." );

                            final HashMap<String, String> params = new HashMap<>();
                            // registration_id is added only when an instance-id token exists.
                            // Without a token, the delete request is sent with empty params.
                            String token = FirebaseInstanceId.getInstance().getToken();
                            if (token != null) {
                                params.put("registration_id", token);

                            }



                            // The network call runs on a new thread, and its response is handled
                            // back on the main thread through handler.
                            new Thread() {
                                @Override
                                public void run() {
                                    ApiClient.getInstance().deleteDeviceRegistration(params, new ApiClient.ResponseCallback() {
                                        @Override
                                        public void onResponse(final boolean success, String message, final Object result) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs whatever the response, success or not. It
                                                    // calls ApiClient.reserved(), sets
                                                    // AppConfig.debugMode to true and stores
                                                    // EEA_CHECKED, so a later checkEeaConsent returns
                                                    // without showing the dialog.
                                                    DebugLog.warnFormatted(DebugLog.getCallerTag(), "Logout... " + success + " :: " + result);
                                                    ApiClient.getInstance().reserved();

                                                    AppConfig.debugMode = true;
                                                    prefs.edit().putBoolean("EEA_CHECKED", true).commit();


                                                }
                                            });

                                        }
                                    });
                                }
                            }.start();

                        }

                    }
                };

                dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);

                dialog.show();
            }
        } catch (WindowManager.BadTokenException e) {
            // BadTokenException, thrown when the Activity's window token is no longer valid, is
            // printed so a late show does not crash.
            e.printStackTrace();
        }
    }

    /**
     * Returns false until init has set context. After that it is true only for NON_PERSONALIZED,
     * so both UNKNOWN and PERSONALIZED give false.
     */
    public boolean isNonPersonalized()   {
        if (context == null)
            return false;

        return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED;
    }

    public void showConsentWebView() {
        // Returns silently when offline, since the consent page is loaded from the network.
        if (!ApiClient.isNetworkAvailable(context))
            return;

        final String ADMOB_CONSENT = ApiClient.getInstance().getAdmobConsentUrl();

        // A full-screen, non-cancelable dialog with a transparent window and a transparent
        // WebView, so only the page's own content is visible.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        dialog.setCancelable(false);

        final WebView webView = new WebView(context);
        webView.setBackgroundColor(0x00000000);
        // JavaScript must be on for the setUpConsentDialog call injected in onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (null != url && !url.isEmpty() && url.startsWith("consent://")) {
                    DebugLog.warn(DebugLog.getCallerTag(), "URL " + url);

                    final Uri uri = Uri.parse(url);
                    final String status = uri.getQueryParameter("status");
                    final String action = uri.getQueryParameter("action");

                    DebugLog.warn(DebugLog.getCallerTag(), "Consent URL " + uri.getHost() + " : " + uri.getPath() + " : " + action + "] " + status);


                    switch (action) {
                        case "load_complete":

                            break;
                        case "dismiss":
                            // A dismiss applies only when the request is in the EEA or its
                            // location is unknown. Otherwise the URL is still consumed with true,
                            // but the dialog stays open.
                            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                                ConsentStatus old = ConsentInformation.getInstance(context).getConsentStatus();
                                ConsentStatus newStatus = ConsentStatus.UNKNOWN;
                                SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

                                // Maps the page's answer to a status. personalized also stores
                                // EEA_CHECKED, and non_personalized runs checkEeaConsent, which
                                // may show the EEA dialog. ad_free returns false before anything
                                // is saved. Any other value keeps UNKNOWN, which is then saved.
                                switch (status) {
                                    case "personalized":
                                        newStatus = ConsentStatus.PERSONALIZED;
                                        sharedPreferences.edit().putBoolean("EEA_CHECKED", true).commit();
                                        break;
                                    case "non_personalized":
                                        newStatus = ConsentStatus.NON_PERSONALIZED;
                                        checkEeaConsent();

                                        break;
                                    case "ad_free":
                                        return false;

                                }

                                ConsentInformation.getInstance(context)
                                        .setConsentStatus(newStatus);

                                // Ads are refreshed only when the status actually changed, for
                                // example from UNKNOWN to PERSONALIZED, and not when the same
                                // choice is saved again.
                                if (old != newStatus)
                                    NativeAdManager.getInstance().refresh(context);
                                dialog.dismiss();
                            }
                            return true;
                        case "browser":

                            break;
                        default:

                            break;
                    }

                }
                return false;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {

                // Arguments are injected only when the finished URL exactly equals the consent
                // page URL, so the JavaScript call's own load does not trigger it again.
                if (url.contentEquals(ADMOB_CONSENT)) {
                    DebugLog.warnFormatted(DebugLog.getCallerTag(), "onPageFinished");
                    sendConsentArguments(view, ApiClient.getInstance().getPolicyUrl());
                }
                super.onPageFinished(view, url);
            }


        });
        // Loading starts before the dialog is shown, and onPageFinished injects the arguments once
        // the page has loaded.
        webView.loadUrl(ADMOB_CONSENT);
        dialog.setContentView(webView);

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }


    /**
     * Gathers what the consent page expects: app name and icon, offers of personalized and
     * non-personalized ads but not ad-free, the EEA flag, the privacy URL, and the platform with
     * stored consent data. Gson serialises the map, and buildJavascriptCall passes it to
     * setUpConsentDialog.
     */
    public void sendConsentArguments(WebView webView, String privacyUrl) {
        final Map<String, Object> argsMap = new HashMap<>();
        argsMap.put("app_name", getAppName(context));
        argsMap.put("app_icon", getAppIconDataUri(context));

        argsMap.put("offer_personalized", true);
        argsMap.put("offer_non_personalized", true);
        argsMap.put("offer_ad_free", false);

        argsMap.put(
                "is_request_in_eea_or_unknown", ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown());

        argsMap.put("app_privacy_url", privacyUrl);

        ConsentData consentData = loadConsentData(context);
        argsMap.put("plat", consentData.getPlatform());
        argsMap.put("consent_info", consentData);

        String argsJson = new Gson().toJson(argsMap);
        DebugLog.warnFormatted(DebugLog.getCallerTag(), "argumentsJson " + argsJson);
        webView.loadUrl(buildJavascriptCall("setUpConsentDialog", argsJson));
    }
}
