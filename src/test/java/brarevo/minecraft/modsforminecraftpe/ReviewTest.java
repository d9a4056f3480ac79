/*
 * Tests ReviewActivity's paged review list, sending a review, creator replies, deletion requests,
 * helpful votes and reports, with user u1 signed in before each test. open builds the activity
 * with an add-on id and an optional creator list, then loadAll pages until the list is complete.
 * rowOf, boundRow and choose find a review by user id, bind its row view and pick an entry from
 * the review's dialog menu. The tests wait on and check the activity's package-visible fields
 * (reviewOffset, allLoaded, loading, reviewAdapter, ratings, rating) instead of on UI timing.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reviews behind the package check, signed in as u1, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVerifyPackage.class)
public class ReviewTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // Because u1 is signed in, rowOf(activity, "u1") finds the review this user sends.
        TestUtil.signIn(app, "u1");
    }

    private ReviewActivity open(String addonId, Serializable creators) {
        Intent intent = new Intent(app, ReviewActivity.class).putExtra("EXTRA_ADDON_ID", addonId);
        // The creator extra is added only when a list is given, so open(id, null) opens the
        // activity with no creators.
        if (creators != null) intent.putExtra("EXTRA_CREATOR", creators);
        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class, intent).setup().get();
        loadAll(activity);
        return activity;
    }

    /** Waits for the first page, then scrolls to the end until an empty page ends the list. */
    private static void loadAll(ReviewActivity activity) {
        // The first wait ends when a first page has arrived (offset above zero), or when an empty
        // first page has set allLoaded, and no load is still in flight.
        TestUtil.waitFor(() -> (activity.reviewOffset > 0 || activity.allLoaded) && !activity.loading);
        ((ListView) activity.findViewById(R.id.list_review)).setSelection(activity.reviewAdapter.getCount() - 1);
        TestUtil.waitFor(() -> activity.allLoaded && !activity.loading);
    }

    private static int rowOf(ReviewActivity activity, String userId) {
        // Returns the first row whose user map has a matching userid; raw Map casts are used
        // because items are plain maps.
        for (int i = 0; i < activity.reviewAdapter.getCount(); i++)
            if (userId.equals(((Map) activity.reviewAdapter.getItem(i).get("user")).get("userid"))) return i;
        throw new AssertionError("no review by " + userId);
    }

    private static View boundRow(ReviewActivity activity, int position) {
        // A null convertView makes the adapter build a fresh row bound to the given position.
        return activity.reviewAdapter.getView(position, null, activity.findViewById(R.id.list_review));
    }

    /** Taps a review and picks a menu entry of the review dialog. */
    private static void choose(ReviewActivity activity, int position, String entry) {
        ListView list = activity.findViewById(R.id.list_review);
        // The row's view is passed as null; the item id is the same as the position.
        list.performItemClick(null, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView menu = dialog.findViewById(R.id.list);
        // Menu items are compared by equality with the entry text, and every matching item is
        // clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (entry.equals(menu.getAdapter().getItem(i))) menu.performItemClick(null, i, i);
        TestUtil.waitFor(() -> true);
    }

    @Test
    public void listPagesToTheEndAndShowsCreatorReplies() {
        ReviewActivity activity = open("1001", null);
        Set<Object> users = new HashSet<>();
        for (int i = 0; i < activity.reviewAdapter.getCount(); i++)
            assertTrue("row twice", users.add(((Map) activity.reviewAdapter.getItem(i).get("user")).get("userid")));
        // Every userid appears only once, so paging never duplicated a row, and reviewOffset
        // equals the number of rows loaded.
        assertEquals(activity.reviewAdapter.getCount(), activity.reviewOffset);

        View row = boundRow(activity, rowOf(activity, "u2"));
        // u2's review carries a creator reply, which is shown. The reply input stays hidden
        // because no creators were passed.
        assertEquals(View.VISIBLE, row.findViewById(R.id.developer_response).getVisibility());
        assertEquals("Creator Response", ((TextView) row.findViewById(R.id.txt_username_developer)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.developer_response_input).getVisibility());

        // pull to refresh reloads the same rows and keeps the writing form
        activity.reloadReviews();
        loadAll(activity);
        // After the reload the row count matches the distinct users seen before, so reloading
        // replaces the rows instead of appending to them.
        assertEquals(users.size(), activity.reviewAdapter.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_form).getVisibility());
    }

    @Test
    public void sentReviewIsListedReturnedAsRateAndReadBackAsMine() throws Exception {
        ReviewActivity activity = open("1004", null);
        RelativeLayout stars = activity.findViewById(R.id.review_images);
        // Child 3 is the fourth star, giving a rating of 4; the bound row later shows star 4
        // selected and star 5 not.
        stars.getChildAt(3).performClick();
        // nanoTime keeps the text unique, so reading it back proves it came from this send.
        String text = "Solid pack " + System.nanoTime();
        activity.reviewInput.setText(text);
        activity.findViewById(R.id.btn_send).performClick();
        // ratings is set once the send has been answered; the list is then reloaded to show the
        // new review.
        TestUtil.waitFor(() -> activity.ratings != null);
        loadAll(activity);

        View row = boundRow(activity, rowOf(activity, "u1"));
        assertEquals(text, ((TextView) row.findViewById(R.id.txt_review_desc)).getText().toString());
        assertTrue(row.findViewById(R.id.img_review_4).isSelected());
        assertFalse(row.findViewById(R.id.img_review_5).isSelected());

        // Finishing sets a result carrying the add-on id and a RATE map; its count and average
        // must match the add-on's stat.rate from the server, the average within 0.001.
        activity.finish();
        Intent result = shadowOf(activity).getResultIntent();
        HashMap rate = (HashMap) result.getSerializableExtra("RATE");
        assertEquals("1004", result.getStringExtra("EXTRA_ADDON_ID"));
        JSONObject[] addon = new JSONObject[1];
        HashMap query = new HashMap();
        query.put("addonid", "1004");
        ApiClient.getInstance().getAddons(query, (ok, cursor, data) -> {
            try {
                addon[0] = ((JSONArray) data).getJSONObject(0).getJSONObject("stat").getJSONObject("rate");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(addon[0].getInt("count"), rate.get("count"));
        assertEquals(addon[0].getDouble("avg"), ((Number) rate.get("avg")).doubleValue(), 0.001);

        // Reopening the screen fills the form with this user's own review text and its rating of
        // 4.
        ReviewActivity again = open("1004", null);
        assertEquals(text, again.reviewInput.getText().toString());
        assertEquals(4, again.rating);
    }

    @Test
    public void refusedReviewShowsTheServerMessageAndReturnsNoRate() {
        ReviewActivity activity = open("1006", null);
        // Text with no star chosen is refused, and the test expects the server's message as the
        // toast.
        activity.reviewInput.setText("no stars chosen");
        activity.findViewById(R.id.btn_send).performClick();
        TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please choose a rating.", ShadowToast.getTextOfLatestToast());
        activity.finish();
        // A refused send leaves no result intent.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void creatorRepliesToAReviewAndAsksItsDeletion() {
        HashMap creator = new HashMap();
        creator.put("userid", "u1");
        // The roles list is wrapped in an ArrayList, as is the creator list below, so that the
        // extra is Serializable.
        creator.put("roles", new ArrayList<>(Arrays.asList("reply", "delete")));
        ReviewActivity activity = open("1001", new ArrayList<>(Arrays.asList(creator)));
        int position = rowOf(activity, "u3");
        choose(activity, position, "Reply");
        // Choosing Reply shows the creator reply input and hides the normal review form.
        assertEquals(View.VISIBLE, activity.developerResponseInput.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.input_form).getVisibility());

        String reply = "Lamp fixed in 1.2 " + System.nanoTime();
        activity.developerResponseInput.setText(reply);
        // btn_right sends the reply; the reloaded row for u3 must then show it.
        activity.findViewById(R.id.btn_right).performClick();
        TestUtil.waitFor(() -> "Reply sent.".equals(ShadowToast.getTextOfLatestToast()));
        loadAll(activity);
        View row = boundRow(activity, rowOf(activity, "u3"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.developer_response).getVisibility());
        assertEquals(reply, ((TextView) row.findViewById(R.id.txt_review_desc_developer)).getText().toString());

        // Delete only sends a request, which is confirmed by a toast.
        choose(activity, rowOf(activity, "u3"), "Delete");
        TestUtil.waitFor(() -> "Deletion request sent.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void readerOfAnAddonWithCreatorsGetsTheReaderMenu() {
        HashMap creator = new HashMap();
        creator.put("userid", "u5");
        // The creator here is u5, not the signed-in u1, so u1 gets the reader menu with Helpful.
        creator.put("roles", new ArrayList<>(Arrays.asList("reply", "delete")));
        ReviewActivity activity = open("1003", new ArrayList<>(Arrays.asList(creator)));
        choose(activity, 0, "Helpful");
        TestUtil.waitFor(() -> "Thank you!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reviewWithoutAPictureUrlIsBoundOnARecycledRow() {
        ReviewActivity activity = open("1001", null);
        View row = boundRow(activity, rowOf(activity, "u2"));
        // Copies of u3's and u4's items: one with profile_picture removed and one whose picture
        // url is null. Both are appended and then bound onto u2's row view.
        HashMap noPicture = new HashMap(activity.reviewAdapter.getItem(rowOf(activity, "u3")));
        HashMap user = new HashMap((Map) noPicture.get("user"));
        user.remove("profile_picture");
        noPicture.put("user", user);
        HashMap nullUrl = new HashMap(activity.reviewAdapter.getItem(rowOf(activity, "u4")));
        user = new HashMap((Map) nullUrl.get("user"));
        user.put("profile_picture", new HashMap(Collections.singletonMap("url", null)));
        nullUrl.put("user", user);
        activity.reviewAdapter.addReviews(Arrays.asList(noPicture, nullUrl));
        int count = activity.reviewAdapter.getCount();
        ListView list = activity.findViewById(R.id.list_review);

        // Binding onto a row that showed a creator reply must hide that section again for a review
        // without one.
        activity.reviewAdapter.getView(count - 2, row, list);
        assertEquals("SteveCraft", ((TextView) row.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("Nice, but the lamp is too bright.", ((TextView) row.findViewById(R.id.txt_review_desc)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.developer_response).getVisibility());
        // The last item is the copy whose picture url is null; binding it must still set the name
        // and text.
        activity.reviewAdapter.getView(count - 1, row, list);
        assertEquals("ZoeBuilds", ((TextView) row.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("Works on 1.16.", ((TextView) row.findViewById(R.id.txt_review_desc)).getText().toString());
    }

    @Test
    public void readerRatesAReviewHelpfulAndReportsIt() {
        ReviewActivity activity = open("1003", null);
        choose(activity, 0, "Helpful");
        TestUtil.waitFor(() -> "Thank you!".equals(ShadowToast.getTextOfLatestToast()));

        choose(activity, 0, "Report");
        // Report starts ReportActivity, passing the reviewer's userid of row 0.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(((Map) activity.reviewAdapter.getItem(0).get("user")).get("userid"), intent.getStringExtra("REVIEWER_USERID"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ((TextView) report.findViewById(R.id.etxt_address)).setText("me@mail.example");
        // After an address is filled in, btn_right sends the report; the activity finishes and
        // shows a thank-you toast.
        report.findViewById(R.id.btn_right).performClick();
        TestUtil.waitFor(report::isFinishing);
        assertEquals("Reported. Thank you!", ShadowToast.getTextOfLatestToast());
    }
}
