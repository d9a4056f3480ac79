/*
 * Lets the user file a report on an addon, a request or another user's review. onCreate creates
 * the main-thread handler and context before setupViews, which builds the type spinner. The labels
 * in that spinner depend on whether a "REVIEWER_USERID" extra is present. The send button needs a
 * non-empty contact, then submitReport builds the parameters and starts a background thread. Based
 * on the extras, that thread calls reportReview, reportAddon or reportRequest. Each callback posts
 * back through the handler to show an error dialog, or a toast followed by finish.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsTracker;

/**
 * A screen for submitting reports of various types for an addon, a request or for another users reviews.
 */
public class ReportActivity extends AppCompatActivity {

    /**
     * Looked up at the end of setupViews; the send listener reads them only when tapped.
     */
    public EditText addressInput, messageInput;

    /**
     * Index into typeLabels, kept in step with the spinner by its selection listener.
     */
    public int selectedType;

    /**
     * Main-looper handler; API callbacks post all UI work through it.
     */
    public Handler handler;

    public Context context;

    /**
     * Order matches the spinner positions, so selectedType indexes it directly.
     */
    public String[] typeLabels;

    private Spinner typeSpinner;

    /**
     * Initializes the views present in the layout and sets up the required click listeners.
     */
    private void setupViews() {

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportActivity.this.finish();
            }
        });

        // An empty contact shows a toast and sends nothing, while an empty message is allowed.
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = addressInput.getText().toString();
                String message = messageInput.getText().toString();

                if (address.length() == 0)
                    Toast.makeText(context, getString(R.string.error_empty_feedback), Toast.LENGTH_SHORT).show();
                else
                    submitReport(address, message);
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.report));

        // Without a reviewer there are four addon or request types; with one there are five review
        // types. For example, position 0 means "inappropriate" for a review.
        if (getIntent().getStringExtra("REVIEWER_USERID") == null) {
            typeLabels = new String[]{
                    getString(R.string.report_copyright),
                    getString(R.string.report_not_working),
                    getString(R.string.report_inappropriate),
                    getString(R.string.report_others)
            };
        } else {
            typeLabels = new String[]{
                    getString(R.string.report_inappropriate),
                    getString(R.string.report_abusive_behavior),
                    getString(R.string.report_impersonation),
                    getString(R.string.report_spam_and_system_abuse),
                    getString(R.string.report_others)
            };
        }

        typeSpinner = findViewById(R.id.dd_type);

        // Drop-down rows are built with getView's item layout and shown in black text, while the
        // closed spinner shows white text.
        ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.item_ddl_text_report, typeLabels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);

                TextView mTextView = mView.findViewById(android.R.id.text1);
                mTextView.setTextColor(Color.BLACK);

                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);

                TextView mTextView = mView.findViewById(android.R.id.text1);
                mTextView.setTextColor(Color.WHITE);

                return mView;
            }
        };

        typeSpinner.setAdapter(adapter);
        // Selection and selectedType both start at 0, so sending before the listener fires uses
        // the first label.
        typeSpinner.setSelection(0);

        selectedType = 0;

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedType = position;
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Selected... " + typeLabels[selectedType]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addressInput = findViewById(R.id.etxt_address);
        messageInput = findViewById(R.id.etxt_message);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Calls the report API using the data that the user entered for sending it to the server.
     * Can be used to send copyright, not working, inappropriate and other reports for an addon, a review
     * or a request.
     *
     * @param address
     *      User's contact address.
     * @param message
     *      Message that the user entered in describing the issue.
     */
    public void submitReport(final String address, final String message) {
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Type : " + typeLabels[selectedType] + ", " + address + ", " + message);

        // These extras pick which report API is called in the thread below.
        final String addonId = getIntent().getStringExtra("ADDON_ID");
        final String requestId = getIntent().getStringExtra("REQUEST_ID");
        final String reviewerId = getIntent().getStringExtra("REVIEWER_USERID");

        final HashMap params = new HashMap();

        // From the send button the message is never null, so an empty message is still sent as "".
        params.put("contact", address);

        if (message != null)
            params.put("message", message);

        // Maps each label to the word sent to the server; for example,
        // report_spam_and_system_abuse maps to "spam". The labels come from the same string
        // resources, so every spinner choice is found here.
        HashMap typeNames = new HashMap();
        typeNames.put(getString(R.string.report_copyright), "copyright");
        typeNames.put(getString(R.string.report_not_working), "not working");
        typeNames.put(getString(R.string.report_inappropriate), "inappropriate");
        typeNames.put(getString(R.string.report_abusive_behavior), "abuse");
        typeNames.put(getString(R.string.report_impersonation), "impersonation");
        typeNames.put(getString(R.string.report_spam_and_system_abuse), "spam");
        typeNames.put(getString(R.string.report_others), "other");

        params.put("type", typeNames.get(typeLabels[selectedType]) + "");

        // Network calls run off the main thread; results come back through handler.
        new Thread() {
            @Override
            public void run() {
                // An addon with a reviewer goes to reportReview, an addon alone to reportAddon,
                // and otherwise a request to reportRequest. An addon ID takes precedence over a
                // request ID. With neither ID, the thread ends without sending anything.
                if (addonId != null) {
                    if (reviewerId != null) {
                        // Only review reports log an analytics event, which carries the chosen
                        // type.
                        AnalyticsTracker.getInstance().logCustomEvent("Report send", new Gson().fromJson("{'type':'" + params.get("type") + "'}", Map.class));
                        ApiClient.getInstance().reportReview(addonId, reviewerId, params, new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(final boolean success, String message, final Object response) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the response is shown as a JSON error and the
                                        // screen stays open so the user can send again.
                                        if (!success)
                                            DialogUtils.showError(context, (JSONObject) response);
                                        else {
                                            String msgText = "Reported. Thank you!";
                                            try {
                                                // Uses the server's "message" when present; a
                                                // JSONException keeps the default text.
                                                msgText = ((JSONObject)response).get("message") + "";
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            Toast.makeText(context, msgText, Toast.LENGTH_SHORT).show();
                                            ReportActivity.this.finish();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        ApiClient.getInstance().reportAddon(addonId, params, new ApiClient.ResponseCallback() {
                            @Override
                            public void onResponse(final boolean success, String message, final Object response) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!success)
                                            DialogUtils.showError(context, (JSONObject) response);
                                        else {
                                            // Addon and request reports show a fixed string
                                            // instead of the server message.
                                            Toast.makeText(context, getString(R.string.reported), Toast.LENGTH_SHORT).show();
                                            ReportActivity.this.finish();
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else if (requestId != null) {

                    ApiClient.getInstance().reportRequest(requestId, params, new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(final boolean success, String message, final Object response) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!success)
                                        DialogUtils.showError(context, (JSONObject) response);
                                    else {
                                        Toast.makeText(context, getString(R.string.reported), Toast.LENGTH_SHORT).show();
                                        ReportActivity.this.finish();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_report);

        context = this;
        // Created before setupViews so it exists before any report callback can post to it.
        handler = new Handler(getMainLooper());

        // Phones are locked to portrait.
        if (!MyApplication.isTablet(context))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs last because it needs context and the content view already in place.
        setupViews();
    }

}
