/*
 * An activity with a form to request an addon: contact, title, description, url and a category
 * picked from a spinner. onCreate builds the views and spinner, then fills them from an optional
 * EXTRA_INFO map; an id in that map makes the form edit an existing request. The right button
 * calls submitForm when ApiClient reports a valid session. submitForm builds the request on a
 * background thread and sends it to ApiClient. Dialogs, toasts and finish are posted to uiHandler,
 * so they run on the main thread no matter which thread a callback uses.
 */
package brarevo.minecraft.modsforminecraftpe.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;

import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.AppConfig;
import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;
import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.NativeAdManager;
import brarevo.minecraft.modsforminecraftpe.R;

import utils.DebugLog;

public class RequestAddonsFormActivity extends Activity {
    public EditText contactField, titleField, descriptionField, urlField;
    public Context context;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Spinner labels, in the same order as the values mcworld, mcpack and other that the listener
     * stores in category.
     */
    public String[] categories;
    private Spinner categorySpinner;
    /**
     * category holds the value sent to the API, not the label; a non-null requestId makes
     * submitForm update an existing request instead of creating one.
     */
    public String category, requestId;
    public ProgressDialog progressDialog;
    /**
     * Main-thread handler used by all UI work that may begin off the main thread.
     */
    public Handler uiHandler;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warnFormatted(DebugLog.getCallerTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " +  data);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_addon_form);
        context = this;
        if (NativeAdManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        uiHandler = new Handler(getMainLooper());
        getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        // initViews must come first, because populateFromExtras writes into the fields and the
        // spinner it creates.
        initViews();
        populateFromExtras();
        if (AppConfig.adsEnabled) {
            // Without remote config the interstitial ratio stays at 1.0.
            double adRatio = 1.0;
            if (remoteConfig != null) {
                adRatio = remoteConfig.getValue("ad_fullscreen_ratio_request_form").asDouble();
            }
            MainActivity.showInterstitial(adRatio, new MainActivity.DismissCallback() {
                @Override
                public void onDismiss() {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Interstitial Ads dismissed..");
                }
            }, this);
        }
    }

    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no valid session the click does nothing, and no progress dialog is shown.
                if (!ApiClient.getInstance().isValidSession()) return;
                submitForm();
            }
        });
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.request_write_form_title));
        contactField = findViewById(R.id.etxt_contact);
        titleField = findViewById(R.id.etxt_title);
        descriptionField = findViewById(R.id.etxt_desc);
        urlField = findViewById(R.id.etxt_url);

        setupCategorySpinner();
    }

    private void populateFromExtras() {
        if (getIntent().hasExtra("EXTRA_INFO")) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "WHERE IS.... 1");
            // The map may hold id, contact, title, description, url and category, and each entry
            // is applied only when present.
            HashMap info = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "WHERE IS.... 2 " + info);
            if (info.containsKey("id")) {
                requestId = String.valueOf(info.get("id"));
            }
            if (info.containsKey("contact")) {
                contactField.setText(String.valueOf(info.get("contact")));
            }
            if (info.containsKey("title")) {
                titleField.setText(String.valueOf(info.get("title")));
            }
            if (info.containsKey("description")) {
                descriptionField.setText(String.valueOf(info.get("description")));
            }
            if (info.containsKey("url")) {
                urlField.setText(String.valueOf(info.get("url")));
            }
            // The category's label is matched against the spinner labels, and the selection is only
            // set when a label matches. With no match the count equals the array length, which is
            // not below the spinner count, so the selection stays as it was.
            if (info.containsKey("category")) {
                // Example: for cate mcworld, the label from getTypeLabel equals the first option
                // if that string matches, so count is 0 and position 0 is selected.
                String cate = String.valueOf(info.get("category"));
                int count = 0;
                if (categories != null && categorySpinner != null) {
                    for (String option : categories) {
                        if (option.contentEquals(AddonUtils.getTypeLabel(cate))) {
                            break;
                        }
                        count++;
                    }
                    if (count < categorySpinner.getCount()) {
                        categorySpinner.setSelection(count);
                    }
                }
                // The raw value is kept even when no label matched, so it is still sent on submit.
                category = cate;
            }
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "WHERE IS.... 3");
        }
    }

    private void setupCategorySpinner() {
        categories = new String[] {
                getString(R.string.filter_request_addon_category_mcworld),
                getString(R.string.filter_request_addon_category_mcpack),
                getString(R.string.filter_request_addon_category_other)
        };
        if (categorySpinner == null) {
            categorySpinner = findViewById(R.id.dd_category);
        }
        // The default value and position 1 both mean mcpack, so an untouched form submits mcpack.
        category = "mcpack";
        categorySpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.item_ddl_text, categories));
        categorySpinner.setSelection(1);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id){
                // Spinner positions follow the order of the categories array
                if (pos == 0) category ="mcworld";
                else if (pos == 1) category ="mcpack";
                else if (pos == 2) category ="other";
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Selected... " + categories[pos] + " :: " + category);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * The dialog is created on first use and then reused; it cannot be cancelled, so it stays
     * until hideProgress dismisses it.
     */
    private void showProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fields with empty text are left out of params; category is always set after
     * setupCategorySpinner, so it is always sent.
     */
    public void submitForm() {
        showProgress();
        Thread th = new Thread() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                if (category != null) params.put("category", category);
                if (titleField.getText().length() > 0) params.put("title", titleField.getText().toString());
                if (descriptionField.getText().length() > 0) params.put("description", descriptionField.getText().toString());
                if (contactField.getText().length() > 0) params.put("contact", contactField.getText().toString());
                if (urlField.getText().length() > 0) params.put("url", urlField.getText().toString());
                // With no requestId a new request is submitted; otherwise the existing request is
                // updated through deleteOrUpdateRequest with false.
                if (requestId == null) {
                    ApiClient.getInstance().submitRequest(params,
                            new ApiClient.ResponseCallback() {
                                @Override
                                public void onResponse(boolean isSuccess, String msg, Object data) {
                                    if (!isSuccess) {
                                        hideProgress();
                                        // On failure the data object is cast to JSONObject for the
                                        // error dialog, shown on the main looper.
                                        showError(data);
                                    } else {
                                        hideProgress();
                                        // On success the toast and finish run together on the main
                                        // thread, closing the form.
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, getString(R.string.toast_success_requst_upload), Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        });
                                    }
                                }
                            });
                } else {
                    // Both paths use the same params; the false argument selects an update rather
                    // than a delete.
                    ApiClient.getInstance().deleteOrUpdateRequest(requestId, params, false,
                            new ApiClient.ResponseCallback() {
                                @Override
                                public void onResponse(boolean isSuccess, String msg, Object data) {
                                    if (!isSuccess) {
                                        hideProgress();
                                        showError(data);
                                        return;
                                    }
                                    hideProgress();
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, getString(R.string.toast_success_requst_upload), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });

                                }
                            });
                }
            }
        };
        th.start();
    }

    /**
     * The cast to JSONObject and the dialog run inside the posted Runnable, on the main thread.
     */
    private void showError(final Object data) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showError(context, (JSONObject) data);
            }
        });
    }

    /**
     * Creates a dialog first if none exists, so this can run before showProgress's posted Runnable
     * without finding a null dialog.
     */
    public void hideProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
