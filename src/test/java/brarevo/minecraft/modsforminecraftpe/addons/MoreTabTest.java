/*
 * Tests the More tab for a signed-in user u1. Before each test, EventManager's statics are nulled
 * by reflection, the activity is built, and openMoreTab waits until the tab shows its event
 * option. click() taps an option and returns the intent it started. The tests follow those intents
 * into EventRankingActivity, HelpActivity and NotificationsActivity, and end with AlarmReceiver
 * reading the notification switch back.
 */
package brarevo.minecraft.modsforminecraftpe.addons;

import utils.ShadowPlayServices;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import brarevo.minecraft.modsforminecraftpe.AlarmReceiver;
import brarevo.minecraft.modsforminecraftpe.HelpActivity;
import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.NotificationsActivity;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.TestUtil;
import brarevo.minecraft.modsforminecraftpe.event.EventManager;
import brarevo.minecraft.modsforminecraftpe.event.EventRankingActivity;
import utils.NotificationScheduler;
import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More tab as MainActivity hosts it, signed in as u1, with Play services present (Remote Config
 * on, no values set), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVerifyPackage.class, ShadowPlayServices.class})
public class MoreTabTest {

    private MainActivity main;
    private View more;

    /** A fresh process: no event loaded yet, no EventManager state kept from another test. */
    public static void freshEventManager() {
        // Both statics are nulled so the next use of EventManager starts with no instance and no
        // context.
        ReflectionHelpers.setStaticField(EventManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EventManager.class, "appContext", null);
    }

    /** Waits until the started main screen has built its More tab and loaded the event, and returns the tab's view. */
    public static View openMoreTab(MainActivity main) {
        // An array cell lets the lambda hand the view out; the fragments are searched again on
        // every poll because the tab may not exist yet.
        final View[] root = new View[1];
        TestUtil.waitFor(() -> {
            for (Object f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof MoreFragment) root[0] = ((MoreFragment) f).getView();
            }
            // option_event turning VISIBLE is the sign that the event has loaded.
            return root[0] != null && root[0].findViewById(R.id.option_event).getVisibility() == View.VISIBLE;
        });
        return root[0];
    }

    @Before
    public void setUp() {
        freshEventManager();
        TestUtil.signIn(RuntimeEnvironment.getApplication(), "u1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        more = openMoreTab(main);
    }

    private Intent click(int id) {
        more.findViewById(id).performClick();
        // Returns null when the click started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eventAndRequestOptionsShowAndTheEventOpensItsRanking() {
        assertEquals(View.VISIBLE, more.findViewById(R.id.option_event).getVisibility());
        assertEquals("Invite Friends Event", ((TextView) more.findViewById(R.id.option_event_title)).getText().toString());
        assertEquals(View.VISIBLE, more.findViewById(R.id.option_request).getVisibility());

        Intent ranking = click(R.id.option_event);
        assertEquals(EventRankingActivity.class.getName(), ranking.getComponent().getClassName());
        // The ranking screen receives the event as JSON in DATA, whose id must be ev1.
        assertTrue(ranking.getStringExtra("DATA").contains("\"id\":\"ev1\""));
    }

    @Test
    public void helpAndTutorialOpenTheHelpScreenWhoseControlsWork() {
        Intent tutorial = click(R.id.option_tutorial);
        assertEquals("https://files.example/minecraft/mcpe.html", tutorial.getStringExtra("WEBVIEW_URL"));
        Intent help = click(R.id.option_help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("https://files.example/minecraft/help.html", help.getStringExtra("WEBVIEW_URL"));

        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("Help", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("https://files.example/minecraft/help.html", shadowWeb.getLastLoadedUrl());

        // On the first page there is nothing to go back to; after following a link there is.
        shadowWeb.pushEntryToHistory("https://files.example/minecraft/help.html");
        page.findViewById(R.id.web_to_pre).performClick();
        assertEquals(0, shadowWeb.getGoBackInvocations());
        shadowWeb.pushEntryToHistory("https://files.example/minecraft/mcpe.html");
        // With two entries back is allowed; back, forward and refresh each make one WebView call.
        page.findViewById(R.id.web_to_pre).performClick();
        page.findViewById(R.id.web_to_post).performClick();
        page.findViewById(R.id.web_refresh).performClick();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertEquals(1, shadowWeb.getGoForwardInvocations());
        assertEquals(1, shadowWeb.getReloadInvocations());

        // http(s) links stay in the page; other schemes go out to the system.
        WebViewClient client = shadowWeb.getWebViewClient();
        // An https link returns false, leaving it to the WebView, and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://files.example/minecraft/mcpe.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
        // A mailto link returns true and leaves as an ACTION_VIEW intent carrying the same Uri.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@app.example"));
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("mailto:help@app.example"), out.getData());

        // The left button finishes the page with RESULT_CANCELED, since no result was set.
        page.findViewById(R.id.btn_left).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void notificationSwitchIsReadBackByTheAlarm() {
        Intent settings = click(R.id.option_notifications);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, settings).setup().get();
        Switch toggle = screen.findViewById(R.id.switch_notifications);
        // Notifications start switched on.
        assertTrue(toggle.isChecked());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // Off: the alarm fires and nothing is fetched or posted.
        toggle.performClick();
        // Term day 1 and an alarm at the current time; the saved Intent of the scheduled
        // PendingIntent is taken from the shadow AlarmManager and delivered to AlarmReceiver by
        // hand.
        NotificationScheduler.getInstance().setTermDay(main, 1);
        NotificationScheduler.getInstance().scheduleAlarm(main, System.currentTimeMillis());
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(main, alarm);
        // A 2 s wait with the looper running gives any background fetch time to post; with the
        // switch off none may appear.
        long end = System.currentTimeMillis() + 2000;
        TestUtil.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, shadowOf(notifications).size());

        // On again: the same alarm posts the recommendation from the server.
        toggle.performClick();
        // Same alarm intent with the switch back on: the receiver must post at least one
        // notification.
        new AlarmReceiver().onReceive(main, alarm);
        TestUtil.waitFor(() -> shadowOf(notifications).size() > 0);
    }
}
