/*
 * Tests local and push notifications under Robolectric with analytics shadowed. The app's
 * scheduler sets alarms through AlarmManager; the tests inspect and fire the earliest one through
 * ShadowAlarmManager, then check the posted notifications, the intent stacks behind them and the
 * analytics event counts. setUp gives each test a random ANDROID_ID and a two-day term, so the
 * default next alarm is two days ahead. Other tests cover the lifecycle tracker's background
 * alarm, AlarmReceiver's opt-out, dismiss and boot handling, ValueConverter, Firebase messages and
 * tokens, and OneSignal opens.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.TestOneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import brarevo.minecraft.modsforminecraftpe.fcm.MyFirebaseMessagingService;
import utils.NotificationScheduler;
import utils.ShadowAnalytics;
import utils.ShadowVerifyPackage;
import utils.ValueConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAnalytics.class)
public class NotificationsTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton shared by every test, which is why setUp resets its term each time.
     */
    private final NotificationScheduler scheduler = NotificationScheduler.getInstance();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Counts are read per test, so events from earlier tests must not carry over.
        ShadowAnalytics.events.clear();
        // a device of its own, so the stand-in's recommendations start afresh
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-" + UUID.randomUUID());
        // A term of two days is the base for the two-day expectations in assertAlarmInDays(2) and
        // in the background test.
        scheduler.setTermDay(app, 2);
    }

    /**
     * -1 means no alarm is scheduled; otherwise it gives the trigger time of the earliest one.
     */
    private long nextAlarm() {
        return alarms.peekNextScheduledAlarm() == null ? -1 : alarms.peekNextScheduledAlarm().getTriggerAtMs();
    }

    private void assertAlarmInDays(int days) {
        // Allows one minute of drift because the scheduler read the clock slightly earlier; for
        // days = 2 the target is now + 172,800,000 ms.
        assertTrue(Math.abs(System.currentTimeMillis() + days * DAY - nextAlarm()) < 60000);
    }

    private void fireAlarm() throws Exception {
        // Checks that the earliest pending intent carries the app's wake flag before sending it;
        // the idle then runs the receiver on the main looper.
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(alarm.getBooleanExtra("WAKE_FROM_ADDON_ALARM", false));
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmIsSetWhenTheAppGoesToTheBackgroundAndCancelledWhenItComesBack() throws Exception {
        for (String count : new String[]{"startedCount", "stoppedCount"}) { // a fresh process
            // Sets the tracker's static counters to zero through reflection, so counts left by
            // other tests don't affect whether leaving the screen counts as going to the
            // background.
            Field field = ActivityLifecycleTracker.class.getDeclaredField(count);
            field.setAccessible(true);
            field.set(null, 0);
        }
        ActivityController<SplashActivity> shown = Robolectric.buildActivity(SplashActivity.class).setup();
        // No alarm exists while an activity is in the foreground.
        assertEquals(-1, nextAlarm());
        Field started = ActivityLifecycleTracker.class.getDeclaredField("lastStartTimeSeconds");
        started.setAccessible(true);
        started.set(null, (long) started.get(null) - 600); // in the foreground for ten minutes
        shown.pause().stop();
        // The expected time adds the 600 s shifted into the session, as 600,000 ms, to the two-day
        // term: now + 172,800,000 + 600,000.
        assertTrue(Math.abs(System.currentTimeMillis() + 2 * DAY + 600000 - nextAlarm()) < 60000);
        // Opening an activity again must cancel the pending alarm.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(-1, nextAlarm());
    }

    @Test
    public void alarmPostsTheRecommendedAddonOnceOpeningItsDetailAndSetsTheNextAlarm() throws Exception {
        // Scheduled for now so that fireAlarm can deliver it at once.
        scheduler.scheduleAlarm(app, System.currentTimeMillis());
        fireAlarm();
        // The notification is posted off the test thread, so the test waits until exactly one
        // exists.
        TestUtil.waitFor(() -> notifications.getAllNotifications().size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New add-on for you", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        // The tap opens AddonDetailActivity on top of MainActivity, so going back from the detail
        // lands on the main screen.
        Intent[] stack = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(AddonDetailActivity.class.getName(), stack[1].getComponent().getClassName());
        HashMap<String, String> query = new HashMap<>();
        query.put("addonid", stack[1].getStringExtra("ADDONID"));
        Object[] addon = new Object[1];
        // addon[0] is read right after this call, so the test expects the callback to have run
        // before the call returns.
        ApiClient.getInstance().getAddons(query, (success, cursor, data) -> addon[0] = data);
        assertEquals(((JSONArray) addon[0]).getJSONObject(0).getString("title"),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, ShadowAnalytics.count("local_noti_send_real"));
        // After a notification is posted, the next alarm falls one full term (two days) later.
        assertAlarmInDays(2);
    }

    @Test
    public void answerWhoseImageFailsIsPostedOnceWithoutTheImage() throws Exception {
        // org.json accepts the single-quoted keys. The .invalid host can never resolve, so loading
        // the image is certain to fail.
        JSONObject answer = new JSONObject("{'title':'Try this','body':'A new map',"
                + "'content':{'id':'1003','url':'https://unknown.invalid/cover.png'}}");
        // Feeds a successful answer straight into the response handler, skipping both the alarm
        // and the request.
        new ResponseHandler(new SyncThread(new AlarmReceiver(), app)).onResponse(true, null, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowAnalytics.count("local_noti_exception_parsing"));
        assertEquals(1, ShadowAnalytics.count("local_noti_send_real"));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("A new map", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The image failure is logged once and the text is still posted once, with no picture
        // attached.
        assertNull(shown.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void serverAskingToRetryLaterMovesTheAlarm() throws Exception {
        // An array so that the lambda can write the flag.
        boolean[] more = {true};
        for (int i = 0; i < 50 && more[0]; i++) { // this device has already been shown every add-on
            // Keeps asking, at most 50 times, until a call reports failure. The alarm's own
            // request then gets the retry-later answer.
            ApiClient.getInstance().recommendAddon(new HashMap<>(), (success, cursor, data) -> more[0] = success);
        }
        scheduler.scheduleAlarm(app, System.currentTimeMillis());
        fireAlarm();
        // Waiting for an alarm more than half a day ahead tells the rescheduled alarm apart from
        // the one just fired at now.
        TestUtil.waitFor(() -> nextAlarm() > System.currentTimeMillis() + DAY / 2);
        assertAlarmInDays(1);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void storedTextBecomesTheSameWholeNumberAndTextThatIsNoNumberBecomesZero() {
        assertEquals(123456789, (int) ValueConverter.convert("123456789", Integer.class));
        assertEquals(987654321L, (long) ValueConverter.convert("987654321", long.class));
        assertEquals(0, (int) ValueConverter.convert("soon", int.class));
        // Even with a default of 5, text that isn't a number converts to 0, so the default is not
        // used in this case.
        assertEquals(0L, (long) ValueConverter.convertOrDefault("soon", Long.class, 5L));
    }

    @Test
    public void receiverHonoursTheOptOutTheDismissAndAReboot() throws Exception {
        // commit writes synchronously, so the receiver sees the opt-out flag when the alarm fires.
        app.getSharedPreferences("NOTIFICATIONS", 0).edit().putBoolean("OVERVIEW_DISABLE", true).commit();
        scheduler.scheduleAlarm(app, System.currentTimeMillis());
        fireAlarm();
        // With the opt-out set, firing the alarm logs local_noti_off.
        assertEquals(1, ShadowAnalytics.count("local_noti_off"));

        app.sendBroadcast(new Intent(app, AlarmReceiver.class)); // the notification was swiped away
        shadowOf(Looper.getMainLooper()).idle();
        // A dismissal reschedules the alarm one term (two days) ahead.
        assertAlarmInDays(2);

        // Scheduled one hour ahead (3,600,000 ms), so a restored alarm is easy to tell apart from
        // a freshly computed one.
        long at = System.currentTimeMillis() + 3600000L;
        scheduler.scheduleAlarm(app, at);
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation); // a reboot drops the alarm
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Exact equality shows that the boot broadcast restores the saved time instead of
        // computing a new one.
        assertEquals(at, nextAlarm());
    }

    @Test
    public void pushOpensNewsOrTheLauncherAndANewTokenIsSent() throws Exception {
        // create() runs the service's onCreate; get() returns the instance so its callbacks can be
        // called directly.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> news = new HashMap<>();
        news.put("url", "https://app-site.example/news.html");
        news.put("title", "This week");
        news.put("message", "Five new maps");
        service.onMessageReceived(new RemoteMessage(news, "fcm", null, null));
        // Reads the notification with id 0; the second message below is expected to replace it
        // under the same id.
        Notification shown = notifications.getNotification(0);
        assertEquals("This week", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent[] stack = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("https://app-site.example/news.html", stack[1].getStringExtra("WEBVIEW_URL"));

        Map<String, String> plain = new HashMap<>();
        plain.put("message", "Hello");
        service.onMessageReceived(new RemoteMessage(plain, "fcm", null, null));
        shown = notifications.getNotification(0);
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without a url the content intent is a single intent to SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A random suffix ensures that the registration token read back below came from this call.
        service.onNewToken("fcm-token-" + UUID.randomUUID());
        ApiClient api = ApiClient.getInstance();
        Object[] device = new Object[1];
        // The device record is looked up by the device's token, and the callback is again expected
        // to have run before device[0] is read.
        api.sendRequest(null, "GET", api.getApiBaseUrl() + "/user/device?android_id=" + ApiClient.getDeviceToken(),
                (success, cursor, data) -> device[0] = data);
        assertTrue(((JSONObject) device[0]).getString("registration_token").startsWith("fcm-token-"));
    }

    @Test
    @Config(shadows = {ShadowAnalytics.class, ShadowVerifyPackage.class})
    public void openedOneSignalPushOpensItsUrlOnceWhenTheMainScreenResumes() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Simulates opening a OneSignal push that carries a url.
        TestOneSignal.open(new JSONObject().put("url", "https://app-site.example/news.html"));
        main.pause().resume();
        Intent news = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("https://app-site.example/news.html", news.getStringExtra("WEBVIEW_URL"));
        // A second resume starts nothing, so the url is consumed by the first resume.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
