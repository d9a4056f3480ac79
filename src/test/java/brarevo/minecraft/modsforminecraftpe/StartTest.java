/*
 * Drives the app's start-up in Robolectric. The splash screen hands off to MainActivity, whose
 * setup throws from verifyPackage unless ShadowVerifyPackage is installed. With that shadow in
 * place, the tests check the four pager tabs and the server message dialog. They also check the
 * Remote Config values, the Help menu item, the double-back exit and Facebook re-authorisation.
 * Server calls go through ApiClient, and each result is read straight after its call, so the tests
 * rely on those callbacks running before the call returns; TestUtil.waitFor pumps the main looper
 * while background work finishes.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.TestLoginResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.addons.CategoryFragment;
import brarevo.minecraft.modsforminecraftpe.addons.MoreFragment;
import brarevo.minecraft.modsforminecraftpe.addons.SearchFragment;
import brarevo.minecraft.modsforminecraftpe.manage.ManageAddonsActivity;
import utils.NotificationScheduler;
import utils.ShadowPlayServices;
import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWhichStopsAtThePackageCheck() {
        // Robolectric builds the application from the manifest, so this checks that MyApplication
        // is the declared class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity pops the intent the splash passed to startActivity; reusing it
        // below starts MainActivity with exactly what the splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Without ShadowVerifyPackage the real package check runs, so setup is expected to throw
        // rather than return.
        try {
            Robolectric.buildActivity(MainActivity.class, next).setup();
            fail("the package check let the main screen start");
        } catch (RuntimeException expected) {
            // Only the top stack frame is checked, so the exception must be thrown inside a method
            // named verifyPackage itself, not deeper in something it calls; any other
            // RuntimeException fails here.
            assertEquals("verifyPackage", expected.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void fourTabsWithIconsAndTitlesAndTheAddonCountSnapshot() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.container);
        SmartTabLayout tabs = main.findViewById(R.id.tabs);
        FragmentPagerItemAdapter adapter = (FragmentPagerItemAdapter) pager.getAdapter();
        // Parallel arrays indexed by tab position; position 1 is ManageAddonsActivity, which the
        // adapter hands out as a page like the other three.
        String[] titles = {"Categories", "My Addons", "Search", "More"};
        Class<?>[] pages = {CategoryFragment.class, ManageAddonsActivity.class, SearchFragment.class, MoreFragment.class};
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).findViewById(R.id.custom_tab_text)).getText().toString());
            assertNotNull(((ImageView) tabs.getTabAt(i).findViewById(R.id.custom_tab_icon)).getDrawable());
            assertEquals(pages[i], adapter.getPage(i).getClass());
        }
        // Selecting page 2 must recolour the titles through the pager's listener: Search takes
        // selectedTabColor, Categories keeps unselectedTabColor, and getCurrentPage follows the
        // pager.
        pager.setCurrentItem(2);
        assertEquals(main.selectedTabColor, ((TextView) tabs.getTabAt(2).findViewById(R.id.custom_tab_text)).getCurrentTextColor());
        assertEquals(main.unselectedTabColor, ((TextView) tabs.getTabAt(0).findViewById(R.id.custom_tab_text)).getCurrentTextColor());
        assertEquals(2, main.getCurrentPage());

        Context prefs = main;
        // The count is stored by background work, and 0 is both the default and "not yet stored",
        // so the wait only ends once a positive count is cached; a server count of 0 would run
        // into waitFor's 15 s limit.
        TestUtil.waitFor(() -> prefs.getSharedPreferences("PREF_MCPE_ADDONS", 0).getInt("PREF_ADDON_COUNT", 0) > 0);
        Object[] stat = new Object[1];
        // stat[0] is read on the next line, so getStats must call back before returning; the
        // server's count must equal the cached PREF_ADDON_COUNT.
        ApiClient.getInstance().getStats((success, cursor, data) -> stat[0] = data);
        assertEquals(((JSONObject) stat[0]).optInt("count"), main.getSharedPreferences("PREF_MCPE_ADDONS", 0).getInt("PREF_ADDON_COUNT", 0));
        long stored = main.getSharedPreferences("PREF_MCPE_ADDONS", 0).getLong("PREF_LAST_TIME_SEC", 0);
        // PREF_LAST_TIME_SEC is in epoch seconds, e.g. now 1000000 and stored 999990 gives a gap
        // of 10, within the 60 s allowed.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stored) < 60);
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void serverMessageShowsUntilDontShowAgainMarksItRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stores u1's session in preferences and as the current Facebook token before any message
        // call.
        TestUtil.signIn(app, "u1");
        ApiClient api = ApiClient.getInstance();
        // Marks unread messages read one at a time until getMessages reports none, so the message
        // created next is the one the dialog shows.
        for (String old = unreadMessageId(); old != null; old = unreadMessageId()) {
            api.markMessageRead(old, (success, cursor, data) -> { });
        }
        Map<String, String> message = new HashMap<>();
        message.put("username", "Alex");
        // The text carries the [USERNAME] placeholder next to a separate username field; the
        // dialog must show the placeholder replaced by that name.
        message.put("message", "Hi [USERNAME], a test message");
        message.put("button", "Got it");
        Object[] created = new Object[1];
        api.sendRequest(new JSONObject(message), "POST", api.getApiBaseUrl() + "/user/message", (success, cursor, data) -> created[0] = data);
        // The POST reply carries the new message_id, compared below with what getMessages returns.
        String id = ((JSONObject) created[0]).getString("message_id");

        Dialog dialog = startAndWaitForMessageDialog();
        assertEquals("Hi Alex, a test message", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals("Got it", ((TextView) dialog.findViewById(R.id.button)).getText().toString());
        // The button alone dismisses the dialog but leaves the message unread, so its id still
        // comes back.
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(id, unreadMessageId());

        // A second MainActivity shows the same message again; ticking the checkbox before the
        // button marks it read, which arrives asynchronously, hence the wait.
        dialog = startAndWaitForMessageDialog();
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.button).performClick();
        TestUtil.waitFor(() -> unreadMessageId() == null);
    }

    /**
     * Returns the message_id of the reply, or null when the reply has none; got[0] must already be
     * set when the return line runs.
     */
    private static String unreadMessageId() {
        Object[] got = new Object[1];
        ApiClient.getInstance().getMessages((success, cursor, data) -> got[0] = data);
        return ((JSONObject) got[0]).optString("message_id", null);
    }

    /**
     * Each call builds a new MainActivity and waits up to 15 s for its userMessageDialog to be
     * showing.
     */
    private static Dialog startAndWaitForMessageDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.waitFor(() -> main.userMessageDialog != null && main.userMessageDialog.isShowing());
        return main.userMessageDialog;
    }

    @Test
    @Config(shadows = {ShadowVerifyPackage.class, ShadowPlayServices.class})
    public void remoteConfigIsAppliedAndOffersTheUpdateAndSetsTheHelpPage() throws Exception {
        // The file's path is handed over through the remoteconfig.file system property and removed
        // again in finally.
        File file = File.createTempFile("remoteconfig", ".properties");
        try (FileWriter writer = new FileWriter(file)) {
            // Mixed value kinds: plain strings, a day count of 3, and two flags written as true
            // and 1, both of which must read back as true.
            writer.write("privacy_policy_url=https://app-site.example/privacy-rc.html\n"
                    + "admob_consent_form_url=https://app-site.example/consent-rc.html\n"
                    + "android_retention_local_notification_day=3\n"
                    + "android_retention_local_notification_server_url=https://user-api.example/1\n"
                    + "android_retention_local_notification_default_title=Back soon\n"
                    + "android_retention_local_notification_default_body=New add-ons wait\n"
                    + "android_translate_enable=true\n"
                    + "android_dynamic_link_enable=1\n"
                    + "update_new_version=1.4.2\n"
                    + "info_url=https://storage.example/minecraft/help-rc.html\n");
        }
        System.setProperty("remoteconfig.file", file.getPath());
        // FirebaseRemoteConfig keeps a static instance; it is nulled through reflection so the
        // activity cannot reuse one made before the property was set, and nulled again in finally
        // so later tests start without these values.
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the queued main-thread work before the stored values are read.
            shadowOf(Looper.getMainLooper()).idle();
            ApiClient api = ApiClient.getInstance();
            assertEquals("https://app-site.example/privacy-rc.html", api.getPolicyUrl());
            assertEquals("https://app-site.example/consent-rc.html", api.getAdmobConsentUrl());
            // The retention server URL ends up as PREF_BASE_URL in NETWORK_PREF.
            assertEquals("https://user-api.example/1", main.getSharedPreferences("NETWORK_PREF", 0).getString("PREF_BASE_URL", null));
            assertEquals(3, NotificationScheduler.getInstance().getTermDay(main));
            assertEquals("Back soon", NotificationScheduler.getInstance().getDefaultTitle(main));
            assertEquals("New add-ons wait", NotificationScheduler.getInstance().getDefaultBody(main));
            assertTrue(main.getSharedPreferences("PREF_MCPE_ADDONS", 0).getBoolean("PREF_TRANSLATE_ENABLE", false));
            assertTrue(main.getSharedPreferences("PREF_MCPE_ADDONS", 0).getBoolean("PREF_DYNAMIC_LINK_ENABLE", false));

            // update_new_version leads to a showing MaterialDialog whose text is the
            // new_version_exist string.
            MaterialDialog update = (MaterialDialog) shownDialog(d -> d instanceof MaterialDialog);
            assertEquals(main.getString(R.string.new_version_exist), update.getContentView().getText().toString());

            // info_url replaces the address the Help item opens.
            assertEquals("https://storage.example/minecraft/help-rc.html", openHelp(main).getStringExtra("WEBVIEW_URL"));
        } finally {
            System.clearProperty("remoteconfig.file");
            instance.set(null, null);
        }
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void helpItemOpensTheDefaultHelpPageWithoutRemoteConfig() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent help = openHelp(main);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("Help", help.getStringExtra("WEBVIEW_TITLE"));
        assertEquals("https://storage.example/minecraft/help.html", help.getStringExtra("WEBVIEW_URL"));
    }

    /**
     * Inflates the options menu into a bare MenuBuilder, selects action_info, requires
     * onOptionsItemSelected to report it handled, and returns the intent that selection started.
     */
    private static Intent openHelp(MainActivity main) {
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_info)));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows the exit toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.toast_alert_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Moving the looper clock 2.1 s passes the two-second window, so the next press counts as
        // a first press again and only the press right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void facebookReauthorisationSendsTheNewToken() {
        Context app = RuntimeEnvironment.getApplication();
        TestUtil.signIn(app, "u1");
        // u1's token has a data access expiry one second in the past, and MainActivity answers
        // with the re-authorisation offer.
        AccessToken.setCurrentAccessToken(token("token-u1", new Date(System.currentTimeMillis() - 1000)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog offer = shownDialog(d -> d.findViewById(R.id.dialog_popup_reauth) != null);
        offer.findViewById(R.id.dialog_popup_reauth).performClick();
        assertFalse(offer.isShowing());
        // The reauth click starts login for a result; answering with a token valid for a day
        // completes it.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(login, android.app.Activity.RESULT_OK,
                TestLoginResult.success(token("token-u1-new", new Date(System.currentTimeMillis() + 86400000L))));
        // The new token is handled in the background; once the success toast appears the progress
        // dialog must be closed.
        TestUtil.waitFor(() -> main.getString(R.string.dialog_reauth_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.progressDialog.isShowing());
    }

    /**
     * Returns the first dialog that is still showing and matches kind; get() throws
     * NoSuchElementException when none does.
     */
    private static Dialog shownDialog(java.util.function.Predicate<Dialog> kind) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && kind.test(d)).findFirst().get();
    }

    /**
     * Builds a Facebook token for u1 with public_profile, expiring in 24 h, refreshed now, with
     * the given data access expiry.
     */
    private static AccessToken token(String token, Date dataAccessExpiry) {
        return new AccessToken(token, FacebookSdk.getApplicationId(), "u1", Collections.singleton("public_profile"), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 86400000L),
                new Date(), dataAccessExpiry);
    }
}
