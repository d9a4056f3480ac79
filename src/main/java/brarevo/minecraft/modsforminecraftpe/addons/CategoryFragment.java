/*
 * Shows a paged, sortable and filterable list of add-on entries in a RecyclerView, fetched through
 * ApiClient with a sort key (latest, rate, download) and a category (all, mcworld, mcpack).
 * initViews builds the grid, filter spinner, pull-to-refresh and progress dialog. A filter change,
 * sort choice or refresh calls reload, which resets paging and calls loadItems; the adapter's
 * last-item callback calls loadItems again for the next page. Each request runs on its own thread,
 * and its answer is posted to a main-looper handler, where appendItemsWithAds copies the page, may
 * mix in ad placeholder entries and appends it. Activity results reach onActivityResult through a
 * bus subscriber that is registered only between onStart and onStop.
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.AppConfig;
import utils.DebugLog;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;
import utils.JsonUtils;
import brarevo.minecraft.modsforminecraftpe.MainActivity;
import brarevo.minecraft.modsforminecraftpe.MainThreadBus;
import brarevo.minecraft.modsforminecraftpe.NativeAdManager;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.layoutmanager.WrapContentGridLayoutManager;
import brarevo.minecraft.modsforminecraftpe.layoutmanager.WrapContentStaggeredGridLayoutManager;

import utils.AdHelper;
import utils.AdManager;

public class CategoryFragment extends Fragment {

    /**
     * sortIndex and filterIndex are mapped to the "sort" and "cat" request values in loadItems; a
     * value outside 0 to 2 leaves that key out of the request.
     */
    public int sortIndex, filterIndex;
    /**
     * Number of server items fetched so far for the current list, not counting inserted ads; sent
     * as "start" for the next page.
     */
    public int offset;
    /**
     * Set when a request starts and cleared when its answer is handled on the handler, or when
     * reload resets the list.
     */
    public boolean loading;
    /**
     * Set once a page comes back with zero items; reload clears it.
     */
    public boolean endReached;
    // Counts the times the list was cleared; an answer to a request made before the last clear is dropped.
    private int reloads;
    /**
     * Main-looper handler created in onCreateView; progress, empty-view and response work is
     * posted to it, so onCreateView must run before any of these.
     */
    public Handler handler;
    public SwipeRefreshLayout swipeRefresh;
    public View emptyView;
    public Context context;
    public ProgressDialog progressDialog;
    public String[] filterOptions;

    /**
     * Static, so all instances share them, and each initViews call recomputes them.
     */
    private static int columnCount, screenWidth;
    private static boolean isLargeScreen;
    private String[] sortOptions;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Spinner filterSpinner;
    private AddonListAdapter adapter;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Forwards ActivityResult events from MainThreadBus to onActivityResult; onStart registers it
     * and onStop unregisters it, so results posted while stopped are not handled here.
     */
    private Object busSubscriber = new Object() {
        @Subscribe
        public void onActivityResult(ActivityResult result) {
            CategoryFragment.this.onActivityResult(result.requestCode, result.resultCode, result.data);
        }
    };

    /**
     * Keeps growing across pages and reloads; each ad placeholder takes the current value as its
     * "IDX".
     */
    private int adCounter = 0;

    /**
     * Pull-to-refresh shows the dialog, waits one second, then rebuilds the list through reload.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            progressDialog.show();
            // showProgress checks isShowing, so calling it after the direct show does not stack a
            // second dialog.
            showProgress();
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    reload();
                }
            }, 1000);
        }
    };

    /**
     * Reads screen size and class, picks a column count and layout manager, wires the adapter,
     * filter spinner, refresh control and sort button, and creates the progress dialog; needs
     * context and an attached activity.
     */
    private void initViews(View view) {
        isLargeScreen = isTabletLayout(context);
        /* get device's screen info */
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        recyclerView = view.findViewById(R.id.gv_list);

        view.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AdHelper.handlePurchase(null, requireActivity());
                showSortDialog();
            }
        });

        // Columns are how many 300 dp slots fit the width; e.g. a 2560 px wide screen at density
        // 2.0 gives 2560 / 600 = 4, which the cap below turns into 3.
        columnCount = screenWidth / dpToPx(300);

        // for phone
        if (!isLargeScreen || columnCount <= 0) {
            columnCount = 1;
        }

        if (columnCount > 3) {
            columnCount = 3;
        }

        // A single column uses the grid manager; two or three columns use a vertical staggered
        // grid.
        if (columnCount == 1) {
            layoutManager = new WrapContentGridLayoutManager(context, columnCount);
        } else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        }

        recyclerView.setLayoutManager(layoutManager);
        // Reaching the last row asks for the next page; the loading and endReached checks inside
        // loadItems keep this from starting duplicate or useless requests.
        adapter = new AddonListAdapter(context, columnCount, new AddonListAdapter.LastItemListener() {
            @Override
            public void onLastItemViewed() {
                DebugLog.warn(DebugLog.getCallerTag(), "Last Item Viewd..");
                loadItems();
                // This branch only logs.
                if (!endReached && context instanceof MainActivity && ((MainActivity) context).getCurrentPage() == 0) {
                    DebugLog.warn(DebugLog.getCallerTag(), "Last Item Viewed.. Reload Ads category");
                }
            }
        }, requireActivity());
        adapter.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        // The order here must match the filterIndex to "cat" mapping in loadItems.
        filterOptions = new String[] {getString(R.string.filter_all), getString(R.string.filter_mcworld), getString(R.string.filter_mcpack)};
        filterSpinner = view.findViewById(R.id.dd_filter);
        filterSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.item_ddl_text, filterOptions));
        filterSpinner.setSelection(0);
        filterIndex = 0;
        if (filterSpinner.getOnItemClickListener() == null) {
            // Picking a filter stores its position and rebuilds the list from the first page.
            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    filterIndex = position;
                    reload();
                    DebugLog.warn(DebugLog.getCallerTag(), "Selected... " + filterOptions[filterIndex]);
                    AdHelper.handlePurchase(null, requireActivity());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        emptyView = view.findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        // Not cancelable by the user; only hideProgress and onDestroy dismiss it.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }

    /**
     * Converts with the system display density and truncates; e.g. 300 dp at density 2.75 gives
     * 825 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * True for the large and xlarge screen size classes, which compare at or above
     * SCREENLAYOUT_SIZE_LARGE within the size mask.
     */
    public static boolean isTabletLayout(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Posted to the handler, so it is safe to call from the response path; looks the empty view up
     * again if the field was cleared.
     */
    private void setEmptyVisible(final boolean visible) {
        handler.post(new Runnable() {
            @Override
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
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the next page from offset using the current sort and filter. Only one request runs at
     * a time for the current list: while loading is set, further calls return. Once a page comes back empty, endReached
     * blocks further requests until reload() clears it.
     */
    public void loadItems() {
        // Calls made while a request is in flight only clear the spinner. The pending response
        // will still append its page, unless reload() has cleared the list since.
        if (loading) {
            hideProgress();
            return;
        }

        // At the end of the list, stop both spinners and show the empty view only when the adapter
        // holds nothing, e.g. a filter with no matches.
        if (endReached) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();
            setEmptyVisible(adapter.getItemCount() == 0);
            return;
        }
        // Set before the thread starts, so another scroll or reload-driven call returns at the
        // check above instead of sending the same page twice.
        loading = true;
        // During pull-to-refresh the refresh control already shows progress, so the dialog is
        // shown only otherwise.
        if (!swipeRefresh.isRefreshing()) {
            showProgress();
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
        // The first page omits "start"; after a first page of 20 items the next call sends
        // start=20.
        if (offset > 0) {
            params.put("start", offset);
        }
        DebugLog.warn(DebugLog.getCallerTag(), "Load Item... " + params);
        // Captures the list generation; the answer is applied only if no reload has happened
        // since.
        final int reload = reloads;

        // The call runs off the main thread, and its callback posts to the handler, since views
        // and paging fields are changed there.
        Thread thread = new Thread() {
            public void run() {
                ApiClient.getInstance().getAddons(params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(final boolean ok, String message, final Object data) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A stale answer touches nothing, because the newer request
                                // started by reload now owns loading and the spinners.
                                if (reload != reloads) return;
                                hideProgress();
                                loading = false;

                                if (swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);
                                }
                                // On failure the payload is treated as a JSONObject for the error
                                // dialog; offset and endReached stay as they were, so a later call
                                // asks for the same page again.
                                if (!ok) {
                                    DialogUtils.showError(context, (JSONObject) data);
                                    return;
                                }
                                try {
                                    // Any payload other than a JSONArray is ignored, and the list
                                    // and offset stay as they are.
                                    if (data instanceof JSONArray) {
                                        List<HashMap<String, Object>> items = JsonUtils.toList((JSONArray) data);
                                        appendItemsWithAds(items);
                                        // Advances by the server item count only, so injected ads
                                        // never shift the next "start".
                                        offset += items.size();
                                        // Only an empty page ends paging; a short page still
                                        // allows one more request.
                                        if (items.size() == 0) {
                                            endReached = true;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Shows a title-less dialog listing the three sort options, with the current one highlighted;
     * choosing one sets sortIndex and rebuilds the list.
     */
    public void showSortDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View sortView = getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null);
        dialog.setContentView(sortView);

        View cancelBtn = dialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        sortOptions = new String[]{getString(R.string.sort_option_1), getString(R.string.sort_option_2), getString(R.string.sort_option_3)};

        ListView listView = dialog.findViewById(R.id.list);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.item_more_text, sortOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // Highlights the row whose position equals the current sortIndex in the accent
                // color.
                textView.setTextColor(position == sortIndex ? ContextCompat.getColor(context, R.color.colorAccent) : ContextCompat.getColor(context, R.color.text_sub));
                return view;
            }
        };
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String option = arrayAdapter.getItem(position);
                // Matches by label text, so sortIndex follows the string order below; picking the
                // already active option still reloads.
                if (option.contentEquals(getString(R.string.sort_option_1))) {
                    sortIndex = 0;
                } else if (option.contentEquals(getString(R.string.sort_option_2))) {
                    sortIndex = 1;
                } else if (option.contentEquals(getString(R.string.sort_option_3))) {
                    sortIndex = 2;
                }
                reload();
                dialog.dismiss();
                AdHelper.handlePurchase(null, requireActivity());
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Lets the dialog shrink to its content width instead of the theme default.
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Posted to the handler; recreates the dialog if it was cleared and dismisses it only while an
     * activity is attached.
     */
    public void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Starts over from the first page with the current sort and filter; without an adapter it only
     * clears the spinner, and when not visible to the user it only logs.
     */
    public void reload() {
        if (adapter == null) {
            hideProgress();
            return;
        }
        if (getUserVisibleHint()) {
            // Paging flags are reset and reloads is bumped before loadItems, so the new request is
            // not blocked by the old one and the old answer is dropped.
            offset = 0;
            endReached = false;
            loading = false;
            reloads++;
            adapter.clearItems();
            // Clears recycled holders so views bound for the old list or layout are not reused.
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
            loadItems();
            // Native ads are refreshed along with each rebuilt list.
            NativeAdManager.getInstance().refresh(context);
        } else {
            DebugLog.warn(DebugLog.getCallerTag(), "Not visible to user");
        }
    }

    /**
     * Appends a page to the adapter, copying each HashMap element and dropping any other type, and
     * may insert ad placeholder maps between the items.
     */
    public void appendItemsWithAds(List items) {
        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
        for (Object object : items) {
            if (object instanceof HashMap) {
                HashMap<String, Object> item = (HashMap<String, Object>) object;
                results.add(new HashMap<String, Object>(item));
            }
        }

        // Without remote config the ratio defaults to 1.
        double nativeAdRatio = 1;
        if (remoteConfig != null) {
            nativeAdRatio = remoteConfig.getValue("ad_native_ratio_main").asDouble();
        }
        DebugLog.warn(DebugLog.getCallerTag(), "DEBUG NATIVE :: Ratio :: " + nativeAdRatio + " :: " + remoteConfig);

        // Whether this page gets any ads is decided by AddonListAdapter.isRandomHit with the
        // remote ratio.
        if (AddonListAdapter.isRandomHit(nativeAdRatio)) {
            double nativeRatio = AddonListAdapter.loadNativeAdRatio();
            // E.g. a ratio of 0.1 on 20 items gives round(2.0) = 2 ads; when this is 0 the loop
            // below never runs, so the divisions inside it are not reached.
            int inserted = (int) Math.round(nativeRatio * results.size());
            DebugLog.warn(DebugLog.getCallerTag(), "DEBUG NATIVE :: Insert Count ::  " + inserted + " :: " + results.size() + " :: " + Math.round(AddonListAdapter.loadNativeAdRatio() * results.size()));

            for (int i = 0; i < inserted; i++) {
                // Step is recomputed after each insert: 20 items and 2 ads give step 10 for the
                // first ad, and 21 / 2 = 10 again for the second, so the ads land in the first
                // half and the second half of the page.
                int step = (results.size() / inserted);
                int index = i * step + AddonListAdapter.randomIndex(results.size() / inserted);
                HashMap<String, Object> adsItem = new HashMap<String, Object>();
                adsItem.put("ADS", true);
                adsItem.put("IDX", adCounter);
                // "ID" is the position the ad will take in the full adapter list once this page is
                // appended after the current items.
                adsItem.put("ID", adapter.getItemCount() + index);
                adsItem.put("AD_UNIT_ID", AppConfig.channelName);
                results.add(index, adsItem);
                adCounter++;
                DebugLog.warn(DebugLog.getCallerTag(), "DEBUG NATIVE :: " + i + " :: " + adsItem);
            }
        }
        // An empty page leaves the adapter untouched.
        if (results.size() > 0) {
            adapter.addItems(results);
            recyclerView.getRecycledViewPool().clear();
            // The inserted range starts at the old item count, which is the new count minus the
            // page size.
            adapter.notifyItemRangeInserted(adapter.getItemCount() - results.size(), results.size());
        }
    }

    /**
     * Posted to the handler; recreates the dialog if it was cleared and shows it only while an
     * activity is attached and it is not already showing.
     */
    public void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    if (getActivity() != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        utils.DebugLog.warn(utils.DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if ((requestCode == 500 || requestCode == 600) && data != null && adapter != null) {
            if (data.hasExtra("UPDATE_INFO")) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> info = (HashMap<String, Object>) data.getSerializableExtra("UPDATE_INFO");
                adapter.updateItem(info);
                return;
            }
            String addonId = null;
            if (data.hasExtra("EXTRA_ADDON_ID")) {
                addonId = data.getStringExtra("EXTRA_ADDON_ID");
            }
            // Without an add-on id there is nothing to match a review to, so it returns before
            // verifyPackage.
            if (addonId == null || addonId.length() == 0) {
                DebugLog.warn(DebugLog.getCallerTag(), "Update falied... empty addonId " + addonId);
                return;
            }
            if (data.hasExtra("RATE")) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> info = (HashMap<String, Object>) data.getSerializableExtra("RATE");
                adapter.updateReview(addonId, info);
            }
        }
        AdManager.verifyPackage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        context = getContext();

        if (NativeAdManager.getInstance().isPlayServicesAvailable(getActivity())) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        handler = new Handler(Looper.getMainLooper());
        DebugLog.warn(DebugLog.getCallerTag(), "Created Category");
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.warn(DebugLog.getCallerTag(), "Resume.. category");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so the subscriber is registered at most once per
        // start.
        MainThreadBus.getInstance().register(busSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(busSubscriber);
    }
}
