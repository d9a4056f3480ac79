/*
 * Runs the app's main screen: a four-tab pager of add-on pages, plus the start-up work around it.
 * That work covers push setup, Play Services and Remote Config, the banner ad, Facebook
 * re-authorisation, server stats and user messages. Work that leaves the main thread, on new
 * threads or through ApiClient callbacks, comes back through mainHandler before it touches views
 * or preferences. A successful Remote Config fetch activates the values and calls
 * applyRemoteConfig, which stores flags and URLs and then runs checkForUpdate. Shared preferences
 * carry state between steps, such as a notification URL saved by the push handler and opened on
 * the next onResume.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.device.ads.InterstitialAd;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.addons.AddonListAdapter;
import brarevo.minecraft.modsforminecraftpe.addons.CategoryFragment;
import brarevo.minecraft.modsforminecraftpe.addons.MoreFragment;
import brarevo.minecraft.modsforminecraftpe.addons.SearchFragment;
import brarevo.minecraft.modsforminecraftpe.event.EventManager;
import brarevo.minecraft.modsforminecraftpe.manage.ManageAddonsActivity;
import utils.AdConsent;
import utils.AdHelper;
import utils.AdManager;
import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.JsonUtils;
import utils.NotificationRouter;
import utils.NotificationScheduler;

/**
 * Tab colours, the selected tab view and currentPage are kept in step by PageChangeListener.
 * remoteConfig stays null unless Play Services is available and NativeAdManager reports it too, so
 * each method that reads it either checks for null or catches the NullPointerException.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Static so it outlives the call to showInterstitial. It is set whenever an ad is due, and it
     * is cleared here only in the branch where no ad can be shown.
     */
    public static DismissCallback dismissCallback;
    /**
     * Shared by every caller of showInterstitial; this ad is used only when it exists and reports
     * ready.
     */
    public static InterstitialAd amazonInterstitial = null;
    /**
     * Used when the Amazon ad cannot be shown; a null here means no ad from this network.
     */
    public static com.google.android.gms.ads.interstitial.InterstitialAd admobInterstitial = null;
    /**
     * Index of the selected tab, written by PageChangeListener.onPageSelected. It stays 0 until
     * the first page change, which matches the tab drawn as selected when the tabs are built.
     */
    public int currentPage;
    public Context context;
    /**
     * The tab view now drawn in the selected colour, kept so the next page change can recolour it
     * back. It is first set for position 0 when the tab views are built.
     */
    public View selectedTabView;
    /**
     * Created lazily by showProgress or hideProgress, then reused for every spinner.
     */
    public ProgressDialog progressDialog;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there. Background
     * callbacks post through it before touching views or preferences.
     */
    public Handler mainHandler;
    public int selectedTabColor;
    public int unselectedTabColor;
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Stops fetchUserMessage from sending a second request while one is pending. It is set before
     * the thread starts and cleared on the main thread after the response is handled.
     */
    public boolean userMessageInFlight;
    /**
     * True for two seconds after a first Back press; a second press inside that window closes the
     * activity.
     */
    public boolean exitPending = false;
    public SmartTabLayout tabLayout;
    /**
     * Kept so showUserMessage can skip when a message dialog is already on screen.
     */
    Dialog userMessageDialog;
    /**
     * Created by initFacebookLogin. onActivityResult forwards every result to it, so it must exist
     * before any result arrives; checkFacebookReauth makes sure of that during onCreate.
     */
    private CallbackManager callbackManager;
    private ViewPager viewPager;
    /**
     * The update prompt from checkForUpdate, held so onDestroy can dismiss it if it is still
     * showing.
     */
    private MaterialDialog updateDialog;
    /**
     * A single listener instance, attached to the tab layout in setupTabs.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener();

    public MainActivity()
    {
        userMessageInFlight = false;
    }

    /**
     * Fragment class for each tab, in the same order as tabTitles and tabIcons. setupTabs indexes
     * all three by tab position, so they must keep the same length and order.
     */
    private static Object[] fragmentClasses()
    {
        return new Object[]{
            CategoryFragment.class, ManageAddonsActivity.class,
            SearchFragment.class,
            MoreFragment.class
        };
    }

    /**
     * Icon for each tab position, read by index in the tab provider that setupTabs installs.
     */
    public static int[] tabIcons()
    {
        return new int[]{
            R.drawable.tab_categories,
            R.drawable.tab_bookmark,
            R.drawable.tab_search,
            R.drawable.tab_more,
        };
    }

    /**
     * Title string resources, one per tab. setupTabs iterates these to build the pager items, so
     * their count sets both the number of tabs and the offscreen page limit.
     */
    public static int[] tabTitles()
    {
        return new int[] {R.string.tab_1,
                          R.string.manage_addons,
                          R.string.tab_3,
                          R.string.tab_4, };
    }

    /**
     * Opens a URL saved by the push-open handler in onCreate, showing it in HelpActivity under the
     * title News, then forgets the URL.
     */
    private void openPendingNotificationUrl()
    {

        SharedPreferences preferences = getSharedPreferences("OPEN_WITH_NOTIFICATION", Context.MODE_PRIVATE);

        String url = preferences.getString("url", null);

        if(url != null)
        {
            // The URL is removed with a synchronous commit before the activity starts, so later
            // onResume calls do not open the same page again.
            preferences.edit().remove("url").commit();

            Intent intent = new Intent(
                context,
                HelpActivity.class);
            intent.putExtra("WEBVIEW_TITLE", "News");
            intent.putExtra("WEBVIEW_URL", url);
            startActivity(intent);

        }
    }

    /**
     * Offers Facebook users a dialog to renew expired data access. The dialog needs four things:
     * ApiClient reports the facebook provider, the user has not opted out, a current access token
     * exists, and that token's data access has expired. Otherwise this method only makes sure the
     * callback manager exists.
     */
    private void checkFacebookReauth()
    {
        ApiClient api = ApiClient.getInstance();

        final String loginProvider = api.getLoginProvider();

        DebugLog.warnTagged(DebugLog.getCallerTag(), "Login Provider : " +
                            loginProvider);

        // Created here even for users of other providers, because onActivityResult always forwards
        // results to callbackManager.
        if(callbackManager == null)
        {
            initFacebookLogin();
        }

        if(loginProvider != null && loginProvider.equalsIgnoreCase("facebook"))
        {
            SharedPreferences sharedPreferences = getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

            // The stored flag is an opt-out, so a missing key reads as false and the dialog is
            // allowed.
            boolean enable = !sharedPreferences.getBoolean("NOT_ASK_FACEBOOK_RE_AUTH", false);

            if(enable)
            {
                AccessToken token = AccessToken.getCurrentAccessToken();

                if(token != null)
                {

                    if(token.isDataAccessExpired())
                    {

                        final Dialog dialog = new Dialog(this.context);
                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(
                            (((Activity)this.context).getLayoutInflater()).inflate(
                                R.layout.dialog_popup_facebook_data_expired, null));
                        TextView textView = dialog.findViewById(R.id.textView);
                        textView.setText(this.context.getString(R.string.dialog_reauth_description));

                        // Re-auth: LoginManager reports back through onActivityResult to the
                        // callback from initFacebookLogin, which sends the new token to the
                        // server.
                        dialog.findViewById(R.id.dialog_popup_reauth).setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {

                                    LoginManager.getInstance().reauthorizeDataAccess(
                                        (Activity)MainActivity.this.context);

                                    dialog.dismiss();
                                }
                            });

                        // Never: stores the opt-out flag so later launches skip this dialog, and
                        // shows a toast describing that setting.
                        dialog.findViewById(R.id.dialog_popup_no).setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {

                                    Toast.makeText(MainActivity.this.context,
                                                   MainActivity.this.context.getString(
                                                       R.string.dialog_reauth_set_description),
                                                   Toast.LENGTH_LONG).show();

                                    getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit()
                                        .putBoolean("NOT_ASK_FACEBOOK_RE_AUTH", true)
                                        .commit();

                                    dialog.dismiss();
                                }
                            });

                        // Later: only closes, so the dialog appears again on the next launch while
                        // access is still expired.
                        dialog.findViewById(R.id.dialog_popup_later).setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {

                                    dialog.dismiss();
                                }
                            });

                        // Not cancelable, so the dialog closes only through one of its three
                        // buttons.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
            }
        }
    }

    /**
     * Converts dp to pixels with the system display density, truncating toward zero. For example,
     * 10 dp at density 2.625 gives 26.25, which is returned as 26.
     */
    public static int dpToPx(int dp)
    {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    /**
     * Returns the installed versionName, or null if the package lookup fails.
     */
    private String getAppVersionName()
    {

        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            return packageInfo.versionName;

        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Registers the Facebook login callback that handles re-authorisation results. On success the
     * new token is sent to ApiClient, with a spinner shown until the response comes back. Cancel
     * and error only show a toast.
     */
    private void initFacebookLogin()
    {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult result)
            {
                DebugLog.warnTagged(DebugLog.getCallerTag(), "FACEBOOK] success..");

                // showProgress and hideProgress post to mainHandler, so they can be called from
                // whatever thread the response arrives on.
                MainActivity.this.showProgress();

                ApiClient.getInstance()
                    .updateFacebookToken(result.getAccessToken(), new ApiClient.ResponseCallback()
                    {
                        @Override
                        public void onResponse(boolean success, String msg, Object response)
                        {
                            DebugLog.warnTagged(DebugLog.getCallerTag(), "Re-auth result " + success);

                            MainActivity.this.hideProgress();

                            Toast.makeText(MainActivity.this.context,
                                           success
                                               ? MainActivity.this.context.getString(R.string.dialog_reauth_success)
                                               : MainActivity.this.context.getString(
                                                   R.string.dialog_reauth_failed),
                                           Toast.LENGTH_SHORT)
                                .show();
                        }
                    });
            }

            @Override
            public void onCancel()
            {
                DebugLog.warnTagged(DebugLog.getCallerTag(), "FACEBOOK] canceled..");

                Toast.makeText(MainActivity.this.context,
                               MainActivity.this.context.getString(R.string.dialog_reauth_set_description),
                               Toast.LENGTH_LONG)
                    .show();
            }

            @Override
            public void onError(FacebookException error)
            {
                DebugLog.warnTagged(DebugLog.getCallerTag(), "FACEBOOK] error..");

                String message = error.getMessage();
                // Falls back to the generic failure text when the exception has no message or an
                // empty one.
                message = (message != null && message.length() != 0)
                              ? message
                              : MainActivity.this.context.getString(R.string.dialog_reauth_failed);

                Toast.makeText(MainActivity.this.context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the add-on count on a new thread. The count and the fetch time in whole seconds are
     * stored under PREF_MCPE_ADDONS, written on the main thread through mainHandler. A failed
     * request stores nothing.
     */
    private void fetchAddonStats()
    {

        new Thread() {
            @Override
            public void run()
            {
                ApiClient.getInstance().getStats(new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, String msg, Object response)
                    {
                        MainActivity.this.mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (success)
                                {
                                    try
                                    {
                                        // Conversion expects a JSONObject with an integer count. A
                                        // JSONException here is caught and leaves the earlier
                                        // stored values in place.
                                        Map<String, Object> json = JsonUtils.toMap((JSONObject)response);

                                        SharedPreferences preferences =
                                            MainActivity.this.context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

                                        preferences.edit().putInt("PREF_ADDON_COUNT", ((Integer)json.get("count")).intValue())
                                            .commit();
                                        // Stores seconds, not milliseconds; integer division drops
                                        // the remainder, so 5,250 ms becomes 5.
                                        preferences.edit()
                                            .putLong("PREF_LAST_TIME_SEC", System.currentTimeMillis() / 1000L)
                                            .commit();

                                        DebugLog.warnTagged(DebugLog.getCallerTag(), "STAT :::: " +
                                                preferences.getInt("PREF_ADDON_COUNT", 0) + " :: " +
                                                preferences.getLong("PREF_LAST_TIME_SEC",
                                                                                                 0L));

                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Builds the tab strip and the pager. Each tab view comes from custom_tab_icon_and_text with
     * the title and icon for its position. Position 0 starts in the selected colour and is
     * recorded as selectedTabView; the other tabs start unselected. Pages are built from tabTitles
     * and fragmentClasses by index.
     */
    private void setupTabs()
    {
        this.selectedTabColor = ContextCompat.getColor(this.context, R.color.tab_selected);
        this.unselectedTabColor = ContextCompat.getColor(this.context, R.color.text_sub);

        this.viewPager = findViewById(R.id.container);
        this.tabLayout = findViewById(R.id.tabs);

        final LayoutInflater inflater = LayoutInflater.from(this.tabLayout.getContext());

        // Installed before setViewPager, which creates the tab views through this provider.
        this.tabLayout.setCustomTabView(new SmartTabLayout.TabProvider()
        {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter)
            {
                RelativeLayout relativeLayout =
                    (RelativeLayout)inflater.inflate(R.layout.custom_tab_icon_and_text, container, false);

                TextView textView = relativeLayout.findViewById(R.id.custom_tab_text);
                textView.setText(MainActivity.this.getString(MainActivity.tabTitles()[position]));

                ImageView imageView = relativeLayout.findViewById(R.id.custom_tab_icon);
                imageView.setImageDrawable(ContextCompat.getDrawable(MainActivity.this.context, MainActivity.tabIcons()[position]));

                TextView textBadge = relativeLayout.findViewById(R.id.custom_tab_badge);
                // INVISIBLE rather than GONE, so the badge keeps its space in the layout while
                // hidden.
                textBadge.setVisibility(View.INVISIBLE);

                // The initial colours must match the page ViewPager shows first, position 0,
                // because onPageSelected runs only on later page changes.
                if (position == 0)
                {
                    textView.setTextColor(MainActivity.this.selectedTabColor);
                    imageView.setColorFilter(MainActivity.this.selectedTabColor, PorterDuff.Mode.SRC_ATOP);

                    MainActivity.this.selectedTabView = relativeLayout;
                }
                else
                {
                    textView.setTextColor(MainActivity.this.unselectedTabColor);
                    imageView.setColorFilter(MainActivity.this.unselectedTabColor, PorterDuff.Mode.SRC_ATOP);
                }
                return relativeLayout;
            }

        });
        FragmentPagerItems pagerItems = new FragmentPagerItems(this.context);

        // i walks fragmentClasses in step with the titles, so title n pairs with fragment class n.
        int i = 0;
        for (int tabTitle : tabTitles())
        {
            pagerItems.add(FragmentPagerItem.of(getString(tabTitle),
                                                (Class)fragmentClasses()[i],
                                                new Bundle()));


            i++;
        }
        this.viewPager.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), pagerItems));
        // The limit equals the tab count, 4, so every page stays alive once created and keeps its
        // state when the user switches tabs.
        this.viewPager.setOffscreenPageLimit(tabTitles().length);

        this.tabLayout.setViewPager(this.viewPager);
        // The listener is attached to the tab layout rather than to the pager; SmartTabLayout
        // passes page events on to it.
        this.tabLayout.setOnPageChangeListener(this.pageChangeListener);
    }

    /**
     * Shows an interstitial only when AddonListAdapter.isRandomHit(adsRate) returns true;
     * otherwise it returns without calling the callback. When an ad is due, the Amazon ad is used
     * if it is ready, else the AdMob ad. If neither can be used, the callback runs at once so the
     * caller can go on.
     */
    public static void showInterstitial(double adsRate, DismissCallback callback, Activity activity)
    {

        if(AddonListAdapter.isRandomHit(adsRate))
        {
            DebugLog.warnTagged(DebugLog.getCallerTag(), "Ads Show..");

            // Stored before a network is chosen. In the two ad branches it stays in the static
            // field, so a newer call replaces any callback still waiting.
            dismissCallback = callback;

            // Readiness is checked only for Amazon; an Amazon ad that exists but is not ready
            // falls through to AdMob.
            if((amazonInterstitial != null) && amazonInterstitial.isReady())
            {
                DebugLog.warnTagged(DebugLog.getCallerTag(), "Amazon Interstitial Show..");

                amazonInterstitial.showAd();

            }
            else if(admobInterstitial != null)
            {
                DebugLog.warnTagged(DebugLog.getCallerTag(), "Admob Interstitial Show..");

                admobInterstitial.show(activity);
            }
            else if(dismissCallback != null)
            {
                // No ad available: let the caller continue right away
                dismissCallback.onDismiss();
                // Cleared after use so the same callback cannot run twice.
                dismissCallback = null;
            }
        }
    }

    /**
     * Shows a non-cancelable spinner on the main thread, creating it on first use. An
     * IllegalArgumentException from show is caught and logged.
     */
    public void showProgress()
    {
        this.mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(MainActivity.this.progressDialog == null)
                    {
                        MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this.context, R.style.MyTheme);
                        MainActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        MainActivity.this.progressDialog.setCancelable(false);
                    }
                    MainActivity.this.progressDialog.show();
                }
                catch(IllegalArgumentException ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server for a message for the signed-in user and passes it to showUserMessage.
     * Nothing happens when there is no user id or while a request is still pending.
     */
    public void fetchUserMessage()
    {
        ApiClient api = ApiClient.getInstance();

        if(api.getUserId() != null)
        {
            if(this.userMessageInFlight)
            {
                return;
            }

            this.userMessageInFlight = true;

            new Thread()
            {
                public void run()
                {

                    ApiClient.getInstance().getMessages(new ApiClient.ResponseCallback()
                    {

                        @Override
                        public void onResponse(final boolean success, final String msg, final Object response)
                        {
                            // Parsing and dialog work are posted to the main thread, since this
                            // callback is not assumed to run there.
                            MainActivity.this.mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DebugLog.warnTagged(DebugLog.getCallerTag(), "USER MESSAGE : " + response);

                                    if(success)
                                    {

                                        try
                                        {
                                            Map<String, Object> responseMap = JsonUtils.toMap((JSONObject)response);

                                            // Each field is null when its key is missing. A key
                                            // that is present but holds a null value becomes the
                                            // string "null" through String.valueOf.
                                            String userId = responseMap.containsKey("username")
                                                                ? String.valueOf(responseMap.get("username"))
                                                                : null;
                                            String message = responseMap.containsKey("message")
                                                                 ? String.valueOf(responseMap.get("message"))
                                                                 : null;
                                            String button = responseMap.containsKey("button")
                                                                ? String.valueOf(responseMap.get("button"))
                                                                : null;
                                            String messageId = responseMap.containsKey("message_id")
                                                                   ? String.valueOf(responseMap.get("message_id"))
                                                                   : null;
                                            // A missing message_id makes showUserMessage return
                                            // without showing anything.
                                            MainActivity.this.showUserMessage(userId, message, button, messageId);

                                        }
                                        catch(Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // Cleared whether the request succeeded, failed or threw
                                    // during parsing, so a later call can fetch again.
                                    MainActivity.this.userMessageInFlight = false;
                                }
                            });
                        }
                    });
                }
            }
            .start();
        }
    }

    /**
     * Every result is posted to MainThreadBus for other listeners and then passed to the Facebook
     * callback manager, which the login callback from initFacebookLogin relies on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.warnFormatted(DebugLog.getCallerTag(), "Activity Result : " + requestCode + ", " +
                        resultCode + ", " + data);
        MainThreadBus.getInstance().postToMainThread(new ActivityResult(requestCode, resultCode, data));
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {

        if(this.exitPending)
        {
            super.onBackPressed();
            return;
        }
        // First press only warns; a second press within two seconds exits
        this.exitPending = true;
        Toast.makeText(this.context, getString(R.string.toast_alert_exit), Toast.LENGTH_SHORT).show();

        // A new Handler on the main thread clears the flag after 2000 ms; a press after that
        // starts over with the warning.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity.this.exitPending = false;
            }
        }, 2000L);
    }


    /**
     * Sets up the screen in a fixed order. The context and mainHandler come first, since later
     * steps and callbacks use them. Then come orientation, ads, the ApiClient context, push and
     * Firebase setup, the event load, the tabs and the background fetches.
     */
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Kept as a field so the anonymous callbacks in this class can reach the activity as a
        // Context.
        this.context = this;

        this.mainHandler = new Handler();

        if(!MyApplication.isTablet(this.context))
        {

            // Only phones are locked to portrait, and tablets may
            // rotate.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        AdManager.verifyPackage();
        AdHelper.loadBannerAd(this);

        // Given the context before the later calls in this method use ApiClient.
        ApiClient.getInstance().setContext(this.context);

        // OneSignal shows pushes as notifications even while the app is in the foreground. Opening
        // a push whose extra data carries a url stores that URL, and openPendingNotificationUrl
        // opens it from onResume.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler()
            {
                public void notificationOpened(OSNotificationOpenResult openResult)
                {

                    try
                    {
                        JSONObject json = openResult.notification.payload.additionalData;

                        DebugLog.warnTagged(DebugLog.getCallerTag(), "PUSH HANDLER : " +
                                                                             json.toString());

                        // Payloads without a url key store nothing. Any exception while reading
                        // the payload is caught and logged.
                        if(json.has("url"))
                        {

                            String url = json.getString("url");

                            MainActivity.this.getSharedPreferences("OPEN_WITH_NOTIFICATION", Context.MODE_PRIVATE).edit()
                                .putString("url", url)
                                .commit();
                        }

                    }
                    catch(Exception ex)
                    {

                        ex.printStackTrace();
                    }
                }

            })
            .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler()
            {
                @Override
                public void notificationReceived(OSNotification notification)
                {
                }
            }).unsubscribeWhenNotificationsAreDisabled(true).init();

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        int resultCode = api.isGooglePlayServicesAvailable(this.context);

        if(resultCode == ConnectionResult.SUCCESS)
        {

            // On API 17 and below, Firebase is initialised by hand before the Firebase calls that
            // follow.
            if(Build.VERSION.SDK_INT <= 17)
            {

                FirebaseApp.initializeApp(this.context);
            }

            NotificationRouter.getInstance().handleDynamicLink(getIntent());

            // Every device that passes the Play Services check subscribes to the android topic.
            FirebaseMessaging.getInstance().subscribeToTopic("android");
            DebugLog.warnTagged(DebugLog.getCallerTag(), "IID_TOKEN " +
                                FirebaseInstanceId.getInstance().getToken());


            try
            {

                // Remote Config is set up only when NativeAdManager also reports Play Services;
                // otherwise remoteConfig stays null.
                if(NativeAdManager.getInstance().isPlayServicesAvailable(this.context))
                {
                    this.remoteConfig = FirebaseRemoteConfig.getInstance();

                    FirebaseRemoteConfigSettings configSettings =
                        new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false)
                            .build();

                    this.remoteConfig.setConfigSettings(configSettings);

                    // Cached values up to 60 seconds old may be used instead of a network fetch.
                    // On failure the error is logged and applyRemoteConfig is not called.
                    this
                        .remoteConfig.fetch(60L)
                        .addOnSuccessListener(new OnSuccessListener<Void>()
                        {
                            public void onSuccess(Void aVoid)
                            {

                                // Activation comes first, so applyRemoteConfig reads the newly
                                // fetched values rather than the ones active before.
                                MainActivity.this.remoteConfig.activateFetched();

                                MainActivity.this.applyRemoteConfig();
                            }

                        })
                        .addOnFailureListener(new OnFailureListener()
                        {
                            public void onFailure(Exception exception)
                            {
                                exception.printStackTrace();

                                DebugLog.warnTagged(
                                    DebugLog.getCallerTag(), "Firebase Fetch Failed");
                            }
                        });
                }

            }
            catch(NullPointerException e)
            {
                // A NullPointerException during Remote Config setup is caught, so the rest of
                // onCreate still runs.
                e.printStackTrace();
            }
        }
        else
        {
            DebugLog.warnTagged(DebugLog.getCallerTag(),
                                "Google Play Service.... " +
                                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                                        this.context));
        }

        // The current event is loaded before the More tab asks for it; EventManager.getInstance
        // permits its blocking call on this thread.
        EventManager.getInstance().loadEvent();

        // Tabs are built after the event load and before the background calls. checkFacebookReauth
        // also creates the callback manager that onActivityResult needs.
        setupTabs();
        fetchAddonStats();
        AnalyticsTracker.getInstance().logLoginEvent(this.context);
        checkFacebookReauth();
        fetchUserMessage();
    }

    /**
     * Inflates the main menu; returning true lets it be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Dismisses an update dialog that is still showing, then clears native ads and cancels
     * downloads.
     */
    public void onDestroy()
    {
        super.onDestroy();
        if(this.updateDialog != null)
        {
            if(this.updateDialog.isShowing())
            {

                this.updateDialog.dismiss();
            }
        }
        DebugLog.warnTagged(DebugLog.getCallerTag(), "Destroy Activity");

        NativeAdManager.getInstance().clearNativeAds();
        DownloadManager.getInstance().cancelAll();
    }

    /**
     * The info item opens the help page in HelpActivity, with the URL taken from the info_url
     * Remote Config value. When remoteConfig is null, as without Play Services, the
     * NullPointerException path uses a fixed help URL; a ClassCastException uses the same URL.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if(id == R.id.action_info)
        {

            Intent intent = new Intent(
                MainActivity.this.context,
                HelpActivity.class);

            intent.putExtra("WEBVIEW_TITLE", "Help");
            String url;

            try
            {
                // This first read only feeds the log line; the URL used comes from the second
                // read.
                String infoUrl = this.remoteConfig.getValue("info_url").asString();

                DebugLog.warnTagged(DebugLog.getCallerTag(), "Fetch..... " +
                                infoUrl);
                url = this.remoteConfig.getValue("info_url").asString();
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
                url = "https://storage.example/minecraft/help.html";
            }
            catch(ClassCastException e)
            {
                e.printStackTrace();
                url = "https://storage.example/minecraft/help.html";
            }

            intent.putExtra("WEBVIEW_URL", url);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads native ads if needed and opens any URL saved from a notification, so a tapped push
     * is handled each time the screen returns.
     */
    public void onResume()
    {

        super.onResume();

        NativeAdManager.getInstance().reloadIfNeeded(this.context);

        openPendingNotificationUrl();
    }

    /**
     * Prompts for an update when Remote Config's update_new_version is newer than the installed
     * version. Builds whose market_place string contains AMAZON, in any letter case, never check.
     */
    public void checkForUpdate()
    {
        String market_place = getString(R.string.market_place);

        if((market_place != null)
           && (market_place.toUpperCase().contains("AMAZON")))
        {
            return;
        }
        if(this.remoteConfig != null)
        {

            boolean fireNewVersionNoty = false;

            String remoteVersion = this.remoteConfig.getValue("update_new_version").asString();

            String[] remoteVersionSplit = remoteVersion.split("\\.");

            // Only a remote version with exactly three dot-separated parts is compared; anything
            // else leaves the flag false.
            if(remoteVersionSplit.length == 3)
            {

                String localVersion = getAppVersionName();

                String[] localVersionSplit = localVersion.split("\\.");

                // Compare the installed and the remote version part by part
                int i = 0;
                // Parts are compared from the left, and the first difference decides. For
                // installed 1.2.3 and remote 1.3.0, the first parts match, then 2 < 3 sets the
                // flag. For installed 1.4.0 and remote 1.3.9, 4 > 3 in the second part stops the
                // loop with no prompt.
                for (String lv : localVersionSplit)
                {
                    int localVersionValue = Integer.parseInt(lv);

                    DebugLog.warnTagged(DebugLog.getCallerTag(), "this " +
                                                                         localVersionValue + " : " + remoteVersionSplit[i]);

                    // Because of the i < 2 condition, a larger third part does not stop the loop
                    // here. The next check finds it is not smaller, so the flag stays false.
                    if((localVersionValue > Integer.parseInt(remoteVersionSplit[i]))
                       && (i < 2))
                    {

                        fireNewVersionNoty = false;
                        break;
                    }
                    if(localVersionValue < Integer.parseInt(remoteVersionSplit[i]))
                    {

                        fireNewVersionNoty = true;
                        break;
                    }
                    i++;
                }
            }

            if(fireNewVersionNoty)
            {
                try
                {
                    // Update opens the store app through a market URI, and falls back to the Play
                    // web page when no activity handles that URI.
                    this.updateDialog =
                        new MaterialDialog.Builder(this.context).content(R.string.new_version_exist)
                            .positiveColorRes(R.color.colorAccent)
                            .positiveText("Update")
                            .onPositive(new MaterialDialog.SingleButtonCallback()
                            {
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    try
                                    {
                                        MainActivity.this.startActivity(new Intent("android.intent.action.VIEW",
                                                                                   Uri.parse(new StringBuilder()
                                                                                                 .append("market://details?id=")
                                                                                                 .append(MainActivity.this.getPackageName())
                                                                                                 .toString())));
                                    }
                                    catch(ActivityNotFoundException anfe)
                                    {
                                        MainActivity.this.startActivity(new Intent("android.intent.action.VIEW",
                                                                                   Uri.parse(new StringBuilder()
                                                                                                 .append("https://play.google.com/store/apps/details?id=")
                                                                                                 .append(MainActivity.this
                                                                                                             .getPackageName())
                                                                                                 .toString())));
                                    }

                                    dialog.dismiss();
                                }
                            })
                            .negativeColorRes(R.color.slate_two)
                            .negativeText("Later")
                            .onNegative(new MaterialDialog.SingleButtonCallback()
                            {
                                public void onClick(MaterialDialog dialog, DialogAction which)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
                catch(MaterialDialog.DialogException e)
                {
                    e.printStackTrace();
                    // Drops the reference after a DialogException, so onDestroy has nothing to
                    // dismiss.
                    this.updateDialog = null;
                    return;
                }
            }
        }
    }

    public int getCurrentPage()
    {
        return this.currentPage;
    }

    /**
     * Dismisses the spinner on the main thread. If no spinner exists yet, one is created first so
     * dismiss always has a target.
     */
    public void hideProgress()
    {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    if(MainActivity.this.progressDialog == null)
                    {
                        MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this.context, R.style.MyTheme);
                        MainActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        MainActivity.this.progressDialog.setCancelable(false);
                    }
                    MainActivity.this.progressDialog.dismiss();
                }
                catch(IllegalArgumentException ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a server message in a custom dialog. It does nothing while another message dialog is
     * showing or when messageId is null. If the box is checked, the button marks the message read
     * on the server before the dialog closes. Any exception while building the dialog is caught
     * and logged, and no dialog is shown.
     */
    public void showUserMessage(final String userId, String msg, String buttonText, final String messageId)
    {
        if((this.userMessageDialog != null)
           && (this.userMessageDialog.isShowing()))
        {
            return;
        }

        if(messageId == null)
        {
            return;
        }

        try
        {
            this.userMessageDialog = new Dialog(this.context);

            this.userMessageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            this.userMessageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            this
                .userMessageDialog.setContentView(
                    ((Activity)this.context).getLayoutInflater().inflate(R.layout.dialog_popup_user_message, null));

            final ImageButton checkbox = this.userMessageDialog.findViewById(R.id.checkbox);
            // The image button acts as a checkbox by toggling its selected state.
            checkbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checkbox.setSelected(!checkbox.isSelected());
                }
            });

            this.userMessageDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    if(checkbox.isSelected())
                    {
                        // The read mark is sent from a new thread. Its response is only logged,
                        // and the dialog closes without waiting for it.
                        new Thread()
                        {
                            public void run()
                            {

                                ApiClient.getInstance()
                                    .markMessageRead(messageId, new ApiClient.ResponseCallback()
                                    {

                                        public void onResponse(
                                            boolean success, String message, Object response)
                                        {

                                            DebugLog.warnTagged(DebugLog.getCallerTag(),
                                                                                 "USER MESSAGE " + "Message Read :: " + response);
                                        }
                                    });
                            }
                        }.start();
                    }

                    MainActivity.this.userMessageDialog.dismiss();
                }
            });

            String message = msg;

            SpannableString spannableString = null;

            // [USERNAME] is replaced by userId, and the span colours the first occurrence of that
            // name; with no userId the tag is simply removed. For "Hi [USERNAME]!" and userId
            // Steve, the text becomes "Hi Steve!" and the span covers indexes 3 to 8. A null msg
            // throws here and lands in the catch.
            if(msg.contains("[USERNAME]"))
            {

                if(userId != null)
                {

                    message = message.replace("[USERNAME]", userId);

                    spannableString = new SpannableString(message);

                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#267505"));

                    // SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at
                    // either edge does not take the colour.
                    spannableString.setSpan(colorSpan, message.indexOf(userId),
                                            message.indexOf(userId) + userId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                else
                {

                    message = message.replace("[USERNAME]", "");
                }

            }

            TextView messageView = this.userMessageDialog.findViewById(R.id.message);
            if(spannableString != null)
            {

                messageView.setText(spannableString, TextView.BufferType.SPANNABLE);

            }
            else
            {
                messageView.setText(message);
            }

            TextView buttonView = this.userMessageDialog.findViewById(R.id.button);

            // A null buttonText keeps the label set in the layout.
            if(buttonText != null)
            {
                buttonView.setText(buttonText);
            }

            this.userMessageDialog.show();
        }
        catch(Exception ex)
        {

            ex.printStackTrace();
        }
    }

    /**
     * Pushes Remote Config values into the app: tag definitions, the policy and consent URLs, an
     * update check, local notification settings, the consent form and two feature flags. Each
     * retention value is applied only when it is positive or non-empty. Failures in those steps
     * are caught and logged, so the steps after them still run.
     */
    public void applyRemoteConfig()
    {
        if(this.remoteConfig != null)
        {

            AddonUtils.loadTagInfo(
                this.remoteConfig.getValue("tags_definition_json").asString());

            ApiClient.getInstance().setPolicyUrl(
                this.remoteConfig.getValue("privacy_policy_url").asString());

            ApiClient.getInstance().setAdmobConsentUrl(
                this.remoteConfig.getValue("admob_consent_form_url").asString());

            checkForUpdate();

            try
            {
                long retentionDayLong = this.remoteConfig.getValue("android_retention_local_notification_day").asLong();
                // Narrowed to int; a value of 0 or less leaves the scheduler's term unchanged.
                int retentionDay = (int)retentionDayLong;
                if(retentionDay > 0)
                {
                    NotificationScheduler.getInstance().setTermDay(this.context, retentionDay);
                }

                String retentionServer = this.remoteConfig.getValue("android_retention_local_notification_server_url").asString();
                if((retentionServer != null) && (retentionServer.length() > 0))
                {
                    // A non-empty server value replaces ApiClient's base URL.
                    ApiClient.getInstance().setBaseUrl(this.context, retentionServer);
                }

                String retentionTitle = this.remoteConfig.getValue("android_retention_local_notification_default_title").asString();
                if((retentionTitle != null) && (retentionTitle.length() > 0))
                {
                    NotificationScheduler.getInstance().setDefaultTitle(this.context, retentionTitle);
                }

                String retentionBody = this.remoteConfig.getValue("android_retention_local_notification_default_body").asString();
                if((retentionBody != null) && (retentionBody.length() > 0))
                {
                    NotificationScheduler.getInstance().setDefaultBody(this.context, retentionBody);
                }


                DebugLog.warnTagged(DebugLog.getCallerTag(), "RETENTION : [" +
                                retentionDay +
                                "] day");
                DebugLog.warnTagged(DebugLog.getCallerTag(), "RETENTION : [" +
                                retentionServer +
                                "]");
                DebugLog.warnTagged(DebugLog.getCallerTag(), "RETENTION : [" +
                                retentionTitle +
                                "]");
                DebugLog.warnTagged(DebugLog.getCallerTag(), "RETENTION : [" +
                                retentionBody +
                                "]");

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            AddonUtils.loadTagInfo(this.remoteConfig.getValue("tags_definition_json").asString());

            DebugLog.warnTagged(DebugLog.getCallerTag(), "Consent check : " +
                            this.remoteConfig.getValue("android_ask_eea_consent_enable").asBoolean());
            // Consent is initialised only when this flag is true.
            if(this.remoteConfig.getValue("android_ask_eea_consent_enable").asBoolean())
            {
                DebugLog.warnTagged(DebugLog.getCallerTag(), "Consent check..");

                AdConsent.getInstance().init(this.context);
            }

            DebugLog.warnTagged(DebugLog.getCallerTag(), "DynamicLink enable.." +
                            this.remoteConfig.getValue("android_dynamic_link_enable").asString() + "::" +
                            this.remoteConfig.getValue("android_dynamic_link_enable").asString().equalsIgnoreCase("1") +
                            "::" +
                            this.remoteConfig.getValue("android_dynamic_link_enable").asBoolean());
            // Each flag is written in its own try, so a failure storing one still lets the other
            // be stored.
            try
            {
                this.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putBoolean("PREF_DYNAMIC_LINK_ENABLE",
                this.remoteConfig.getValue("android_dynamic_link_enable").asBoolean()).commit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                this.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).edit().putBoolean("PREF_TRANSLATE_ENABLE",
                        this.remoteConfig.getValue("android_translate_enable").asBoolean()).commit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called when an interstitial flow ends; showInterstitial calls it directly when no ad is
     * available.
     */
    public interface DismissCallback
    {
        void onDismiss();
    }

    /**
     * Moves the selected colour from the previous tab to the new one, and records the new tab view
     * and position. It also hides the keyboard on any change of scroll state.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        private PageChangeListener() {}

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        public void onPageSelected(int position)
        {
            // Skipped when no tab has been recorded as selected.
            if(MainActivity.this.selectedTabView != null)
            {
                ImageView icon = MainActivity.this.selectedTabView.findViewById(R.id.custom_tab_icon);
                TextView text = MainActivity.this.selectedTabView.findViewById(R.id.custom_tab_text);

                text.setTextColor(MainActivity.this.unselectedTabColor);
                icon.setColorFilter(MainActivity.this.unselectedTabColor, PorterDuff.Mode.SRC_ATOP);
            }

            DebugLog.warnFormatted(DebugLog.getCallerTag(), "Page selected : " + position);

            TextView text =
                MainActivity.this.tabLayout.getTabAt(position).findViewById(R.id.custom_tab_text);
            ImageView icon =
                MainActivity.this.tabLayout.getTabAt(position).findViewById(R.id.custom_tab_icon);

            text.setTextColor(MainActivity.this.selectedTabColor);
            icon.setColorFilter(MainActivity.this.selectedTabColor, PorterDuff.Mode.SRC_ATOP);

            // Stored so the next selection can reset this tab's colours.
            MainActivity.this.selectedTabView = MainActivity.this.tabLayout.getTabAt(position);

            MainActivity.this.currentPage = position;
        }

        /**
         * Runs on every scroll state change, so an open keyboard closes as soon as a swipe starts.
         */
        public void onPageScrollStateChanged(int state)
        {
            AddonUtils.hideKeyboard((Activity)MainActivity.this.context);
        }
    }
}
