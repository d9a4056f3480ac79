/*
 * Builds the "more" tab: a fragment whose option rows open help, tutorial, notifications,
 * addon-request and event-ranking screens. It also shows the app version and hides rows according
 * to Firebase Remote Config and EventManager state. onCreateView sets the shared context and
 * remoteConfig fields before setupViews wires the rows and setupGoogleSignIn reconnects a Google
 * session. refreshEventState re-evaluates the request and event rows at the end of setup, on each
 * resume, after a swipe-to-refresh and after a successful result for request code 999. Click
 * handlers read context and remoteConfig, so both are set before any click can arrive.
 */
package brarevo.minecraft.modsforminecraftpe.addons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.HelpActivity;
import brarevo.minecraft.modsforminecraftpe.NativeAdManager;
import brarevo.minecraft.modsforminecraftpe.NotificationsActivity;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.event.EventManager;
import brarevo.minecraft.modsforminecraftpe.request.RequestAddonsActivity;

import utils.DebugLog;

public class MoreFragment extends Fragment {

    /**
     * Assigned in setupViews; refreshEventState dereferences it, so refreshEventState must not run
     * before setupViews.
     */
    public SwipeRefreshLayout refreshLayout;

    private View addonRequestView;

    private View eventView;

    private View tutorialView;

    /**
     * Stays null when NativeAdManager reports Play Services as unavailable; each reader either
     * checks for null or catches the exception that follows.
     */
    public FirebaseRemoteConfig remoteConfig;

    private GoogleApiClient googleApiClient;

    /**
     * Acts only when ApiClient holds a valid session whose login provider is "google"; the built
     * client is handed to ApiClient and then connected. enableAutoManage throws
     * IllegalStateException when the activity already manages a client under the same id, which a
     * second call from onActivityResult can meet; that case is only logged.
     */
    private void setupGoogleSignIn() {
        if (ApiClient.getInstance().isValidSession() && ApiClient.getInstance().getLoginProvider().contentEquals("google")) {
            try {

                googleApiClient = new GoogleApiClient.Builder(context)
                        .enableAutoManage(getActivity() /* FragmentActivity */, connectionFailedListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(getString(R.string.default_web_client_id))
                                .requestEmail()
                                .build())
                        .build();

                ApiClient.getInstance().setGoogleClient(googleApiClient);

                if (!googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            } catch (IllegalStateException exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Reports a failed Google connection both to the log and to the user, as a long toast with the
     * error message.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Google Sign Result.. Failed.." + connectionResult.getErrorMessage());
            Toast.makeText(context, connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // After one second the task turns the spinner on and calls refreshEventState, which
            // sees isRefreshing() true and turns it off again. So a swipe ends about a second
            // later with the rows re-evaluated.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshEventState();
                }
            }, 1000);
        }
    };


    private void setupViews(View rootView) {

        rootView.findViewById(R.id.option_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent helpScreen = new Intent(context, HelpActivity.class);
                helpScreen.putExtra("WEBVIEW_TITLE", "Help");
                // If remoteConfig is null, getValue throws, the catch logs it, and helpURL stays
                // null so the fallback below is used.
                String helpURL = null;
                try {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Fetch..... " + remoteConfig.getValue("info_url").asString());
                    helpURL = remoteConfig.getValue("info_url").asString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed lookup and an empty remote value both end up on the default help page.
                if (helpURL == null || helpURL.length() == 0) {
                    helpURL = "https://files.example/minecraft/help.html";
                }
                helpScreen.putExtra("WEBVIEW_URL", helpURL);
                startActivity(helpScreen);
            }
        });

        rootView.findViewById(R.id.option_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, NotificationsActivity.class));
            }
        });


        tutorialView = rootView.findViewById(R.id.option_tutorial);
        addonRequestView = rootView.findViewById(R.id.option_request);
        addonRequestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, RequestAddonsActivity.class));
            }
        });

        // If the package lookup fails, the version label is hidden.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pInfo.versionName;
            ((TextView) rootView.findViewById(R.id.version_string)).setText(versionName);
        } catch (PackageManager.NameNotFoundException exp) {
            exp.printStackTrace();
            rootView.findViewById(R.id.version_string).setVisibility(View.GONE);
        }


        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                String tutorialURL = "https://files.example/minecraft/mcpe.html";
                Intent helpScreen = new Intent(context, HelpActivity.class);
                helpScreen.putExtra("WEBVIEW_TITLE", "Tutorial");

                // On any failure the default tutorial URL above is kept
                try {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Fetch..... " + remoteConfig.getValue("tutorial_url").asString());
                    tutorialURL = remoteConfig.getValue("tutorial_url").asString();
                } catch (NullPointerException nexp) {

                    nexp.printStackTrace();
                } catch (ClassCastException cexp) {

                    cexp.printStackTrace();
                } catch (Exception eexp) {

                    eexp.printStackTrace();
                }

                // The remote value replaces the default even when empty, so an empty or null
                // result is reset to the default here.
                if (tutorialURL == null || tutorialURL.length() == 0) {
                    tutorialURL = "https://files.example/minecraft/mcpe.html";
                }
                helpScreen.putExtra("WEBVIEW_URL", tutorialURL);
                startActivity(helpScreen);
            }
        });

        eventView = rootView.findViewById(R.id.option_event);

        eventView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventManager.getInstance().openRankingActivity(context);
            }
        });

        // Sets the first event row state: hidden when no event is active, otherwise titled. It is
        // skipped without remoteConfig. The refreshEventState call at the end of this method
        // checks again with hasEvent() and sets visibility again, so that call decides the final
        // state.
        try {
            if (remoteConfig != null) {
                if (!EventManager.getInstance().isEventActive()) {
                    rootView.findViewById(R.id.option_event).setVisibility(View.GONE);

                } else {
                    ((TextView) rootView.findViewById(R.id.option_event_title)).setText(EventManager.getInstance().getEventTitle());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshLayout = rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        // Must come after refreshLayout is assigned, because refreshEventState reads it.
        refreshEventState();
    }

    /**
     * Clears any running spinner first. Then, only when remoteConfig exists, it hides the request
     * row when isRandomHit returns true for the remote "addon_request_hidden" value, and shows or
     * hides the event row by hasEvent().
     */
    public void refreshEventState() {

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (remoteConfig != null) {

            if (AddonListAdapter.isRandomHit(remoteConfig.getValue("addon_request_hidden").asDouble())) {
                addonRequestView.setVisibility(View.GONE);
            }
            // Exceptions from EventManager are logged and leave the event row in its current
            // state.
            try {
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Event check from more");
                if (!EventManager.getInstance().hasEvent()) {

                    eventView.setVisibility(View.GONE);
                } else {

                    eventView.setVisibility(View.VISIBLE);
                    ((TextView) eventView.findViewById(R.id.option_event_title)).setText(EventManager.getInstance().getEventTitle());
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warnFormatted(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);
        // Only a successful result with request code 999 refreshes the rows and sets up Google
        // sign-in again; other results are only logged.
        if (resultCode == Activity.RESULT_OK && requestCode == 999) {
            refreshEventState();
            setupGoogleSignIn();
        }
    }

    /**
     * Captured in onCreateView and used by every click handler and by the connection-failure
     * toast.
     */
    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more, container, false);
        context = getContext();
        // Remote Config is only fetched when Play Services is available; otherwise every remote
        // lookup falls back to defaults or is skipped.
        if (NativeAdManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        setupViews(root);
        setupGoogleSignIn();
        return root;
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog if it is still showing, so it is not left attached to an activity
        // that is being destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates the request and event rows each time the fragment returns to the
        // foreground.
        refreshEventState();
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Resume.. bookmark");
    }

    /**
     * onDestroy dismisses this dialog when it is non-null and showing.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();

    }


}
