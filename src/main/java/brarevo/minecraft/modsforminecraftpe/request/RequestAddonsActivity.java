/*
 * Shows a paged list of addon requests with search, a sort spinner, pull-to-refresh and a like
 * button on each row. loadRequests builds the query from searchQuery, sortKey and the current row
 * count, then fetches on a background thread through ApiClient. onRequestsLoaded appends the page
 * on the main thread through uiHandler. The scroll listener, the reload paths and the fetch
 * callbacks share three fields: loading allows one fetch at a time, endReached stops paging, and
 * reloads lets answers from before a clear be dropped. Tapping a row opens the detail screen, and
 * the item it returns replaces the row with the same id.
 */
package brarevo.minecraft.modsforminecraftpe.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import utils.JsonUtils;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class RequestAddonsActivity extends Activity {
    /**
     * Set to this in onCreate before initViews, because the adapter, the spinner and the dialogs
     * are built with it.
     */
    public Context context;
    /**
     * Main-looper handler created in onCreate before any fetch. Every UI change made from a
     * network callback is posted through it.
     */
    public Handler uiHandler;

    public ListView listView;
    public RequestAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;

    public View searchForm;
    public EditText searchInput;

    public View sortForm;
    private Spinner filterSpinner;

    public ProgressDialog progressDialog;

    /**
     * True from the start of a fetch until its page is added on the main thread or its error is
     * shown. reloadRequests and performSearch reset it.
     */
    public boolean loading;
    /**
     * Set when a page comes back as an empty array. It blocks loadRequests until a reload or a
     * search clears it.
     */
    public boolean endReached;
    // Counts the times the list was cleared; an answer to a fetch made before the last clear is dropped.
    private int reloads;
    public View emptyView;

    /**
     * Waits one second and then reloads. setRefreshing(true) and setRefreshing(false) run back to
     * back, so the spinner clears as soon as reloadRequests has started the fetch, not when the
     * fetch finishes.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    reloadRequests();
                    swipeRefresh.setRefreshing(false);
                }
            }, 1000);
        }
    };

    /**
     * Sent as "q" only when it is non-empty; null means no search filter.
     */
    public String searchQuery;
    /**
     * Sent as "sort". It is one of "latest", "mostliked", "byme" or "liked", chosen from the
     * spinner position.
     */
    public String sortKey;
    /**
     * Spinner labels; positions 0 to 3 map to the sort keys in onItemSelected.
     */
    public String[] filterLabels;

    /**
     * Wires the toolbar, the search form, the list and pull-to-refresh. onCreate calls it once,
     * after context and uiHandler are set, and it ends with setupFilter.
     */
    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestAddonsActivity.this.finish();
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request form opens only with a valid session; otherwise the tap does
                // nothing.
                if (!ApiClient.getInstance().isValidSession()) {
                    return;
                }

                openRequestForm();
            }
        });

        ((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.request_addons));

        searchForm = findViewById(R.id.layout_search_form);
        searchInput = findViewById(R.id.etxt_search);
        sortForm = findViewById(R.id.layout_sort_form);

        searchForm.setVisibility(View.GONE);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty query leaves the list as it is, yet true is still returned so the
                    // search key press counts as handled.
                    if (searchInput.getText().length() > 0) {
                        searchQuery = searchInput.getText().toString();
                        performSearch();
                    }
                    return true;
                }

                return false;
            }
        });

        findViewById(R.id.btn_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the query but does not reload, so rows from the last search stay
                // in the list until the next reload.
                searchInput.setText("");
                searchQuery = null;

                searchForm.setVisibility(View.GONE);
                sortForm.setVisibility(View.VISIBLE);
                AddonUtils.hideKeyboard((Activity)context);
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the search form and keyboard in place of the sort form.
                // Later taps search the typed text, or hide the form again if the text is empty.
                if (searchForm.getVisibility() == View.GONE) {
                    searchForm.setVisibility(View.VISIBLE);
                    sortForm.setVisibility(View.GONE);

                    searchInput.requestFocus();

                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(searchInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
                else {
                    if (searchInput.getText().length() > 0) {
                        searchQuery = searchInput.getText().toString();
                        performSearch();
                    }
                    else {
                        // Hiding the form with empty text also leaves the current rows in place;
                        // no fetch starts.
                        searchQuery = null;

                        searchForm.setVisibility(View.GONE);
                        sortForm.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        listView = findViewById(R.id.list_addons);
        // The adapter is created here because loadRequests and the scroll listener both read
        // adapter.getCount().
        adapter = new RequestAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getChildAt(0) is null while no rows are shown, so an empty list neither toggles
                // refresh nor pages.
                if (view.getChildAt(0) != null) {
                    // Pull-to-refresh is enabled only while the first row sits at the very top, so
                    // a downward swipe in mid-list scrolls instead of reloading.
                    swipeRefresh.setEnabled((firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0));
                    // Load the next page once 80% of the list has been scrolled through
                    if (firstVisibleItem+visibleItemCount >= (int)(totalItemCount*0.8f)) {
                        // Example: with 20 rows the threshold is (int)(16.0) = 16, so the next
                        // fetch starts once the first visible index plus the visible count reaches
                        // 16. loading keeps repeated scroll events from starting more fetches.
                        if (!endReached) {
                            loadRequests();
                        }
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row map goes to the detail screen as a Serializable extra. Request code
                    // 1000 brings the edited item back in onActivityResult.
                    HashMap item = (HashMap) listView.getAdapter().getItem(position);
                    Intent intent = new Intent(context, RequestAddonsDetailActivity.class);
                    intent.putExtra("ITEM", item);

                    startActivityForResult(intent, 1000);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        });

        swipeRefresh = findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);

        emptyView = findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        setupFilter();
    }

    /**
     * Without a valid session only two labels are built; with one there are four, so "byme" and
     * "liked" are offered only after sign-in. Each call resets sortKey to "latest" and the spinner
     * to position 0.
     */
    private void setupFilter() {
        if (!ApiClient.getInstance().isValidSession()) {
            filterLabels = new String[] {
                    getString(R.string.filter_request_addon_latest),
                    getString(R.string.filter_request_addon_most_liked),
            };
        } else {
            filterLabels = new String[] {
                    getString(R.string.filter_request_addon_latest),
                    getString(R.string.filter_request_addon_most_liked),
                    getString(R.string.filter_request_addon_by_me),
                    getString(R.string.filter_request_addon_liked),
            };
        }

        if (filterSpinner == null)
            filterSpinner = findViewById(R.id.dd_filter);

        sortKey = "latest";

        filterSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.item_ddl_text, filterLabels));
        filterSpinner.setSelection(0);
        // Any selection, including one the Spinner may report for its starting position, calls
        // reloadRequests. That clears the list and bumps reloads, so a page that was already being
        // fetched is dropped.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    sortKey = "latest";
                } else if (position == 1) {
                    sortKey = "mostliked";
                } else if (position == 2) {
                    sortKey = "byme";
                } else if (position == 3) {
                    sortKey = "liked";
                }

                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Selected... " + filterLabels[position] + " :: " + sortKey);
                // reloadRequests also sets searchQuery to null, so changing the filter ends a
                // search.
                reloadRequests();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fetches the next page. Example: with 40 rows, sort "mostliked" and no query, the params are
     * start=40 and sort=mostliked. The first page sends no "start".
     */
    public void loadRequests() {
        if (endReached) return;
        // A fetch in flight blocks the next one until its page is in the list.
        if (loading) return;
        loading = true;
        // The count of clears when this fetch begins; it is checked against reloads in the
        // callback and again on the main thread.
        final int reload = reloads;

        HashMap params = new HashMap();
        if (searchQuery != null && searchQuery.length() > 0)
            params.put("q", searchQuery);
        if (adapter.getCount() > 0) {
            params.put("start", adapter.getCount());
        }
        if (sortKey != null && sortKey.length() > 0)
            params.put("sort", sortKey);

        showProgress();
        // The call runs on its own thread and its callback may arrive off the main thread, so
        // every list change below goes through uiHandler.
        new Thread() {
            @Override
            public void run() {
                ApiClient.getInstance().getRequests(params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, String msg, Object response) {
                        // An answer for a list cleared since this fetch began is ignored
                        // completely, and loading stays as the reload left it.
                        if (reload != reloads) return;
                        if (!success) {
                            // On error, loading is reset only inside the posted runnable, so no
                            // new fetch can start before the error dialog is shown.
                            hideProgress();

                            final JSONObject jsonObject = (JSONObject) response;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (reload != reloads) return;
                                    loading = false;
                                    DialogUtils.showError(context, jsonObject);
                                }
                            });
                        } else {
                            // On success, onRequestsLoaded adds the rows and resets loading on the
                            // main thread.
                            onRequestsLoaded(reload, response);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Opens the form screen and logs an analytics event. Its params are the map {from: new}, which
     * Gson parses from a JSON string.
     */
    public void openRequestForm() {
        Intent intent = new Intent(context, RequestAddonsFormActivity.class);
        startActivity(intent);

        Gson gson = new Gson();
        Map params = gson.fromJson("{'from':'new'}", Map.class);
        AnalyticsTracker.getInstance().buildCustomEvent("Open Request Addons Form", params);
    }

    /**
     * Posts to the main thread so fetch callbacks can call it from any thread. It creates the
     * dialog if none exists so that dismiss always has an object, and it prints and ignores
     * IllegalArgumentException.
     */
    public void hideProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts again from the first page: it clears the rows, the search, the end flag and loading,
     * then increments reloads so answers to earlier fetches are dropped. loading must be false
     * before loadRequests, or the call would return at once behind a fetch still in flight.
     */
    public void reloadRequests() {
        adapter.clearItems();
        adapter.notifyDataSetChanged();

        searchQuery = null;
        endReached = false;
        loading = false;
        reloads++;

        loadRequests();
    }

    /**
     * Keeps only non-empty map entries. The end of the list is reached only when the server sends
     * an empty array, not a short page. The page is dropped on the main thread when the list was
     * cleared after its fetch was made (reload is the count of clears at that fetch).
     */
    public void onRequestsLoaded(final int reload, Object response) {
        final ArrayList<HashMap> datas = new ArrayList<>();
        if (response instanceof JSONArray) {
            try {
                List<HashMap> items = JsonUtils.toList((JSONArray)response);
                for (Object item : items) {
                    if (item instanceof HashMap) {
                        if (!((HashMap)item).isEmpty())
                            datas.add((HashMap) item);
                    }
                }

                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "datas ::: " + datas.size());

                // The check uses items, not datas, so an array holding only empty maps adds no
                // rows but does not end paging.
                if (items.size() == 0) {
                    endReached = true;
                }
            } catch (JSONException e) {
                // A conversion error adds no rows and leaves endReached unchanged, but loading is
                // still reset below.
                e.printStackTrace();
            }
        }

        // Both hideProgress and the runnable below post to the same handler, so the dialog closes
        // before the rows are added.
        hideProgress();

        // Adapter changes must happen on the main thread because the ListView watches this
        // adapter. The next page may load only once these rows count in its "start".
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reload != reloads) return;
                adapter.addItems(datas);
                adapter.notifyDataSetChanged();
                loading = false;

                // The empty message shows only when the list still has no rows after this page,
                // for example when the very first page is empty.
                showEmptyMessage(adapter.getCount() == 0);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Works like reloadRequests but keeps searchQuery, so the first page is fetched with "q". It
     * hides the keyboard and drops the input's focus first.
     */
    public void performSearch() {
        AddonUtils.hideKeyboard(this);
        searchInput.clearFocus();

        adapter.clearItems();
        adapter.notifyDataSetChanged();

        endReached = false;
        loading = false;
        reloads++;
        loadRequests();
    }

    /**
     * Posts to the main thread, looks up emptyView again if it is null, and sets its text on every
     * call before changing visibility.
     */
    public void showEmptyMessage(final boolean visible) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = findViewById(R.id.txt_empty);
                    }

                    ((TextView)emptyView).setText(getString(R.string.addons_empty_requests));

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
     * Posts to the main thread so callers on any thread can use it. The dialog is created once
     * with the same setup as in hideProgress and cannot be cancelled, so the user waits for the
     * answer.
     */
    public void showProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Code 999 with RESULT_OK and a session that is now valid rebuilds the spinner with the
     * signed-in filters and opens the form. Code 1000 is the detail screen, whose returned item
     * replaces the row with the same id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.warnFormatted(DebugLog.getCallerTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);

        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                if (ApiClient.getInstance().isValidSession()) {
                    setupFilter();
                    openRequestForm();
                }
            }
        } else if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                HashMap item = (HashMap) data.getSerializableExtra("ITEM");
                adapter.replaceItem(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_request_addons);

        context = this;
        // Created before initViews and loadRequests, since both of them post to it.
        uiHandler = new Handler(getMainLooper());

        getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        initViews();

        AnalyticsTracker.getInstance().buildCustomEvent("Open Request Addons List", null);

        // Starts the first fetch; after this, scrolling and the spinner drive the paging.
        loadRequests();
    }

    @Override
    public void onDestroy() {
        // Closes a dialog that is still showing before the activity is destroyed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        super.onDestroy();
    }

    /**
     * Holds the rows as HashMaps parsed from JSON. addItems and clearItems do not notify, so their
     * callers call notifyDataSetChanged themselves on the main thread; replaceItem notifies on its
     * own.
     */
    class RequestAdapter extends BaseAdapter {
        /**
         * Lets LikeClickListener and LikeResultTask reach showProgress, hideProgress and
         * uiHandler.
         */
        final RequestAddonsActivity activity = RequestAddonsActivity.this;

        private final ArrayList<HashMap> items;
        private final LayoutInflater inflater;
        public final Context context;

        /**
         * One listener shared by every row's vote button; the button's tag carries the row
         * position.
         */
        private View.OnClickListener likeClickListener = new LikeClickListener(this);

        /**
         * Colors are resolved once in the constructor rather than for each row that is bound.
         */
        private final int likedColor;
        private final int defaultLikedColor;
        private final int responseColor;
        private final int requestingColor;

        public RequestAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();

            likedColor = ContextCompat.getColor(context, R.color.liked_color);
            defaultLikedColor = ContextCompat.getColor(context, R.color.default_liked_color);
            responseColor = ContextCompat.getColor(context, R.color.request_response);
            requestingColor = ContextCompat.getColor(context, R.color.request_requesting);
        }

        public void addItems(ArrayList<HashMap> newItems) {
            items.addAll(newItems);
        }

        public void clearItems() {
            items.clear();
        }

        @Override
        public HashMap getItem(int position) {
            return items.get(position);
        }

        /**
         * Puts the new map at the index of the first row whose "id" string matches, so the row
         * keeps its place. Rows and the new item are expected to carry an "id". The loop runs over
         * a copy so removing from items does not disturb it. With no match the list is unchanged
         * but still notified. Example: for ids 7 and 12, an item with id 12 replaces index 1.
         */
        public void replaceItem(HashMap item) {
            ArrayList<HashMap> clone = new ArrayList<>();
            clone.addAll(items);

            for (HashMap src : clone) {
                if (!src.get("id").toString().contentEquals(item.get("id").toString()))
                    continue;

                int i = items.indexOf(src);
                items.remove(src);
                items.add(i, item);
                break;
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids are not stable across clears.
            return position;
        }

        /**
         * Row views are reused, so any field set in one branch has to be reset in the other; views
         * hidden for one item are shown again for the next item that has their value.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A holder is built only for a newly inflated row and kept in its tag, so reused rows
            // skip the findViewById lookups.
            if (view == null) {
                ViewHolder holder = new ViewHolder();
                {
                    view = inflater.inflate(R.layout.item_request_form, parent, false);
                    holder.putView("txt_addon_category", view.findViewById(R.id.txt_addon_category));
                    holder.putView("txt_status", view.findViewById(R.id.txt_status));
                    holder.putView("txt_title", view.findViewById(R.id.txt_title));
                    holder.putView("txt_desc", view.findViewById(R.id.txt_desc));
                    holder.putView("btn_vote", view.findViewById(R.id.btn_vote));
                    holder.putView("img_like_vote", view.findViewById(R.id.img_like_vote));
                    holder.putView("txt_like_vote", view.findViewById(R.id.txt_like_vote));
                    holder.putView("img_profile", view.findViewById(R.id.img_profile));
                    holder.putView("txt_username", view.findViewById(R.id.txt_username));
                    holder.putView("txt_datetime", view.findViewById(R.id.txt_datetime));
                }
                view.setTag(holder);
            }

            HashMap item = getItem(position);
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "ITEM].. " + position + " : " + item);

            ViewHolder holder = (ViewHolder) view.getTag();
            if (item.containsKey("category")) {
                holder.getViewAs("txt_addon_category", TextView.class).setVisibility(View.VISIBLE);
                holder.getViewAs("txt_addon_category", TextView.class).setText(AddonUtils.getTypeLabel(String.valueOf(item.get("category"))));
            } else {
                holder.getViewAs("txt_addon_category", TextView.class).setVisibility(View.GONE);
            }

            String label;
            int color;
            // The label comes from "status.label". The color comes from "status.color" as hex
            // digits without a '#', and otherwise defaults to responseColor. An item without a
            // status label shows "Requesting" on requestingColor.
            if (item.containsKey("status") && ((Map)item.get("status")).containsKey("label")) {
                label = (String) ((Map)item.get("status")).get("label");
                color = responseColor;
                if (((Map)item.get("status")).containsKey("color")) {
                    color = Color.parseColor("#" + (String) ((Map)item.get("status")).get("color"));
                }

                holder.getViewAs("txt_status", TextView.class).setBackgroundColor(color);
                holder.getViewAs("txt_status", TextView.class).setText(AddonUtils.getStatusLabel(String.valueOf(label)));
            } else {
                holder.getViewAs("txt_status", TextView.class).setBackgroundColor(requestingColor);
                holder.getViewAs("txt_status", TextView.class).setText("Requesting");
            }

            if (item.containsKey("title")) {
                holder.getViewAs("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
            } else {
                holder.getViewAs("txt_title", TextView.class).setText("");
            }

            if (item.containsKey("description")) {
                holder.getViewAs("txt_desc", TextView.class).setText(String.valueOf(item.get("description")));
            } else {
                holder.getViewAs("txt_desc", TextView.class).setText("");
            }

            if (item.containsKey("likes") && ((Map) item.get("likes")).containsKey("count")) {
                // "likes.count" is read as an Integer and formatted by AddonUtils; it shows "0"
                // when the map or the count is absent.
                holder.getViewAs("txt_like_vote", TextView.class).setText(AddonUtils.formatIntNumber((Integer) ((Map) item.get("likes")).get("count"), true));
            } else {
                holder.getViewAs("txt_like_vote", TextView.class).setText("0");
            }

            // The liked state tints both the count text and the icon; the else branch resets both
            // for a reused row.
            if (item.containsKey("liked_by_me") && (Boolean) item.get("liked_by_me")) {
                holder.getViewAs("txt_like_vote", TextView.class).setTextColor(likedColor);

                holder.getViewAs("img_like_vote", ImageView.class).setSelected(true);
                holder.getViewAs("img_like_vote", ImageView.class).setColorFilter(new PorterDuffColorFilter(likedColor, PorterDuff.Mode.SRC_ATOP));
            } else {
                holder.getViewAs("txt_like_vote", TextView.class).setTextColor(defaultLikedColor);

                holder.getViewAs("img_like_vote", ImageView.class).setSelected(false);
                holder.getViewAs("img_like_vote", ImageView.class).setColorFilter(new PorterDuffColorFilter(defaultLikedColor, PorterDuff.Mode.SRC_ATOP));
            }

            holder.findView("btn_vote").setOnClickListener(likeClickListener);
            // The position is reset on every bind, so a reused button reports its current row to
            // LikeClickListener.
            holder.findView("btn_vote").setTag(position);

            // "time" is in seconds and may be any of four number types; it is multiplied by 1000
            // for milliseconds. Example: 100 becomes 100000 ms.
            if (item.containsKey("time")) {
                double epoch = System.currentTimeMillis();
                if (item.get("time") instanceof Integer)
                    epoch = (int) item.get("time");
                else if (item.get("time") instanceof Double)
                    epoch = (double) item.get("time");
                else if (item.get("time") instanceof Long)
                    epoch = (long) item.get("time");
                else if (item.get("time") instanceof Float)
                    epoch = (float) item.get("time");

                holder.getViewAs("txt_datetime", TextView.class).setVisibility(View.VISIBLE);
                holder.getViewAs("txt_datetime", TextView.class).setText(AddonUtils.formatDateShort((long) epoch*1000L));
            } else {
                holder.findView("txt_datetime").setVisibility(View.GONE);
            }

            // The author shown by a reused row is cleared first, for an item without one.
            holder.getViewAs("img_profile", SimpleDraweeView.class).setImageURI((String) null);
            holder.getViewAs("txt_username", TextView.class).setText("");
            if (item.containsKey("user")) {
                HashMap user = (HashMap) item.get("user");
                if (user.containsKey("profile_picture")) {
                    if (((Map)user.get("profile_picture")).containsKey("url")) {
                        holder.getViewAs("img_profile", SimpleDraweeView.class).setImageURI((String) ((Map)user.get("profile_picture")).get("url"));
                    }
                }

                if (user.containsKey("username")) {
                    holder.getViewAs("txt_username", TextView.class).setText(String.valueOf(user.get("username")));
                }
            }

            return view;
        }

        /**
         * Stores a row's views by string key. getViewAs uses Class.cast, which throws
         * ClassCastException if the stored view is not of the requested type.
         */
        private class ViewHolder {
            private Hashtable<String, View> views = new Hashtable<String, View>();

            public View findView(String key) {
                return views.get(key);
            }

            public <T> T getViewAs(String key, Class<T> c) {
                return c.cast(findView(key));
            }

            public void putView(String key, View view) {
                views.put(key, view);
            }
        }
    }
}
