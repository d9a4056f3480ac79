/*
 * Drives the search tab inside MainActivity under Robolectric: each test builds the activity,
 * finds the SearchFragment among its fragments, moves the pager to it and waits for trending terms
 * before typing, tapping or changing sort and filter. Results are read straight from the
 * fragment's fields (resultAdapter, isLoading, isEndReached, filterIndex, pageOffset), so the
 * tests rely on those fields being reachable from this package. Ordering is checked through
 * BrowseTest.assertSortedByDownloads. A rating result sent back through the activity's result must
 * change the data of the first card.
 */
package brarevo.minecraft.modsforminecraftpe.addons;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.TestUtil;
import utils.ShadowVerifyPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search tab (SearchFragment) hosted in MainActivity's pager, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVerifyPackage.class)
public class SearchTest {

    /**
     * Set by open(); every test calls open() first, so both stay null until then.
     */
    MainActivity main;
    SearchFragment tab;

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // There is no break, so if several SearchFragments are attached the last one wins; if
            // none is, tab stays null and the wait below fails with a NullPointerException.
            if (f instanceof SearchFragment) tab = (SearchFragment) f;
        }
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        // Selects pager page 2, the page these tests treat as the search tab, then waits until at
        // least one trending term view has been added to its container.
        TestUtil.waitFor(() -> tab.trendingContainer.getChildCount() > 0);
    }

    void waitForResults() {
        // Called after each action that starts a query; it returns once the fragment's isLoading
        // flag reads false.
        TestUtil.waitFor(() -> !tab.isLoading);
    }

    @Test
    public void trendingTermQuerySortAndFilterGiveResults() {
        open();
        assertEquals(View.VISIBLE, tab.trendingContainer.getVisibility());
        View furniture = null;
        // Trending term views carry their term as the tag, so the loop finds the furniture chip
        // without depending on its position.
        for (int i = 0; i < tab.trendingContainer.getChildCount(); i++) {
            if ("furniture".equals(tab.trendingContainer.getChildAt(i).getTag())) furniture = tab.trendingContainer.getChildAt(i);
        }
        assertNotNull("trending terms from /addons/stat/search", furniture);
        furniture.performClick();
        waitForResults();
        // Once results are listed, the trending row is hidden.
        assertEquals(View.GONE, tab.trendingContainer.getVisibility());
        assertTrue(tab.resultAdapter.getItemCount() > 0);
        // Every returned title must contain the tapped term, compared in lower case.
        for (Map item : tab.resultAdapter.items) {
            assertTrue(String.valueOf(item.get("title")).toLowerCase().contains("furniture"));
        }

        // btn_right opens the sort dialog; clicking list position 2 picks the third entry, which
        // the check after the next search expects to order results by downloads.
        tab.getView().findViewById(R.id.btn_right).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 2, 2);
        tab.searchInput.setText("survival");
        tab.getView().findViewById(R.id.btn_search).performClick();
        waitForResults();
        assertTrue(tab.resultAdapter.getItemCount() > 1);
        BrowseTest.assertSortedByDownloads(tab.resultAdapter.items);

        ((Spinner) tab.getView().findViewById(R.id.dd_filter)).setSelection(1);
        // A filter change starts a fresh load, so the wait needs filterIndex to be 1, pageOffset
        // above zero and loading finished; it cannot pass on the results that were shown before.
        TestUtil.waitFor(() -> tab.filterIndex == 1 && tab.pageOffset > 0 && !tab.isLoading);
        for (Map item : tab.resultAdapter.items) {
            // With filter 1 every row must be of type mcworld and still carry the survival tag.
            assertEquals("mcworld", item.get("type"));
            assertTrue(item.get("tags").toString().contains("survival"));
        }
    }

    @Test
    public void sortReordersTheShownResultsAndANewSearchReplacesOneStillLoading() {
        open();
        tab.searchInput.setText("furniture");
        // The furniture search is still in flight when the survival search replaces it, so only
        // survival results may be listed, three of them with this server's data.
        tab.submitSearch();
        tab.searchInput.setText("survival");
        tab.submitSearch();
        waitForResults();
        assertEquals(3, tab.resultAdapter.getItemCount());
        for (Map item : tab.resultAdapter.items) {
            assertTrue(item.get("tags").toString().contains("survival"));
        }

        // The same sort choice as above must reorder the three shown results without adding or
        // dropping any.
        tab.getView().findViewById(R.id.btn_right).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 2, 2);
        waitForResults();
        assertEquals(3, tab.resultAdapter.getItemCount());
        BrowseTest.assertSortedByDownloads(tab.resultAdapter.items);
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyMessageAndClearingShowsTrending() {
        open();
        tab.searchInput.setText("qqzzxx");
        // Submits through the keyboard's search action instead of the search button.
        tab.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResults();
        // A query with no match marks the end of paging, lists nothing and shows txt_empty.
        assertTrue(tab.isEndReached);
        assertEquals(0, tab.resultAdapter.getItemCount());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.txt_empty).getVisibility());

        // Emptying the input must bring the trending row back at once, without any wait.
        tab.searchInput.setText("");
        assertEquals(View.VISIBLE, tab.trendingContainer.getVisibility());
    }

    @Test
    public void reviewResultUpdatesTheSearchCardThroughTheBus() {
        open();
        tab.searchInput.setText("dragon");
        tab.submitSearch();
        waitForResults();
        RecyclerView list = tab.getView().findViewById(R.id.gv_list);
        // Runs the main looper for 50 ms so the RecyclerView lays out its first row before it is
        // looked up by adapter position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.review_images).performClick();
        ShadowActivity.IntentForResult review = shadowOf(main).getNextStartedActivityForResult();
        // The rating screen is started for a result with request code 600.
        assertEquals(600, review.requestCode);
        HashMap<String, Object> rate = new HashMap<>();
        rate.put("avg", 4.0);
        // Answers RESULT_OK with the add-on id the card sent and a rate map; the wait passes only
        // when the first card's stat.rate equals that map.
        shadowOf(main).receiveResult(review.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_ADDON_ID", review.intent.getStringExtra("EXTRA_ADDON_ID")).putExtra("RATE", rate));
        TestUtil.waitFor(() -> rate.equals(((Map) tab.resultAdapter.getItem(0).get("stat")).get("rate")));
    }
}
