/*
 * Shows the list of addon versions that arrives in the intent extra "EXTRA_HISTORY". onCreate sets
 * the layout, locks phones to portrait and reads the list. It then runs setupViews, which creates
 * the adapter, before loadHistory, which fills that adapter, so the two calls must stay in this
 * order. loadHistory copies each map entry into HistoryAdapter. The adapter draws the version
 * string, a relative date and the description, and cuts long descriptions to three lines with a
 * "more" link until that version is expanded. ViewHolder caches each row's views under string
 * keys.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import utils.ValueConverter;

/**
 * Shows the version history of an addon top to bottom.
 */
public class HistoryActivity extends Activity {

    /**
     * Container whose width is narrowed on tablets; phones keep the width from the layout.
     */
    private RelativeLayout layout;

    private HistoryAdapter adapter;

    public Context context;

    private ListView listView;

    /**
     * Raw list from the intent; loadHistory keeps only its HashMap elements.
     */
    private ArrayList history;

    public View emptyView;

    public ProgressDialog progressDialog;

    /**
     * Initializes the views present in the layout and sets up the required click listeners.
     */
    private void setupViews() {

        // Going back through finish() also plays the slide-out animation set in the finish
        // override.
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryActivity.this.finish();
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.version_history));

        layout = findViewById(R.id.history_layout);

        listView = findViewById(R.id.list_review);

        // Must exist before loadHistory runs, because loadHistory adds items straight to it.
        adapter = new HistoryAdapter(context);

        listView.setAdapter(adapter);

        // On tablets the container takes 70% of the screen width in landscape when the width is at
        // least 1024 px, and 90% otherwise. For example, 1280 px in landscape gives 896, and 800
        // px gives 720.
        if (MyApplication.isTablet(context)) {
            Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // If the layout has no layout params, the exception is printed and the container keeps
            // its inflated width.
            try {
                layout.getLayoutParams().width = MyApplication.isLandscape(context) && width >= 1024 ? Math.round(width * 0.7f) : Math.round(width * 0.9f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        (emptyView = findViewById(R.id.txt_empty)).setVisibility(View.GONE);
    }

    /**
     * Loads the list of versions (dates and text) into the history list.
     *
     * @param history
     *      List of versions passed to this screen.
     */
    private void loadHistory(List history) {
        // Each HashMap is copied into a new map so the adapter holds its own maps; any other
        // element type is skipped.
        ArrayList list = new ArrayList();

        for(Object object : history) {
            if(object instanceof HashMap)
                list.add(new HashMap((HashMap)object));
        }

        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Parsing... :: " + list);
        // addItems appends without clearing, so calling this twice would show every version twice.
        adapter.addItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide used on entry in onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_history);
        // Set before setupViews, which uses it for the tablet check, the display lookup and the
        // adapter.
        context = this;
        new Handler(getMainLooper());
        if (!MyApplication.isTablet(context))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The extra is expected to be an ArrayList of version maps.
        history = (ArrayList) getIntent().getSerializableExtra("EXTRA_HISTORY");

        setupViews();
        loadHistory(history);
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window isn't left attached to a
        // destroyed activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * List Adapter to inflate the layout for each item in the addon version history list.
     */
    private static class HistoryAdapter extends BaseAdapter {

        private final Context context;

        private final LayoutInflater inflater;

        private final ArrayList<HashMap> items;

        /**
         * Versions whose "more" link was tapped. Rows are matched by version string, so two
         * entries with the same version expand together.
         */
        public final ArrayList<String> expandedVersions;

        /**
         * Initializes the adapter with the context provided.
         *
         * @param context
         *      Context used for inflating the item views.
         */
        public HistoryAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<HashMap>();
            expandedVersions = new ArrayList<String>();
        }

        /**
         * Adds all elements in the given list to the adapter.
         *
         * @param list
         *      List of version history data in key values.
         */
        public void addItems(List<HashMap> list) {
            // Appends to the existing items; the caller must call notifyDataSetChanged afterwards.
            items.addAll(list);
        }

        @Override
        public HashMap getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows are inflated only when no recycled view is given. The ViewHolder is stored in
            // the tag so later binds skip findViewById.
            if (v == null) {
                final ViewHolder viewHolder = new ViewHolder();

                v = inflater.inflate(R.layout.item_history_detail, parent, false);

                viewHolder.putView("tv_version_string", v.findViewById(R.id.tv_version_string));
                viewHolder.putView("tv_version_date", v.findViewById(R.id.tv_version_date));
                viewHolder.putView("tv_version_desc", v.findViewById(R.id.tv_version_desc));
                viewHolder.putView("tv_more", v.findViewById(R.id.tv_more));

                v.setTag(viewHolder);
            }

            final HashMap item = getItem(position);

            final ViewHolder tag = (ViewHolder) v.getTag();

            // Stays null only when the map has no "version" key; otherwise it takes
            // ValueConverter's result with "Unknown" as the default.
            String version = null;

            if (item.containsKey("version"))
                version = ValueConverter.convertOrDefault(item.get("version"), String.class, "Unknown");

            // Cleared to "Loading" first so a recycled row never keeps the previous row's version
            // when this one has none.
            tag.getAs("tv_version_string", TextView.class).setText("Loading");

            if (version != null)
                tag.getAs("tv_version_string", TextView.class).setText(version);

            if (item.containsKey("updated")) {
                // Normalizes the numeric timestamp. Double and Float are truncated, Long and
                // Integer are widened, and any other type gives 0. For example, the Double 1.5E9
                // becomes 1500000000.
                long timeInterval = item.get("updated") instanceof Double ? (long) ((double) (Double) item.get("updated")) :
                        item.get("updated") instanceof Float ? (long) ((float) (Float) item.get("updated")) :
                                item.get("updated") instanceof Long ? (long) (Long) item.get("updated") :
                                        item.get("updated") instanceof Integer ? (long) (Integer) item.get("updated") : 0;

                // The value is taken as seconds and multiplied into milliseconds, so 1500000000
                // becomes 1500000000000; 0 falls back to the current time.
                tag.getAs("tv_version_date", TextView.class).setText(AddonUtils.formatRelativeTime(context, timeInterval != 0 ? (1000 * timeInterval) : System.currentTimeMillis(), 7));

                // Final copy so the click listener can capture this row's version.
                final String version1 = version;

                // The listener is replaced on every bind so a recycled row never expands the
                // version it showed before. A tap records the version and redraws, and the row
                // then takes the expanded branch.
                tag.getAs("tv_more", TextView.class).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandedVersions.add(version1);
                        notifyDataSetChanged();
                    }
                });

                String text = null;

                if (item.containsKey("text"))
                    text = item.get("text").toString();

                // Stays "Loading" when the map has no "text" key.
                tag.getAs("tv_version_desc", TextView.class).setText("Loading");
                // A recycled row may have been cut with a "more" link; short text shows in full.
                tag.getAs("tv_version_desc", TextView.class).setMaxLines(Integer.MAX_VALUE);
                tag.getAs("tv_more", TextView.class).setVisibility(View.GONE);

                if (text != null) {

                    // With no version there is nothing to remember a tap by, so the text is shown
                    // in full.
                    if (version == null || expandedVersions.contains(version)) {
                        tag.getAs("tv_version_desc", TextView.class).setMaxLines(Integer.MAX_VALUE);
                        tag.getAs("tv_more", TextView.class).setVisibility(View.GONE);
                    } else {
                        // Text is cut when it has more than three lines split on the platform line
                        // separator, or more than 100 characters. For example, four short lines
                        // are cut, one 120-character line is cut, and two 40-character lines are
                        // shown whole.
                        if (text.split(System.getProperty("line.separator")).length > 3 || text.length() > 100) {
                            tag.getAs("tv_version_desc", TextView.class).setMaxLines(3);
                            tag.getAs("tv_more", TextView.class).setVisibility(View.VISIBLE);
                        } else
                            tag.getAs("tv_more", TextView.class).setVisibility(View.GONE);
                    }

                    tag.getAs("tv_version_desc", TextView.class).setText(text);
                }

                // Returns early so the fallback for rows without a date below doesn't overwrite
                // this row.
                return v;
            }

            // Without an "updated" key the date is formatted from 0 and the description shows its
            // text in full, or "Loading" when there is none.
            tag.getAs("tv_version_date", TextView.class).setText(AddonUtils.formatRelativeTime(context, 0, 7));

            final String version1 = version;

            tag.getAs("tv_more", TextView.class).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandedVersions.add(version1);
                    notifyDataSetChanged();
                }
            });

            String text = item.containsKey("text") ? item.get("text").toString() : "Loading";

            tag.getAs("tv_version_desc", TextView.class).setText(text);
            tag.getAs("tv_version_desc", TextView.class).setMaxLines(Integer.MAX_VALUE);
            // "more" stays hidden on this path, so the listener set above can't be tapped here.
            tag.getAs("tv_more", TextView.class).setVisibility(View.GONE);

            return v;
        }

        /**
         * Provides a way for accessing the views of an item view within the adapter.
         */
        private static class ViewHolder {

            private Hashtable<String, View> views;

            public ViewHolder() {
                views = new Hashtable<String, View>();
            }

            public View findView(String view) {
                return views.get(view);
            }

            public <T> T getAs(String view, Class<T> clazz) {
                // Class.cast returns null for a missing key and throws ClassCastException when the
                // stored view has another type.
                return clazz.cast(findView(view));
            }

            public void putView(String view, View value) {
                views.put(view, value);
            }
        }
    }
}
