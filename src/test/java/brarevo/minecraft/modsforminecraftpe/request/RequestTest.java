/*
 * Tests the request screens, meaning the list, the detail, the form and the report screen, signed
 * in as u1, and checks each change against what ApiClient returns for the same request. Helpers
 * call the server directly: serverPage reads one page by sort and offset, serverItem walks pages
 * in steps of ten until an item matches, and submit creates a request and returns its id. The
 * tests share the server's data, so some first trim it or fill it to the size they need, new
 * titles carry nanoTime to stay unique, and the signed-in user is restored in a finally block.
 * Each screen is built with Robolectric from the intent the screen before it started.
 */
package brarevo.minecraft.modsforminecraftpe.request;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.ReportActivity;
import brarevo.minecraft.modsforminecraftpe.TestUtil;
import utils.JsonUtils;
import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add-on requests, signed in as u1, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVerifyPackage.class)
public class RequestTest {

    /**
     * The application context used for intents and for signing in.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        TestUtil.signIn(app, "u1");
    }

    private static JSONArray serverPage(String sort, int start) {
        HashMap query = new HashMap();
        query.put("sort", sort);
        query.put("start", start);
        Object[] out = new Object[1];
        // The callback's data is expected to be a JSONArray, read right after getRequests returns.
        ApiClient.getInstance().getRequests(query, (ok, cursor, data) -> out[0] = data);
        return (JSONArray) out[0];
    }

    /** The request as the server lists it now, or null. */
    private static HashMap serverItem(String key, String value) throws Exception {
        // Steps the offset by 10 and stops at the first empty page, returning null when no item's
        // optString value for key equals value.
        for (int start = 0; ; start += 10) {
            JSONArray page = serverPage("latest", start);
            if (page.length() == 0) return null;
            for (int i = 0; i < page.length(); i++)
                if (value.equals(page.getJSONObject(i).optString(key))) return (HashMap) JsonUtils.toMap(page.getJSONObject(i));
        }
    }

    /**
     * Creates an mcpack request with this title and returns the id from the server's answer.
     */
    private static String submit(String title) throws Exception {
        HashMap body = new HashMap();
        body.put("category", "mcpack");
        body.put("title", title);
        Object[] out = new Object[1];
        ApiClient.getInstance().submitRequest(body, (ok, cursor, data) -> out[0] = data);
        return ((JSONObject) out[0]).getString("id");
    }

    private static int likes(Map item) {
        // Reads likes.count; the cast fails unless the map holds an Integer there.
        return (int) ((Map) item.get("likes")).get("count");
    }

    private RequestAddonsDetailActivity openDetail(HashMap item) {
        // The item map travels as the ITEM extra.
        Intent intent = new Intent(app, RequestAddonsDetailActivity.class).putExtra("ITEM", item);
        return Robolectric.buildActivity(RequestAddonsDetailActivity.class, intent).setup().get();
    }

    /** Opens the detail's more menu, checks its entries and picks one. */
    private static void choose(RequestAddonsDetailActivity detail, List<String> entries, String entry) {
        detail.findViewById(R.id.btn_right).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Item lists are compared as strings, so both entries and their order must match.
        assertEquals(entries.toString(), dialog.getItems().toString());
        // A null entry only checks the menu and picks nothing.
        if (entry != null)
            dialog.onItemSelected(dialog, new View(detail), entries.indexOf(entry), entry, false);
    }

    private RequestAddonsFormActivity send(Intent intent, String title, int category, String contact) {
        RequestAddonsFormActivity form = Robolectric.buildActivity(RequestAddonsFormActivity.class, intent).setup().get();
        if (category >= 0) ((Spinner) form.findViewById(R.id.dd_category)).setSelection(category);
        if (contact != null) form.contactField.setText(contact);
        form.titleField.setText(title);
        // Lets the form settle after its fields are set, then clears toasts so the wait below sees
        // only a toast from this send.
        TestUtil.waitFor(() -> true);
        ShadowToast.reset();
        form.findViewById(R.id.btn_right).performClick();
        // The send is over when the form finishes or a toast appears, as on a server error.
        TestUtil.waitFor(() -> form.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return form;
    }

    @Test
    public void moreTabListsTheRequestsOfAServerWithLessThanAPage() throws Exception {
        // fewer requests than a page: those u1 added in other tests are removed first
        while (serverPage("latest", 9).length() > 0)
            ApiClient.getInstance().deleteOrUpdateRequest(serverPage("byme", 0).getJSONObject(0).getString("id"), null, true, (ok, cursor, data) -> { });
        // The loop above deletes u1's own requests until the latest list has nothing at offset 9,
        // at most nine items; the count is taken after that.
        int count = serverPage("latest", 0).length();
        RequestAddonsActivity list = openFromMoreTab();
        assertEquals(count, list.adapter.getCount());
        assertEquals(View.GONE, list.emptyView.getVisibility());
    }

    /** Taps "Request add-ons" on the More tab and waits until the list settles. */
    private RequestAddonsActivity openFromMoreTab() {
        // The loop below drains the intents the main screen started on its own, so the next one
        // read is the one the tap starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.option_request).performClick();
        RequestAddonsActivity list = Robolectric.buildActivity(RequestAddonsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // a page that a scroll or the filter's first selection asks for comes in too
        for (int i = 0; i < 5; i++) TestUtil.waitFor(() -> !list.loading && list.adapter.getCount() > 0);
        return list;
    }

    @Test
    public void aPageAnsweredBeforeAReloadIsNotListed() {
        RequestAddonsActivity list = openFromMoreTab();
        // the first page is answered, but the main looper has not run when the list is reloaded
        list.onRequestsLoaded((int) ReflectionHelpers.getField(list, "reloads"), serverPage("latest", 0));
        list.reloadRequests();
        for (int i = 0; i < 5; i++) TestUtil.waitFor(() -> !list.loading);
        Set<Object> ids = new HashSet<>();
        for (int i = 0; i < list.adapter.getCount(); i++)
            assertTrue("listed twice", ids.add(list.adapter.getItem(i).get("id")));
    }

    @Test
    public void aReusedRowShowsNoAuthorForAnItemWithoutOne() {
        RequestAddonsActivity list = Robolectric.buildActivity(RequestAddonsActivity.class).setup().get();
        TestUtil.waitFor(() -> !list.loading && list.adapter.getCount() > 1);
        ListView view = list.findViewById(R.id.list_addons);
        // A freshly inflated row for item 0 shows a username.
        View row = list.adapter.getView(0, null, view);
        assertTrue(((TextView) row.findViewById(R.id.txt_username)).getText().length() > 0);
        list.adapter.getItem(1).remove("user");
        // Reusing that row for item 1 with its user removed must blank the name, not keep item
        // 0's.
        assertEquals("", ((TextView) list.adapter.getView(1, row, view).findViewById(R.id.txt_username)).getText().toString());
    }

    @Test
    public void listPagesWithoutDoublesFiltersByMeAndLikesARow() throws Exception {
        while (serverPage("latest", 10).length() == 0) submit("Filler " + System.nanoTime());
        // The loop above adds fillers until an item exists at offset 10, so a second page is there
        // to load.
        RequestAddonsActivity list = Robolectric.buildActivity(RequestAddonsActivity.class).setup().get();
        TestUtil.waitFor(() -> !list.loading && list.adapter.getCount() > 0);
        // a fling to the end: layout and scroll events come before the next page does
        ListView view = list.findViewById(R.id.list_addons);
        // Selects the last row, then measures and lays out at the current size and scrolls up and
        // down by 5 px, raising the scroll events that ask for the next page.
        view.setSelection(list.adapter.getCount() - 1);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.scrollListBy(-5);
        view.scrollListBy(5);
        // More than 10 rows means the second page came in; the ten extra passes let any repeated
        // page arrive before duplicates are checked.
        TestUtil.waitFor(() -> !list.loading && list.adapter.getCount() > 10);
        for (int i = 0; i < 10; i++) TestUtil.waitFor(() -> true);
        Set<Object> ids = new HashSet<>();
        for (int i = 0; i < list.adapter.getCount(); i++)
            assertTrue("listed twice", ids.add(list.adapter.getItem(i).get("id")));

        ((Spinner) list.findViewById(R.id.dd_filter)).setSelection(2);
        // Filter position 2 must switch sortKey to byme, listing only u1's requests.
        TestUtil.waitFor(() -> !list.loading && list.adapter.getCount() > 0 && "byme".equals(list.sortKey));
        for (int i = 0; i < list.adapter.getCount(); i++)
            assertEquals("u1", ((Map) list.adapter.getItem(i).get("user")).get("userid"));

        HashMap item = list.adapter.getItem(0);
        boolean liked = Boolean.TRUE.equals(item.get("liked_by_me"));
        int count = likes(item);
        list.adapter.getView(0, null, view).findViewById(R.id.btn_vote).performClick();
        TestUtil.waitFor(() -> liked != Boolean.TRUE.equals(list.adapter.getItem(0).get("liked_by_me")));
        // The like count moves by one in the direction of the new state, and the server's item
        // agrees on both.
        assertEquals(count + (liked ? -1 : 1), likes(list.adapter.getItem(0)));
        HashMap server = serverItem("id", String.valueOf(item.get("id")));
        assertEquals(!liked, server.get("liked_by_me"));
        assertEquals(likes(list.adapter.getItem(0)), likes(server));
    }

    @Test
    public void detailShowsSuggestedAddonsAndTogglesTheLike() throws Exception {
        // Item 502 comes from the server with the add-ons suggested for it.
        HashMap item = serverItem("id", "502");
        RequestAddonsDetailActivity detail = openDetail(item);
        ViewPager pager = detail.findViewById(R.id.container);
        List addons = (List) item.get("addons");
        assertEquals(addons.size(), pager.getAdapter().getCount());
        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(0).getView();
        assertEquals(((Map) addons.get(0)).get("title"), ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        // Reads the first add-on's count from its stat map; the page shows it as formatted by
        // AddonUtils.formatIntNumber with true.
        int reviews = (int) ((Map) ((Map) ((Map) addons.get(0)).get("stat")).get("review")).get("count");
        assertTrue(reviews > 0);
        assertEquals(AddonUtils.formatIntNumber(reviews, true), ((TextView) page.findViewById(R.id.txt_review_count)).getText().toString());

        boolean liked = Boolean.TRUE.equals(item.get("liked_by_me"));
        int count = likes(item);
        detail.findViewById(R.id.btn_vote).performClick();
        TestUtil.waitFor(() -> liked != Boolean.TRUE.equals(detail.requestData.get("liked_by_me")));
        HashMap server = serverItem("id", "502");
        assertEquals(count + (liked ? -1 : 1), likes(server));
        assertEquals(String.valueOf(likes(server)), ((TextView) detail.findViewById(R.id.txt_like_vote)).getText().toString());
        // The detail's result intent carries the updated item back, with the same like count as
        // the server.
        assertEquals(likes(server), likes((Map) shadowOf(detail).getResultIntent().getSerializableExtra("ITEM")));
    }

    @Test
    public void formSendsANewRequestAndEditsItWithItsFields() throws Exception {
        RequestAddonsActivity list = Robolectric.buildActivity(RequestAddonsActivity.class).setup().get();
        list.findViewById(R.id.btn_right).performClick();
        String title = "Boats " + System.nanoTime();
        // Category position 0 is sent and saved as mcworld, together with a contact.
        RequestAddonsFormActivity form = send(shadowOf(list).getNextStartedActivity(), title, 0, "me@mail.example");
        assertTrue(form.isFinishing());
        assertEquals("Your request has been sent.", ShadowToast.getTextOfLatestToast());
        HashMap item = serverItem("title", title);
        assertEquals("mcworld", item.get("category"));

        RequestAddonsDetailActivity detail = openDetail(item);
        // The owner's menu offers Edit and Remove.
        choose(detail, Arrays.asList("Edit", "Remove"), "Edit");
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // Passing -1 and null keeps the category and contact the edit intent filled in, which the
        // next checks read back.
        form = send(edit, title + " v2", -1, null);
        assertEquals("me@mail.example", form.contactField.getText().toString());
        assertEquals(0, ((Spinner) form.findViewById(R.id.dd_category)).getSelectedItemPosition());
        assertTrue(form.isFinishing());
        HashMap updated = serverItem("id", String.valueOf(item.get("id")));
        assertEquals(title + " v2", updated.get("title"));
        assertEquals("mcworld", updated.get("category"));
        assertEquals("me@mail.example", updated.get("contact"));
    }

    @Test
    public void ownerRemovesARequestAndOthersReportOne() throws Exception {
        String id = submit("To remove " + System.nanoTime());
        RequestAddonsDetailActivity detail = openDetail(serverItem("id", id));
        choose(detail, Arrays.asList("Edit", "Remove"), "Remove");
        // Removing finishes the detail, toasts and drops the request from the server.
        TestUtil.waitFor(detail::isFinishing);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(serverItem("id", id));

        HashMap other = serverItem("id", "501");
        detail = openDetail(other);
        // For another user's request the menu has only Report, whose intent carries REQUEST_ID.
        choose(detail, Arrays.asList("Report"), "Report");
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals("501", intent.getStringExtra("REQUEST_ID"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ((TextView) report.findViewById(R.id.etxt_address)).setText("me@mail.example");
        report.findViewById(R.id.btn_right).performClick();
        TestUtil.waitFor(report::isFinishing);
        assertEquals("Reported. Thank you.", ShadowToast.getTextOfLatestToast());

        // without an owner on the item, a signed-in user is offered the report
        other.remove("user");
        // A request with no user entry is checked with a signed-in user.
        choose(openDetail(other), Arrays.asList("Report"), null);

        // signed out, a request with an owner offers the report too
        other = serverItem("id", "501");
        // Clears the stored user id and ApiClient's static userId, and the finally block puts both
        // back so later tests stay signed in.
        String signedIn = ReflectionHelpers.getStaticField(ApiClient.class, "userId");
        android.content.SharedPreferences session = ApiClient.appContext.getSharedPreferences("NETWORK_PREF", 0);
        session.edit().remove("PREF_USERID").commit();
        ReflectionHelpers.setStaticField(ApiClient.class, "userId", null);
        try {
            choose(openDetail(other), Arrays.asList("Report"), null);
        } finally {
            session.edit().putString("PREF_USERID", signedIn).commit();
            ReflectionHelpers.setStaticField(ApiClient.class, "userId", signedIn);
        }
    }

    @Test
    public void formShowsTheServerErrorWhenTheRequestIsGone() throws Exception {
        String id = submit("Gone " + System.nanoTime());
        // The request is deleted before the form edits it, so the save gets the server's error
        // toast and the form stays open.
        ApiClient.getInstance().deleteOrUpdateRequest(id, null, true, (ok, cursor, data) -> { });
        HashMap info = new HashMap();
        info.put("id", id);
        RequestAddonsFormActivity form = send(new Intent(app, RequestAddonsFormActivity.class).putExtra("EXTRA_INFO", info), "Gone", -1, null);
        assertEquals("Request not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
    }
}
