/*
 * Exercises the Categories tab inside MainActivity. open() builds the activity, picks the
 * CategoryFragment out of the fragment manager and waits for the first page. The tests then read
 * the fragment's offset, loading, endReached, filterIndex and sortIndex fields and its
 * AddonListAdapter's items. card() scrolls the RecyclerView so a position gets bound, and binding
 * the last position is what asks for the next page. Detail (500) and review (600) results are fed
 * back with receiveResult and must reach the adapter's item maps.
 */
package brarevo.minecraft.modsforminecraftpe.addons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import brarevo.minecraft.modsforminecraftpe.ActivityResult;
import brarevo.minecraft.modsforminecraftpe.AddonDetailActivity;
import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.MainThreadBus;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.ReviewActivity;
import brarevo.minecraft.modsforminecraftpe.TestUtil;
import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browse tab (CategoryFragment with AddonListAdapter) hosted in MainActivity's pager, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Set by open() afresh in every test.
     */
    MainActivity main;
    CategoryFragment tab;
    RecyclerView list;

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryFragment) tab = (CategoryFragment) f;
        }
        list = tab.getView().findViewById(R.id.gv_list);
        // offset above zero means a page has arrived; also waiting for !loading keeps later steps
        // from starting during a request.
        TestUtil.waitFor(() -> tab.offset > 0 && !tab.loading);
    }

    AddonListAdapter adapter() {
        return (AddonListAdapter) list.getAdapter();
    }

    /**
     * Scrolling only posts layout work; idling the looper 50 ms runs it so the holder exists,
     * otherwise findViewHolderForAdapterPosition returns null and .itemView throws.
     */
    View card(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Asserts that the items come in falling order of their download count. */
    static void assertSortedByDownloads(Iterable<? extends Map> items) {
        // Starting at Integer.MAX_VALUE lets the first item pass; each count must be at most the
        // one before, e.g. 90, 90, 40 passes and 40, 90 fails.
        int previous = Integer.MAX_VALUE;
        for (Map item : items) {
            // Reads stat.download.count from each item map; the cast needs it to be an Integer.
            int downloads = (Integer) ((Map) ((Map) item.get("stat")).get("download")).get("count");
            assertTrue("sorted by downloads", downloads <= previous);
            previous = downloads;
        }
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void listPagesAsTheUserScrollsAndStopsAtTheEnd() {
        open();
        int firstPage = adapter().getItemCount();
        assertTrue(firstPage > 0);
        // Binds the last card until endReached, capped at ten rounds so a list that never ends
        // fails instead of looping.
        for (int page = 0; page < 10 && !tab.endReached; page++) {
            card(adapter().getItemCount() - 1);
            TestUtil.waitFor(() -> !tab.loading);
        }
        assertTrue(tab.endReached);
        assertTrue(adapter().getItemCount() > firstPage);
        Set<String> ids = new HashSet<>();
        for (Map item : adapter().items) {
            // A page appended twice would add its ids again and fail here.
            assertTrue("each add-on once", ids.add(String.valueOf(item.get("id"))));
        }
        // At the end, binding the last card again sends nothing.
        int count = adapter().getItemCount();
        // Forces the last card to be bound again after the end has been reached.
        adapter().notifyDataSetChanged();
        card(count - 1);
        assertFalse(tab.loading);
        assertEquals(count, adapter().getItemCount());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.txt_empty).getVisibility());
        assertEquals(adapter().getItem(0).get("title"), ((TextView) card(0).findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void filterSortAndPullToRefreshReachTheRequest() throws Exception {
        open();
        ((Spinner) tab.getView().findViewById(R.id.dd_filter)).setSelection(1);
        // The wait covers the reload that the filter selection starts; position 1 must list only
        // mcworld items.
        TestUtil.waitFor(() -> tab.filterIndex == 1 && tab.offset > 0 && !tab.loading);
        for (Map item : adapter().items) assertEquals("mcworld", item.get("type"));

        // btn_right opens the sort dialog; clicking position 2 closes it and reloads sorted by
        // download count.
        tab.getView().findViewById(R.id.btn_right).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = dialog.findViewById(R.id.list);
        options.performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());
        TestUtil.waitFor(() -> tab.offset > 0 && !tab.loading);
        assertEquals(2, tab.sortIndex);
        assertSortedByDownloads(adapter().items);

        SwipeRefreshLayout refresh = tab.getView().findViewById(R.id.refresh);
        // SwipeRefreshLayout keeps its listener private, so reflection reads mListener to fire a
        // refresh without a gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Compared by reference: the refresh counts as done once item 0 is a new map object, even
        // an equal one.
        HashMap before = adapter().getItem(0);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestUtil.waitFor(() -> adapter().getItemCount() > 0 && adapter().getItem(0) != before && !tab.loading);
        // The refresh must stop the spinner and keep the mcworld filter.
        assertFalse(refresh.isRefreshing());
        for (Map item : adapter().items) assertEquals("mcworld", item.get("type"));
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void sortChosenWhileARefreshIsLoadingListsOnlyTheNewOrder() {
        open();
        tab.getView().findViewById(R.id.btn_right).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // A pull to refresh has sent its request; the sort is chosen before the answer comes.
        tab.reload();
        assertTrue(tab.loading);
        options.performItemClick(null, 2, 2);
        TestUtil.waitFor(() -> tab.offset > 0 && !tab.loading);
        assertEquals(tab.offset, adapter().getItemCount());
        assertSortedByDownloads(adapter().items);
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void cardWithoutImagesOrStatsIsShownAndTakesARating() {
        open();
        HashMap item = adapter().getItem(0);
        // Item 0 loses its images and its stat map, and binding must still show its title.
        item.put("images", new ArrayList());
        item.remove("stat");
        adapter().notifyItemChanged(0);
        assertEquals(item.get("title"), ((TextView) card(0).findViewById(R.id.txt_title)).getText().toString());

        HashMap<String, Object> rate = new HashMap<>();
        rate.put("avg", 2.0);
        // updateReview finds the item by id; an average of 2.0 shows as two selected stars.
        adapter().updateReview(String.valueOf(item.get("id")), rate);
        assertEquals(2, new ViewGroupStars(card(0)).selected);
    }

    @Test
    @Config(shadows = ShadowVerifyPackage.class)
    public void cardOpensDetailAndReviewsAndTheirResultsComeBackThroughTheBus() {
        open();
        View card = card(0);
        HashMap item = adapter().getItem(0);
        ShadowActivity shadow = shadowOf(main);

        // The star row opens ReviewActivity for a result with request code 600 and the add-on id.
        card.findViewById(R.id.review_images).performClick();
        ShadowActivity.IntentForResult review = shadow.getNextStartedActivityForResult();
        assertEquals(600, review.requestCode);
        assertEquals(ReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        assertEquals(item.get("id"), review.intent.getStringExtra("EXTRA_ADDON_ID"));
        HashMap<String, Object> rate = new HashMap<>();
        rate.put("count", 2);
        rate.put("sum", 5.0);
        rate.put("avg", 2.5);
        // The rate map (count 2, sum 5.0, avg 2.5) must become item 0's stat.rate; the card then
        // shows three selected stars and one enabled star.
        shadow.receiveResult(review.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_ADDON_ID", review.intent.getStringExtra("EXTRA_ADDON_ID")).putExtra("RATE", rate));
        TestUtil.waitFor(() -> rate.equals(((Map) adapter().getItem(0).get("stat")).get("rate")));
        ViewGroupStars stars = new ViewGroupStars(card(0));
        assertEquals(3, stars.selected);
        assertEquals(1, stars.enabled);

        ((View) card(0).findViewById(R.id.img_thumbnail).getParent()).performClick();
        ShadowActivity.IntentForResult detail = shadow.getNextStartedActivityForResult();
        assertEquals(500, detail.requestCode);
        assertEquals(AddonDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        HashMap updated = (HashMap) detail.intent.getSerializableExtra("EXTRA_INFO");
        assertEquals(item.get("id"), updated.get("id"));
        // A new stat map with a download count of 123456 is sent back as UPDATE_INFO and must
        // replace item 0's stat, compared with equals.
        HashMap<String, Object> stat = new HashMap<>((Map<String, Object>) updated.get("stat"));
        HashMap<String, Object> downloads = new HashMap<>();
        downloads.put("count", 123456);
        stat.put("download", downloads);
        updated.put("stat", stat);
        shadow.receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("UPDATE_INFO", updated));
        TestUtil.waitFor(() -> stat.equals(adapter().getItem(0).get("stat")));
        assertNotEquals("0", ((TextView) card(0).findViewById(R.id.txt_download_count)).getText().toString());

        // The More button opens the detail screen too.
        card(0).findViewById(R.id.btn_more).performClick();
        assertEquals(500, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void resultOnTheBusStopsAtThePackageCheckInTheCategoryList() {
        // Hosts CategoryFragment alone in a plain FragmentActivity without ShadowVerifyPackage; a
        // review result posted on MainThreadBus must throw from verifyPackage once the looper
        // runs.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CategoryFragment()).commitNow();
        MainThreadBus.getInstance().postToMainThread(new ActivityResult(600, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ADDON_ID", "1001")));
        try {
            shadowOf(Looper.getMainLooper()).idle();
            fail("the package check let the result through");
        } catch (RuntimeException expected) {
            // The exception may arrive wrapped, so the innermost cause is the one checked.
            Throwable cause = expected;
            while (cause.getCause() != null) cause = cause.getCause();
            assertEquals("verifyPackage", cause.getStackTrace()[0].getMethodName());
        }
    }

    /**
     * Counts the selected and the enabled star ImageViews in a card's review_images row.
     */
    static class ViewGroupStars {
        int selected, enabled;

        ViewGroupStars(View card) {
            android.view.ViewGroup stars = card.findViewById(R.id.review_images);
            for (int i = 0; i < stars.getChildCount(); i++) {
                ImageView star = (ImageView) stars.getChildAt(i);
                if (star.isSelected()) selected++;
                if (star.isEnabled()) enabled++;
            }
        }
    }
}
