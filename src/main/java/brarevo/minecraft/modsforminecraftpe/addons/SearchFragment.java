/*
 * Builds the addon search screen: a result list, a category filter spinner, a sort dialog, a
 * search box and a list of trending terms. Each query goes through loadResults, which turns
 * sortIndex, filterIndex, pageOffset and query into request parameters and calls
 * ApiClient.getAddons on a new thread. The answer is posted to mainHandler and passed to
 * appendResults, which mixes native-ad placeholder rows into the page. More pages load when the
 * adapter reports its last item viewed. refreshSearch and submitSearch reset the paging fields and
 * bump reloads so that answers to older requests are dropped. onCreateView must set context and
 * mainHandler before setupViews and loadTrending use them.
 */
package brarevo.minecraft.modsforminecraftpe.addons;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.ActivityResult;
import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.AppConfig;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;
import utils.JsonUtils;
import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.MainThreadBus;
import brarevo.minecraft.modsforminecraftpe.NativeAdManager;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.layoutmanager.WrapContentGridLayoutManager;
import brarevo.minecraft.modsforminecraftpe.layoutmanager.WrapContentStaggeredGridLayoutManager;

import utils.AdManager;
import utils.AnalyticsTracker;
import utils.DebugLog;

public class SearchFragment extends Fragment {

    /**
     * Width of the default display in pixels, set by setupViews and used only to pick the column
     * count.
     */
    private static int screenWidth;
    /**
     * True when the screen size bucket is large or bigger; on other screens the list always has
     * one column.
     */
    private static boolean isTablet;
    public String[] filterLabels;
    private String[] sortLabels;
    public EditText searchInput;
    public View emptyView;
    public Handler mainHandler;
    public LinearLayout trendingContainer;
    public ProgressDialog progressDialog;
    public Context context;
    public SwipeRefreshLayout swipeRefresh;
    public AddonListAdapter resultAdapter;
    /**
     * Sort chosen in the sort dialog: 0 sends sort=latest, 1 sends rate, 2 sends download; any
     * other value sends no sort key.
     */
    public int sortIndex;
    /**
     * Spinner position: 0 sends cat=all, 1 mcworld, 2 mcpack, in the same order as filterLabels.
     */
    public int filterIndex;
    /**
     * Number of server items received since the last reset, ad rows excluded; sent as "start" once
     * it is above zero.
     */
    public int pageOffset;
    /**
     * Set while a request is in flight so that repeated last-item callbacks start no second
     * request.
     */
    public boolean isLoading;
    /**
     * Set when a page comes back with zero items; loadResults then stops asking until a refresh or
     * a new search clears it.
     */
    public boolean isEndReached;
    // Counts the times the results were cleared; an answer to a request made before the last clear is dropped.
    private int reloads;
    /**
     * Forwards ActivityResult events from MainThreadBus to onActivityResult; it only receives them
     * between onStart and onStop.
     */
    private Object busSubscriber = new Object() {
        @Subscribe
        public void onActivityResult(ActivityResult result) {
            SearchFragment.this.onActivityResult(result.requestCode, result.resultCode, result.data);
        }
    };
    /**
     * Stays null when play services are unavailable, and appendResults then uses an ad ratio of
     * 1.0.
     */
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Running count of ad placeholders, stored in each ad row as "IDX"; it is not reset by
     * refreshSearch or submitSearch.
     */
    private int adInsertIndex = 0;
    private Spinner filterSpinner;
    private RecyclerView resultList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Null until the first submitSearch, and loadResults sends "q" only when it is non-null; an
     * empty submit sets it to "", so "q" is then sent empty.
     */
    private String query;
    /**
     * Pull to refresh shows the blocking progress dialog at once, then waits 1000 ms before
     * restarting the search from the first page.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            progressDialog.show();
            swipeRefresh.postDelayed(new Runnable() {
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    refreshSearch();
                }
            }, 1000);
        }
    };

    /**
     * Wires every view and listener; it runs from onCreateView after context is set, so all the
     * listeners created here can rely on context.
     */
    private void setupViews(View view) {

        isTablet = isLargeScreen(context);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point resolution = new Point();
        display.getSize(resolution);
        screenWidth = resolution.x;
        resultList = view.findViewById(R.id.gv_list);
        View sortBtn = view.findViewById(R.id.btn_right);
        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });
        // Columns are the width divided by 300dp, e.g. a 1600 px tablet at density 2 gives 1600 /
        // 600 = 2 columns; phones and results of zero fall back to 1, and the count is capped at
        // 3.
        int numOfColumns = screenWidth / dpToPx(300);
        if (!isTablet || numOfColumns <= 0) {
            numOfColumns = 1;
        }
        if (numOfColumns > 3) {
            numOfColumns = 3;
        }
        // One column uses the grid manager; two or three use the staggered grid so that rows of
        // different heights pack together.
        if (numOfColumns == 1) {
            layoutManager = new WrapContentGridLayoutManager(context, numOfColumns);
        } else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(numOfColumns, StaggeredGridLayoutManager.VERTICAL);
        }

        resultAdapter = new AddonListAdapter(context, numOfColumns, new AddonListAdapter.LastItemListener() {
            @Override
            public void onLastItemViewed() {
                //on Last Item Viewed so load more data from server.
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Last Item Viewd..");
                // Safe to call on every last-item callback, because loadResults returns early
                // while a request is running or after the end is reached.
                loadResults();

                // Native ads are reloaded only while more pages may follow and the hosting
                // MainActivity reports page 2 as its current page.
                if (!isEndReached && context instanceof MainActivity &&
                        ((MainActivity) context).getCurrentPage() == 2) {
                    //try to load native ad again
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Last Item Viewed.. Reload Ads Search");

                    NativeAdManager.getInstance().reloadIfNeeded(context);
                }
            }
        }, requireActivity());
        resultAdapter.setLayoutManager(layoutManager);
        resultList.setLayoutManager(layoutManager);
        resultList.setAdapter(resultAdapter);
        resultList.setHasFixedSize(false);

        // The order of these labels must match the filterIndex to "cat" mapping in loadResults.
        filterLabels = new String[]{getString(R.string.filter_all), getString(R.string.filter_mcworld),
                getString(R.string.filter_mcpack)};
        filterSpinner = view.findViewById(R.id.dd_filter);

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(context, R.layout.item_ddl_text, filterLabels);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setSelection(0);
        filterIndex = 0;
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection change restarts paging from offset 0 with the new category.
                filterIndex = position;
                refreshSearch();
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Selected... " + filterLabels[filterIndex]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                return;
            }

        });
        emptyView = view.findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.VISIBLE);
        //Swipe Refresh
        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        searchInput = view.findViewById(R.id.etxt_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trending terms show only while the box is empty; emptying it also drops the
                // current results and shows the empty view.
                setTrendingVisible(searchInput.getText().length() == 0);
                if (searchInput.getText().length() == 0) {

                    // The watcher can fire before the adapter exists, so it bails out rather than
                    // touching a null adapter.
                    if (resultAdapter == null) {
                        return;
                    }
                    resultAdapter.clearItems();
                    resultAdapter.notifyDataSetChanged();
                    setEmptyVisible(resultAdapter.getItemCount() == 0);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Key-up events are ignored so that one press of Enter submits only once.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // A null event comes from soft keyboard actions; any such action, the IME search
                // action, or a hardware Enter key submits.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Search  : event clicked " + event + " : " + actionId);
                    submitSearch();
                    return true;
                }
                return false;
            }
        });
        View searchBtn = view.findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });

        trendingContainer = view.findViewById(R.id.trending_form);
        // The dialog cannot be cancelled, so it stays up until hideProgress dismisses it.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

    }

    /**
     * Fetches trending terms once, on a background thread, and builds one clickable row per term
     * on the main thread through mainHandler.
     */
    private void loadTrending() {
        Thread th = new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().searchStats(new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(final boolean success, String cursor, final Object data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!success) {
                                    // On failure the callback data is cast to JSONObject and
                                    // passed to the shared error dialog.
                                    DialogUtils.showError(context, (JSONObject) data);
                                } else {
                                    try {
                                        JSONArray jsonArray = (JSONArray) data;
                                        List trendingList = JsonUtils.toList(jsonArray);

                                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Trending..... " + trendingList);

                                        // Each row keeps its term as the view tag; a tap copies it
                                        // into the search box and submits it as a normal search.
                                        for (int i = 0; i < trendingList.size(); i++) {
                                            // A NullPointerException while building one row, for
                                            // example when getActivity() returns null after the
                                            // fragment detaches, skips that row and keeps the loop
                                            // going.
                                            try {
                                                View rowView = getActivity().getLayoutInflater().inflate(R.layout.item_trending_text, null, false);
                                                TextView txt = rowView.findViewById(R.id.trending_text);
                                                txt.setText(trendingList.get(i).toString());
                                                rowView.setTag(trendingList.get(i).toString());

                                                rowView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v1) {
                                                        searchInput.setText((String) v1.getTag());
                                                        submitSearch();
                                                    }
                                                });

                                                trendingContainer.addView(rowView);
                                            } catch (NullPointerException ignored) {
                                                //do nothing...
                                            }

                                        }
                                        // Shown only after the rows are added, because
                                        // setTrendingVisible hides a container that has no
                                        // children.
                                        setTrendingVisible(true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        };
        th.start();
    }

    /**
     * Uses the system display density and truncates toward zero, e.g. 300dp at density 2.75 gives
     * 825 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Masks out the screen size bucket and compares it with LARGE, so large and xlarge screens
     * both count.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Show progress dialog
     */
    private void showProgress() {
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                } catch (IllegalArgumentException ia) {
                    ia.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Fetches the next page with the current sort, filter, offset and query. It marks the request
     * as loading before starting the network thread and handles the answer on the main thread.
     */
    public void loadResults() {
        // Check if end of the page is reached or not
        if (isLoading) {
            hideProgress();
            return;
        } else if (isEndReached) {
            // After the last page the pull-to-refresh spinner is stopped and the empty view
            // reflects what is already loaded.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();
            setEmptyVisible(resultAdapter.getItemCount() == 0);
            return;
        }

        final HashMap<String, Object> params = new HashMap<>();
        if (sortIndex == 0) {
            params.put("sort", "latest");
        } else if (sortIndex == 1) {
            params.put("sort", "rate");
        } else if (sortIndex == 2) {
            params.put("sort", "download");
        }

        if (filterIndex == 0) {
            params.put("cat", "all");
        } else if (filterIndex == 1) {
            params.put("cat", "mcworld");
        } else if (filterIndex == 2) {
            params.put("cat", "mcpack");
        }

        if (pageOffset > 0) {
            params.put("start", pageOffset);
        }
        if (query != null) {
            params.put("q", query);
        }

        isLoading = true;
        // The reload count at send time; if refreshSearch or submitSearch bumps reloads before the
        // answer arrives, that answer is ignored.
        final int reload = reloads;
        setEmptyVisible(false);
        showProgress();
        Thread th = new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().getAddons(params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(final boolean success, String cursor, final Object data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A stale answer leaves isLoading, the list and the dialog as the
                                // newer request set them.
                                if (reload != reloads) return;
                                isLoading = false;

                                if (swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);
                                }
                                if (!success) {
                                    DialogUtils.showError(context, (JSONObject) data);
                                } else {
                                    try {
                                        if (data instanceof JSONArray) {
                                            JSONArray jArray = (JSONArray) data;
                                            // check if search query returned with an empty set
                                            List addonList = JsonUtils.toList(jArray);
                                            //process Result to add Ads
                                            appendResults(addonList);
                                            // The offset advances by the server items only, e.g.
                                            // two pages of 20 send start=40 next, however many ad
                                            // rows were added.
                                            pageOffset += addonList.size();
                                            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "ITEM::: Count " + pageOffset);

                                            // An empty page is the only signal for the end of the
                                            // results.
                                            if (addonList.size() == 0) {
                                                isEndReached = true;
                                            }
                                        }
                                        // A success whose data is not a JSONArray appends nothing
                                        // but still updates the empty view from the current count.
                                        if (resultAdapter.getItemCount() == 0) {
                                            setEmptyVisible(true);
                                        } else {
                                            setEmptyVisible(false);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                hideProgress();

                            }
                        });
                    }
                });
            }
        };
        th.start();

    }

    /**
     * Shows the sort options in a title-less dialog; choosing one sets sortIndex and restarts the
     * search from the first page.
     */
    public void showSortDialog() {
        // custom dialog
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null, false));
        View cancel = dialog.findViewById(R.id.cancel);
        // if button is clicked, close the custom dialog
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        sortLabels = new String[]{getString(R.string.sort_option_1), getString(R.string.sort_option_2),
                getString(R.string.sort_option_3)};

        ListView listView = dialog.findViewById(R.id.list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_more_text, sortLabels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView textView = row.findViewById(android.R.id.text1);

                // The row matching the current sortIndex is drawn in the accent colour and the
                // others in the secondary text colour.
                if (position == sortIndex) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.text_sub));
                }
                return row;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                String value = adapter.getItem(position);
                DebugLog.warnFormatted(DebugLog.getCallerTag(), " Option clicked ... ::::" + value);
                // The clicked label is matched back to its string resource to find the index, so
                // the label order and the mapping in loadResults must agree.
                if (value.contentEquals(getString(R.string.sort_option_1))) {
                    sortIndex = 0;
                } else if (value.contentEquals(getString(R.string.sort_option_2))) {
                    sortIndex = 1;
                } else if (value.contentEquals(getString(R.string.sort_option_3))) {
                    sortIndex = 2;
                }
                refreshSearch();
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Only the width is changed; the dialog wraps its content instead of taking the default
        // width.
        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wlp);

        dialog.show();
    }

    /**
     * Mirrors showProgress: posted to the main thread, rebuilds a null dialog, and catches window
     * errors while dismissing.
     */
    public void hideProgress() {
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ia) {
                    ia.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Restarts the current search from the first page, but only while the fragment is visible to
     * the user; it does nothing before the views are set up.
     */
    public void refreshSearch() {
        // No adapter means setupViews has not run, so only the progress dialog is cleared.
        if (resultAdapter == null) {
            hideProgress();
            return;
        }
        // Only if the user is visible, this method will perform follow hits
        if (!getUserVisibleHint()) {

            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Not visible to user");

            // we are not visible ->ignore
            return;
        } else {
            // The paging fields are reset before loadResults, which would otherwise return early
            // on isLoading or isEndReached.
            pageOffset = 0;
            isEndReached = false;
            isLoading = false;
            // Bumped before loadResults so the new request captures the new value and any older
            // request in flight is dropped.
            reloads++;
            resultAdapter.clearItems();
            resultList.getRecycledViewPool().clear();
            resultAdapter.notifyDataSetChanged();
            loadResults();
            //Load New Ads
            NativeAdManager.getInstance().refresh(context);
        }
    }

    /**
     * Copies the page's map items, inserts native-ad placeholder rows among them, and appends the
     * combined list to the adapter. Items that are not HashMaps are dropped.
     */
    public void appendResults(List addonList) {
        List copyList = new ArrayList<HashMap>();
        for (Object item : addonList) {
            if (item instanceof HashMap) {
                copyList.add(new HashMap((HashMap) item));
            }
        }

        double loadAdRatio = 1.0;
        if (remoteConfig != null) {
            // The "ad_native_ratio_search" remote value is passed to AddonListAdapter.isRandomHit
            // to decide whether this page gets ads at all.
            loadAdRatio = remoteConfig.getValue("ad_native_ratio_search").asDouble();
        }


        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "DEBUG NATIVE :: Ratio :: " + loadAdRatio + " :: " + remoteConfig);

        if (AddonListAdapter.isRandomHit(loadAdRatio)) {
            double nativeRatio = AddonListAdapter.loadNativeAdRatio();
            // E.g. 20 items at a ratio of 0.1 round to 2 inserts; zero inserts skip the loop, so
            // the divisions below never divide by zero.
            int numberOfInserts = (int) Math.round((double) copyList.size() * nativeRatio);

            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "DEBUG NATIVE :: Insert Count ::  " + numberOfInserts + " :: " + copyList.size());

            for (int i = 0; i < numberOfInserts; i++) {
                // The stride is taken from the list as it grows, e.g. 20 / 2 = 10 for the first
                // ad, then 21 / 2 = 10 after it, so each ad lands in its own band of roughly one
                // stride.
                int stride = copyList.size() / (numberOfInserts);
                int index = i * stride + AddonListAdapter.randomIndex(copyList.size() / numberOfInserts);
                HashMap adsItem = new HashMap();
                adsItem.put("ADS", true);
                adsItem.put("IDX", adInsertIndex);
                // The ID is the ad's position in the whole adapter list at insert time: the rows
                // already shown plus its index in this page.
                adsItem.put("ID", resultAdapter.getItemCount() + index);
                //adding the ad
                adsItem.put("AD_UNIT_ID", AppConfig.channelName);
                copyList.add(index, adsItem);
                adInsertIndex++;
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "DEBUG NATIVE :: " + i + " :: " + adsItem);
            }
        }
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Parsing.... " + copyList);
        resultAdapter.addItems(copyList);
        resultList.getRecycledViewPool().clear();
        // addItems has already appended, so the inserted range is the last copyList.size() rows,
        // ads included.
        resultAdapter.notifyItemRangeInserted(resultAdapter.getItemCount() - copyList.size(), copyList.size());

    }

    /**
     * Runs the text in the box as a new search. Empty text falls back to refreshSearch, which
     * checks visibility; non-empty text shows the search interstitial, logs the query and reloads
     * from offset 0 without that check.
     */
    public void submitSearch() {
        query = searchInput.getText().toString();
        if (query.length() == 0) {
            refreshSearch();
        } else {
            NativeAdManager.getInstance().showInterstitialSearch(getActivity());
            AnalyticsTracker.getInstance().logSearch(query, null, null, null);
            resultAdapter.clearItems();
            resultList.getRecycledViewPool().clear();
            resultAdapter.notifyDataSetChanged();
            isEndReached = false;
            pageOffset = 0;
            isLoading = false;
            reloads++;
            loadResults();
        }
        // The keyboard is hidden in both cases; this assumes context is an Activity.
        AddonUtils.hideKeyboard((Activity) context);
    }

    /**
     * A container with no rows is always hidden. Showing a filled container also clears the result
     * list, so trending terms and results are not shown together.
     */
    public void setTrendingVisible(boolean visible) {
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Trending VISIBLE :: " + visible);

        if (trendingContainer == null) {
            return;
        } else if (trendingContainer.getChildCount() == 0) {
            trendingContainer.setVisibility(View.GONE);
        } else if (visible) {
            trendingContainer.setVisibility(View.VISIBLE);
            resultAdapter.clearItems();
            resultList.getRecycledViewPool().clear();
            resultAdapter.notifyDataSetChanged();

        } else {
            trendingContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Posted to the main thread so that it can be called from any thread; the empty view is looked
     * up again if the field is null.
     */
    public void setEmptyVisible(final boolean visible) {
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = getView().findViewById(R.id.txt_empty);
                    }
                    if (visible) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (IllegalArgumentException ia) {
                    ia.printStackTrace();
                }
            }

        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warnFormatted(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

        // Only results returned with RESULT_OK are applied.
        if (resultCode != Activity.RESULT_OK) {
            // activity cancelled go back
            return;
        }
        // Only request codes 500 and 600 are handled, and only when the adapter exists.
        if ((requestCode == 500 || requestCode == 600)
                && data != null && resultAdapter != null) {

            // A full UPDATE_INFO map replaces the item; otherwise a non-empty addon id is needed
            // to apply a RATE map as a review update.
            if (data.hasExtra("UPDATE_INFO")) {
                resultAdapter.updateItem((HashMap) data.getSerializableExtra("UPDATE_INFO"));
            } else {
                //get addon Id
                String addonId = null;
                if (data.hasExtra("EXTRA_ADDON_ID")) {
                    addonId = data.getStringExtra("EXTRA_ADDON_ID");
                }
                if (addonId == null || addonId.length() == 0) {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Update falied... empty addonId " + addonId);
                    return;
                }
                // Reloading only for review is happening so update for Review Data.
                if (data.hasExtra("RATE")) {
                    resultAdapter.updateReview(addonId, (HashMap) data.getSerializableExtra("RATE"));
                }

            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // context and mainHandler must be set before setupViews and loadTrending, since both use
        // them and their posted callbacks.
        context = getContext();
        // Remote config is used only when play services are available; otherwise remoteConfig
        // stays null.
        if (NativeAdManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        mainHandler = new Handler(Looper.getMainLooper());
        setupViews(rootView);

        loadTrending();
        AdManager.getInstance(context);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that is still showing before the fragment is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Resume.. search");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so activity results arrive only while the fragment
        // is started.
        MainThreadBus.getInstance().register(busSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(busSubscriber);
    }

}
