/*
 * Runs an in-app action when a span of text is tapped, with the action string picking the branch
 * and the value serving as URI, add-on id or plain text. The constructor builds a main-looper
 * Handler and a non-cancelable spinner, and the add-on lookup shares both. The lookup shows the
 * spinner, calls ApiClient on a new thread, then posts the callback back through the handler.
 * There it hides the spinner and shows an error, shows a not-found dialog, or starts the detail
 * screen with the first result converted by JsonUtils.toMap. updateDrawState gives the span the
 * accent colour with no underline.
 */
package utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AndroidRuntimeException;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.AddonDetailActivity;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;
import brarevo.minecraft.modsforminecraftpe.DebugLog;
import brarevo.minecraft.modsforminecraftpe.NativeAdManager;
import brarevo.minecraft.modsforminecraftpe.R;

/**
 * Clickable span that runs action with value. "open" starts ACTION_VIEW, "url" opens
 * HelpActivity, "addon" fetches one add-on by id and opens its detail screen, "copy" copies the
 * value, and "dialog" shows the value in a popup. Any other action does nothing. The addon and
 * dialog actions cast context to Activity.
 */
public class ActionSpan extends ClickableSpan {
    /**
     * Only the constructor sets these. action picks the onClick branch by exact, case-sensitive
     * content match, and value is that branch's argument.
     */
    String value, action;
    /**
     * Used for every intent, dialog, toast and colour lookup. The add-on and dialog branches cast
     * it to Activity, so those two need an Activity context to work.
     */
    Context context;
    /**
     * Bound to the main looper, so runnables posted from the worker thread or the API callback run
     * where UI may be touched.
     */
    public Handler handler;
    /**
     * Created once in the constructor and shared by showProgress and hideProgress, so repeated
     * lookups reuse the same dialog.
     */
    public ProgressDialog progressDialog ;

    public ActionSpan(String action, String value, Context c){
        this.action = action;
        this.value = value;
        this.context = c;

        // Calls FirebaseRemoteConfig.getInstance() only when NativeAdManager reports Play services
        // present. The returned instance is not kept here.
        if (NativeAdManager.getInstance().isPlayServicesAvailable(context))
            FirebaseRemoteConfig.getInstance();


        handler = new Handler(Looper.getMainLooper());
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the back key cannot close the spinner, and only hideProgress
        // dismisses it.
        progressDialog.setCancelable(false);

    }

    /**
     * Picks the clipboard API by running SDK level. Below HONEYCOMB it uses the old android.text
     * ClipboardManager, and otherwise the android.content one with a plain-text ClipData labelled
     * "Copied Text". The same system-service object is cast to whichever type applies.
     */
    private void copyToClipboard(Context context, String text) {
        int sdk = Build.VERSION.SDK_INT;

        Object object = context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (sdk < Build.VERSION_CODES.HONEYCOMB)
           ((ClipboardManager) object).setText(text);
        else
            ((android.content.ClipboardManager) object)
                    .setPrimaryClip(ClipData.newPlainText("Copied Text", text));
    }

    /**
     * Posts to the main thread instead of showing directly, so any thread may call it. show is
     * skipped when the dialog is already visible, so repeated calls do not stack.
     */
    private void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rebuilds the dialog with the constructor's settings if the field has been
                    // cleared.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    if (context != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (IllegalArgumentException exception) {
                    // An IllegalArgumentException from show is printed and swallowed, so the click
                    // flow carries on without a spinner.
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirrors showProgress. It is posted to the main thread and dismisses only when the dialog is
     * showing, so calling it with nothing visible does nothing.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    if (context != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    @Override
    public void updateDrawState(TextPaint ds) {// override updateDrawState
        ds.setUnderlineText(false); // set to false to remove underline
        // The colour is resolved against the stored context each time the span is drawn.
        ds.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    @Override
    public void onClick(View v) {
        // Plays the click sound and logs the value before any branch runs. An unknown action stops
        // after these two steps.
        v.playSoundEffect(SoundEffectConstants.CLICK);
        DebugLog.logWarningDetail(DebugLog.getCallerTag(), "Clicked : " + this.value);

        if (this.action.contentEquals("open")) {
            // Plain VIEW intent on the parsed value, so the URI scheme decides which app handles
            // it. For example, an http link goes to a browser.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.value)));
        } else if (this.action.contentEquals("url")) {
            try {
                // Opens the in-app HelpActivity with an empty title and the value as page URL. An
                // AndroidRuntimeException is caught and printed; the platform throws one when, for
                // example, a non-Activity context starts an activity without
                // FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(context, brarevo.minecraft.modsforminecraftpe.HelpActivity.class);
                intent.putExtra("WEBVIEW_TITLE", "");
                intent.putExtra("WEBVIEW_URL", this.value);
                context.startActivity(intent);

            } catch (AndroidRuntimeException e) {
                e.printStackTrace();
            }
        } else if (action.contentEquals("addon")) {
            // The lookup sends a single filter, addonid, set to the span value.
            HashMap<String, String> map = new HashMap<>();
            map.put("addonid", value);

            // The spinner is posted before the thread starts and hidden first thing in the
            // callback, so both success and failure close it.
            showProgress();
            // The request runs on a fresh thread, and its response is handed back to the main
            // thread through handler before any UI is touched.
            new Thread() {
                @Override
                public void run() {
                    ApiClient.getInstance().getAddons(map,

                            new ApiClient.ResponseCallback() {
                                @Override
                                public void onResponse(final boolean isSuccess, String errorMessage, final Object result) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgress();
                                            if (!isSuccess) {
                                                // On failure, the result is expected to be a
                                                // JSONObject describing the error.
                                                DialogUtils.showError(context, (JSONObject) result);
                                            } else {

                                                DebugLog.logWarningDetail(DebugLog.getCallerTag(), "RESULT :: " + result);
                                                // Only a JSONArray result is acted on. Any other
                                                // successful result type is logged and then ignored.
                                                if (result instanceof JSONArray) {
                                                    try {

                                                        // An empty array means no add-on matched the id, so
                                                        // a dialog says so and no screen opens.
                                                        if (((JSONArray) result).length() == 0) {
                                                            DialogUtils.showDialog(context, "Not found addons");
                                                            return;
                                                        }

                                                        // Only the first element is used, so any further
                                                        // matches are ignored. getJSONObject throws
                                                        // JSONException if that element is not an object,
                                                        // and the catch below prints it.
                                                        JSONObject object = ((JSONArray) result).getJSONObject(0);


                                                        if (object != null) {
                                                            // toMap turns the object into nested Maps and Lists.
                                                            // Copying it into a HashMap lets it travel in the
                                                            // intent as a Serializable extra.
                                                            HashMap<String, Object> addonDetail = new HashMap<>(JsonUtils.toMap(object));
                                                            // Started for result with request code 500, so the
                                                            // calling Activity's onActivityResult receives the
                                                            // outcome.
                                                            Intent intent = new Intent(context, AddonDetailActivity.class);
                                                            intent.putExtra("EXTRA_INFO", addonDetail);
                                                            ((Activity) context).startActivityForResult(intent, 500);


                                                            // Gson leniently parses the single-quoted JSON into
                                                            // a Map whose from key is "custom link", which tags
                                                            // the analytics event.
                                                            AnalyticsTracker.getInstance()
                                                                    .buildCustomEvent("Open Detail Addon",
                                                                            new Gson().fromJson("{'from':'custom link'}", Map.class));
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }
                                        }
                                    });
                                }
                            });
                }
            }.start();

        } else if (action.contentEquals("copy")) {
            // Copies the raw value unchanged and confirms with a short toast.
            copyToClipboard(context, this.value);
            Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        } else if (action.contentEquals("dialog")) {
            final Dialog dialog = new Dialog(context);
            // requestFeature must run before setContentView, or the window throws. The popup
            // therefore gets no title bar.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The layout is inflated with no parent, its textView shows the value, and the OK
            // button only dismisses the dialog.
            dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_popup_text, null));
            ((TextView) dialog.findViewById(R.id.textView)).setText(value);
            dialog.findViewById(R.id.dialog_popup_ok).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }



    }
}
