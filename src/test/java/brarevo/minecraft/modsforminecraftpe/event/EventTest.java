/*
 * Tests the event feature through EventManager's singleton, the ranking screen, the event page and
 * the main screen's handling of an invite link. setUp resets the manager with
 * MoreTabTest.freshEventManager and signs in before each test, so the saved link, host user id and
 * loaded event do not carry over between tests. Server answers are read back through fetchRanking
 * and turned into maps, letting assertions compare what the screens show with what the server
 * reports. Some tests reach the manager's private event field through ReflectionHelpers to change
 * it or write it to a parcel.
 */
package brarevo.minecraft.modsforminecraftpe.event;

import utils.ShadowPlayServices;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.TestUtil;
import brarevo.minecraft.modsforminecraftpe.addons.MoreTabTest;
import utils.JsonUtils;
import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Events against the stand-in server, signed in as u1, with the event loaded as the main screen
 * loads it. The server's event ev1 runs now; u1 takes part in it with an invite link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVerifyPackage.class, ShadowPlayServices.class})
public class EventTest {

    private MainActivity main;
    // Kept so a test can drive the ranking screen's lifecycle after opening it.
    private ActivityController<EventRankingActivity> rankingScreen;

    @Before
    public void setUp() {
        MoreTabTest.freshEventManager();
        TestUtil.signIn(RuntimeEnvironment.getApplication(), "u1");
    }

    private void startMain(Intent launch) {
        // launch may be null, as openRanking passes, for a plain start.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Opens the ranking screen from the More tab and waits for the server's answer. */
    private EventRankingActivity openRanking() {
        startMain(null);
        // Tapping the event option only records the started intent; the ranking activity is then
        // built by hand from that intent.
        MoreTabTest.openMoreTab(main).findViewById(R.id.option_event).performClick();
        rankingScreen = Robolectric.buildActivity(EventRankingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        EventRankingActivity ranking = rankingScreen.get();
        // The first load counts as finished once the refresh indicator stops.
        TestUtil.waitFor(() -> !ranking.refreshLayout.isRefreshing());
        return ranking;
    }

    private static Map<String, Object> fetch() throws Exception {
        // The one-element array lets the lambda hand the answer out; it is read right after
        // fetchRanking returns, so the callback must have run by then or toMap receives null.
        final Object[] answer = new Object[1];
        EventManager.getInstance().fetchRanking(null, (ok, cursor, response) -> answer[0] = response);
        return JsonUtils.toMap((JSONObject) answer[0]);
    }

    // Returns the count of the first ranking row with this username, or 0 when no row has it.
    private static int countOf(String username) throws Exception {
        for (Object row : (List) fetch().get("ranking")) {
            if (username.equals(((Map) row).get("username"))) return (int) ((Map) row).get("count");
        }
        return 0;
    }

    @Test
    public void rankingShowsMyRankAndKeepsMyLink() throws Exception {
        EventRankingActivity ranking = openRanking();
        Map me = (Map) fetch().get("me");
        View myRank = ranking.findViewById(R.id.my_rank);
        assertEquals(View.VISIBLE, myRank.getVisibility());
        assertEquals("BlockSmith", ((TextView) myRank.findViewById(R.id.txt_title)).getText().toString());
        // The count shown on my rank row must be the server's me.count as text.
        assertEquals(String.valueOf(me.get("count")), ((TextView) myRank.findViewById(R.id.txt_count)).getText().toString());
        // Loading the ranking saves the link the server returns for the signed-in user.
        assertEquals(me.get("link"), EventManager.getInstance().getSavedLink());
        RecyclerView list = ranking.findViewById(R.id.gv_list);
        // The list holds two rows beyond the ranking entries, so its size is the ranking length
        // plus 2.
        assertEquals(2 + ((List) fetch().get("ranking")).size(), list.getAdapter().getItemCount());
        assertEquals(View.GONE, ranking.findViewById(R.id.txt_empty).getVisibility());
    }

    @Test
    public void inviteMakesALinkUnderTheInviteHostJoinsAndSharesIt() {
        startMain(null);
        // Opened as the ranking screen's left button opens it, before any link of u1 is saved here.
        EventManager.getInstance().openEventActivity(main, true);
        EventActivity page = Robolectric.buildActivity(EventActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The description, steps and terms are listed, with no empty message over them.
        assertEquals(View.GONE, page.findViewById(R.id.txt_empty).getVisibility());
        page.findViewById(R.id.btn_link).performClick();
        // Tapping btn_link starts the invite; the test waits until the page has started the share
        // chooser.
        TestUtil.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser wraps the share intent under EXTRA_INTENT, whose text is the link.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("https://share.example/a"));
        // The link must start with the invite host's prefix yet differ from that prefix followed
        // by the user id.
        assertNotEquals("https://share.example/a/u1", shared);
        // Saved from the server's answer after the join: the server holds the new link as u1's.
        assertEquals(shared, EventManager.getInstance().getSavedLink());
    }

    @Test
    public void anInvitedDownloadCreditsTheInviterOnce() throws Exception {
        startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/addons/download?host_userid=u3")));
        // Starting the main screen with a link carrying host_userid must make the manager record
        // u3 as the host.
        TestUtil.waitFor(() -> "u3".equals(EventManager.getInstance().getHostUserId()));
        // The advertising id this device looked up in an earlier session.
        EventManager.getInstance().prefs.edit().putString("EVENT_ADID", UUID.randomUUID().toString()).commit();
        // Taken before the downloads so the credit can be measured as a difference.
        int before = countOf("SteveCraft");

        // Each array holds the callback's ok flag and response.
        final Object[] first = new Object[2], second = new Object[2];
        Map<String, Object> download = new HashMap<>();
        download.put("action_id", "download");
        EventManager.getInstance().sendAction(download, (ok, cursor, response) -> { first[0] = ok; first[1] = response; });
        // The same download action is sent twice in a row: the first is answered with the action,
        // the second reports ok with a null response.
        EventManager.getInstance().sendAction(download, (ok, cursor, response) -> { second[0] = ok; second[1] = response; });

        assertEquals(true, first[0]);
        assertEquals("download", ((JSONObject) first[1]).getJSONObject("action").getString("id"));
        // Stored as done under the key the check reads: the second download sends nothing.
        assertEquals(true, second[0]);
        assertNull(second[1]);
        // The inviter's count rises by exactly one despite the two sends.
        assertEquals(before + 1, countOf("SteveCraft"));
    }

    @Test
    public void whenTheEventEndsTheRankingShowsTheFinalResults() {
        EventRankingActivity ranking = openRanking();
        // Time passes while the screen is open: the event's end lies behind now.
        EventInfo event = ReflectionHelpers.getField(EventManager.getInstance(), "event");
        // Sets the end to one second before now in epoch seconds cast to int, so the next refresh
        // sees the event as over and shows the results dialog.
        event.endTime = (int) (System.currentTimeMillis() / 1000) - 1;
        ranking.refresh();
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog results = ShadowDialog.getLatestDialog();
        assertTrue(results.isShowing());
        assertEquals("Event Ended", ranking.durationView.getText().toString());
        // In the results dialog, user_1's view tagged "3" holds the prize text checked here.
        assertEquals("$300", ((TextView) results.findViewById(R.id.user_1).findViewWithTag("3")).getText().toString());
        String rankOn = ((TextView) results.findViewById(R.id.txt_rank_on)).getText().toString();
        // The rank text must have its lead-in and contain no '[' character.
        assertTrue(rankOn, rankOn.startsWith("Congratulation! You ranked on ") && !rankOn.contains("["));
    }

    @Test
    public void closingTheRankingStopsItsCountdown() {
        EventRankingActivity ranking = openRanking();
        // After destroy the text is blanked; three seconds of looper time must not write it again,
        // which a countdown still running would do.
        rankingScreen.pause().stop().destroy();
        ranking.durationView.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", ranking.durationView.getText().toString());
    }

    @Test
    public void anEventComesBackWholeFromAParcel() {
        // loadEvent fills the manager's event field read below.
        EventManager.getInstance().loadEvent();
        EventInfo event = ReflectionHelpers.getField(EventManager.getInstance(), "event");
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts at the first written value.
        parcel.setDataPosition(0);
        // Compares the Gson JSON of both objects, so every field Gson writes must survive the
        // parcel round trip.
        assertEquals(new Gson().toJson(event), new Gson().toJson(EventInfo.CREATOR.createFromParcel(parcel)));
        parcel.recycle();
    }

    @Test
    public void withNoEventLoadedInviteAndRankingReportItUnavailable() {
        // Before the main screen has loaded the event.
        final Object[] invite = new Object[1], rank = new Object[1];
        // No main screen is built, so no event is loaded: the invite reports false, the ranking
        // dialog only toasts and fetchRanking reports false.
        EventManager.getInstance().startInvite(RuntimeEnvironment.getApplication(), (ok, cursor, response) -> invite[0] = ok);
        EventManager.getInstance().showRankingDialog(RuntimeEnvironment.getApplication(), new HashMap());
        EventManager.getInstance().fetchRanking(null, (ok, cursor, response) -> rank[0] = ok);
        assertEquals(false, invite[0]);
        assertEquals("Not available", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(false, rank[0]);
    }
}
