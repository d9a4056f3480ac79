/*
 * Drives a RecyclerView list that mixes add-on cards with native-ad slots, where each row is a
 * HashMap parsed from add-on data. addItems appends maps to items, getItemViewType sends any map
 * with an "ADS" key to the ad layout, and onCreateViewHolder registers each row's child views
 * under string keys that onBindViewHolder later looks up. Card buttons and areas carry their item
 * map as the view tag, so the click listeners can read it back to start the detail or review
 * screen or a direct download. Download callbacks are posted to mainHandler and tracked by URL in
 * downloadProgress and downloadAddonIds; updateDownloadProgress can only reach visible rows after
 * setLayoutManager has been called.
 */
package brarevo.minecraft.modsforminecraftpe.addons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.nex3z.flowlayout.FlowLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import brarevo.minecraft.modsforminecraftpe.AddonDetailActivity;
import brarevo.minecraft.modsforminecraftpe.AppConfig;
import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.ApiClient;
import brarevo.minecraft.modsforminecraftpe.DialogUtils;
import brarevo.minecraft.modsforminecraftpe.DownloadManager;
import brarevo.minecraft.modsforminecraftpe.NativeAdManager;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.ReviewActivity;

import utils.AnalyticsTracker;
import utils.FileInstaller;
import utils.DebugLog;
import utils.ValueConverter;

public class AddonListAdapter extends RecyclerView.Adapter<AddonListAdapter.AddonViewHolder> {
    private static final int ITEM_TYPE_AD = 1;
    private static final int ITEM_TYPE_ADMOB_UNIFIED = 2;
    private static final int ITEM_TYPE_DEFAULT = 0;
    /**
     * Static, so every adapter instance shares it; each constructor resets it to 0.1 and
     * loadNativeAdRatio overwrites it with the Remote Config value when one is available.
     */
    private static double nativeAdRatio;
    /**
     * Must be an Activity: the constructor casts it to read the display size, and the listeners
     * call startActivityForResult on it.
     */
    public final Context context;
    private Activity activity;
    @Override
    public int getItemViewType(int i) {
        // A map counts as an ad slot only by having an "ADS" key, whatever its value; every other
        // map is drawn as an add-on card.
        return this.items.get(i).containsKey("ADS") ? ITEM_TYPE_ADMOB_UNIFIED : ITEM_TYPE_DEFAULT;
    }

    private final LayoutInflater inflater;
    /**
     * Adapter positions index this list directly, and getItemId returns the position, so an item's
     * id changes whenever items before it are added or removed.
     */
    public final ArrayList<HashMap> items;
    /**
     * Grows and clears together with items in addItems and clearItems.
     */
    private final ArrayList<HashMap> allItems;
    /**
     * Column count of the grid; it selects tablet margins and divides the screen width when the
     * thumbnail height is computed.
     */
    private int columns;
    /**
     * Pixel width of the default display, read once in the constructor and reused by every bind.
     */
    private int screenWidth;
    private int marginDp;
    /**
     * Stays null when the constructor gets no listener, and notifyLastItemViewed then does
     * nothing.
     */
    LastItemListener itemListener;

    /**
     * Uses the system density and truncates toward zero, e.g. at density 2.75, 4 dp gives 11.0 →
     * 11 px and 8 dp gives 22 px.
     */
    public static int dpToPx(int i) {
        return (int) (((float) i) * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class AddonViewHolder extends RecyclerView.ViewHolder {
        /**
         * String keys map to child views so binds skip repeated findViewById calls. Hashtable
         * rejects null values, so putView throws NullPointerException if a registered id is
         * missing from the inflated layout; findView returns null only for keys that were never
         * registered.
         */
        private Hashtable<String, View> views = new Hashtable<>();

        public AddonViewHolder(View view) {
            super(view);
        }

        public View findView(String str) {
            return this.views.get(str);
        }

        /**
         * Class.cast lets null through but throws ClassCastException when the stored view is not
         * of the asked type.
         */
        public <T> T getView(String str, Class<T> cls) {
            return cls.cast(findView(str));
        }

        public void putView(String str, View view) {
            this.views.put(str, view);
        }
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    public HashMap getItem(int i) {
        return this.items.get(i);
    }

    /**
     * Needs an Activity as context because of the cast below. The static remoteConfig is set only
     * when Play Services are available, and once set it stays set for every later instance.
     */
    public AddonListAdapter(Context context, int columns, LastItemListener lastItemListener, Activity activity) {
        if (lastItemListener != null) {
            itemListener = lastItemListener;
        }
        this.context = context;
        this.activity = activity;
        if (NativeAdManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.columns = columns;
        Display defaultDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        this.screenWidth = point.x;
        // Dimension comes back in pixels and is converted to whole dp with the same truncation as
        // pxToDp.
        this.marginDp = pxToDp((int) context.getResources().getDimension(R.dimen.activity_horizontal_margin));
        // This is the same default that loadNativeAdRatio restores before it
        // reads Remote Config.
        nativeAdRatio = 0.1d;
        if (isDownloadEnabled()) {
            // Registers downloadListener with DownloadManager only when downloads are enabled, so
            // progress callbacks only reach adapters that can show them.
            DownloadManager.getInstance().setAdapterListener(this, this.downloadListener);
        }
    }

    /**
     * Reads the item map from the button tag set during binding. With downloads enabled, an
     * installed add-on is opened, and an add-on with exactly one download entry starts downloading
     * and the list redraws so the ring appears. All other cases, and any exception while starting,
     * fall through to the detail screen.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HashMap hashMap = (HashMap) view.getTag();
            if (isDownloadEnabled()) {
                String addonId = String.valueOf(hashMap.get("id"));
                if (isInstalled(hashMap)) {
                    openAddon(hashMap);
                    return;
                }
                // Zero or several download entries never download directly, because the list
                // cannot choose among files; those go to the detail screen instead.
                if (hashMap.containsKey("downloads") && (hashMap.get("downloads") instanceof ArrayList) && ((List) hashMap.get("downloads")).size() == 1) {
                    try {
                        downloadAddon(addonId, (Map) ((List) hashMap.get("downloads")).get(0));
                        notifyDataSetChanged();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Open Detail
            Intent detail = new Intent(context, AddonDetailActivity.class);
            // The whole item map goes into the Intent as a Serializable HashMap, so every value
            // inside it must be serializable as well.
            detail.putExtra("EXTRA_INFO", hashMap);
            ((Activity)context).startActivityForResult(detail, 500);
            // Gson parses the single-quoted JSON leniently into a Map that becomes the event's
            // parameters.
            AnalyticsTracker.getInstance().buildCustomEvent("Open Detail Addon", new Gson().fromJson("{'from':'item click more'}", Map.class));
        }
    };
    
    /**
     * The tag is the item map set in onBindViewHolder; a view with no tag does nothing. The
     * creators value is cast to Serializable and throws ClassCastException if it is not. Request
     * code 600 tells the result apart from the detail screen's 500.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                Map hashMap = (Map) view.getTag();
                String addonId = String.valueOf(hashMap.get("id"));
                Intent intent = new Intent(context, ReviewActivity.class);
                intent.putExtra("EXTRA_ADDON_ID", addonId);
                if (hashMap.containsKey("creators")) {
                    intent.putExtra("EXTRA_CREATOR", (Serializable) hashMap.get("creators"));
                }
                ((Activity)context).startActivityForResult(intent, 600);
                AnalyticsTracker.getInstance().buildCustomEvent("Open Review", new Gson().fromJson("{'from':'adodn item direct'}", Map.class));
            }
        }
    };
    
    /**
     * Attached to the thumbnail's RelativeLayout; unlike moreClickListener it always opens the
     * detail screen, even for installed add-ons.
     */
    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HashMap hashMap = (HashMap) view.getTag();
            // Open Detail
            Intent detail = new Intent(context, AddonDetailActivity.class);
            detail.putExtra("EXTRA_INFO", hashMap);
            ((Activity)context).startActivityForResult(detail, 500);
            AnalyticsTracker.getInstance().buildCustomEvent("Open Detail Addon", new Gson().fromJson("{'from':'item click more'}", Map.class));
        }
    };
    
    /**
     * Called from onBindViewHolder on every bind of the final position, so scrolling back and
     * forth at the end can call the listener more than once.
     */
    private void notifyLastItemViewed() {
        if (itemListener != null) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(),"Last Item viewd...... listener called..");
            this.itemListener.onLastItemViewed();
        }
    }

    /**
     * Shared by all instances and by the static helpers; null when Play Services were unavailable
     * at every construction so far.
     */
    private static FirebaseRemoteConfig remoteConfig;

    /**
     * d is a fraction scaled to a percent and compared with a uniform draw in [0, 100). With d =
     * 0.1 the bar is 10, so a draw of 7.3 hits and 42.0 misses; d >= 1 always hits and d <= 0
     * never does. Returns false whenever ads are disabled in AppConfig.
     */
    public static boolean isRandomHit(double d) {
        if (!AppConfig.adsEnabled) {
            return false;
        }
        double d2 = d * 100.0d;
        // A new Random seeded with the current nanosecond time is built on each call.
        double nextDouble = new Random(System.nanoTime()).nextDouble() * (100.0d - 0.0d);
        DebugLog.logWarningMsg(DebugLog.getCallerTag(),"DEBUG NATIVE :: Check " + nextDouble + ", " + d2);
        return nextDouble < d2;
    }

    /**
     * Uniform value in [0, 100), drawn from a freshly seeded Random like isRandomHit.
     */
    public static double randomPercent() {
        return new Random(System.nanoTime()).nextDouble() * (100.0d - 0.0d);
    }

    /**
     * Scales a uniform draw by i and truncates, giving an index in [0, i) for positive i; with i =
     * 5 and a draw of 0.73 the result is 3.65 → 3. i = 0 always returns 0.
     */
    public static int randomIndex(int i) {
        double nextDouble = new Random(System.nanoTime()).nextDouble() * (((double) i) - 0.0d);
        double d2 = nextDouble + 0.0d;
        int i2 = (int) d2;
        DebugLog.logWarningMsg(DebugLog.getCallerTag(),"Idx " + i + ", " + i2);
        return i2;
    }

    /**
     * Resets to 0.1 first, so without Remote Config the result is 0.1. With Remote Config the
     * value of "ad_native_ratio_count" replaces it; the getDouble call only feeds the log line.
     */
    public static double loadNativeAdRatio() {
        nativeAdRatio = 0.1d;
        if (remoteConfig != null) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(),
                    "Native Ads 111 ... get Ratio Count :: ad_native_ratio_count :: " + remoteConfig.getDouble("ad_native_ratio_count"));
            nativeAdRatio = remoteConfig.getValue("ad_native_ratio_count").asDouble();
        }
        DebugLog.logWarningMsg(DebugLog.getCallerTag(),"Native Ads ... get Ratio Count :: " + nativeAdRatio);
        return nativeAdRatio;
    }

    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits of screenLayout. A large or xlarge screen is at least
        // the large size.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows the slot, clears any earlier ad, then adds either the prebuilt AdLayout under
     * "AMAZONADS_ITEM" or a freshly inflated unified view filled from the NativeAd under
     * "ADMOB_ITEM". A view that still has a parent cannot be added again, so the same AdLayout
     * must not still sit in another container.
     */
    private void bindAdView(ViewGroup viewGroup, Map map) {
        viewGroup.setVisibility(View.VISIBLE);
        viewGroup.removeAllViews();

        Object item = map.get("ADMOB_ITEM");
        if (map.containsKey("AMAZONADS_ITEM")) {
            viewGroup.addView((AdLayout)map.get("AMAZONADS_ITEM"));
            DebugLog.warnFormatted(DebugLog.getCallerTag(), "ADS] AmazonNativeAds added ");
        }
        else {
            NativeAd nativeAd = (NativeAd) item;
            // Inflated with no root, so the container's addView gives it default layout params,
            // which for a FrameLayout container are FrameLayout.LayoutParams.
            NativeAdView adView = (NativeAdView)inflater.inflate(R.layout.item_admob_native_unified, null);
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "DBG NATIVE ADS (Unified Ad)" + item + " :: " + adView);

            if (adView != null) {
                NativeAdManager.getInstance().populateAdView(nativeAd, adView);
                viewGroup.addView(adView);
            }

        }

        // add margin on items
        boolean isTablet = isTablet(this.context);
        // Only multi-column tablet grids get a 4 dp margin around the ad. The cast assumes the
        // container produces FrameLayout params; a different params type or an empty container is
        // caught and the margins are simply skipped.
        if (isTablet && this.columns > 1) {
            try {
                int dpToPx = dpToPx(4);
                DebugLog.logWarningMsg(DebugLog.getCallerTag(),"Ads Params " + viewGroup.getChildAt(0).getLayoutParams());
                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) viewGroup.getChildAt(0).getLayoutParams();
                layoutParams2.setMargins(dpToPx, dpToPx, dpToPx, dpToPx);
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }


    }
    /**
     * Created lazily on the main thread and shared by showProgressDialog and hideProgressDialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Progress in percent keyed by download URL; startDownload seeds 0, onProgress updates it, and
     * it is removed on success or failure.
     */
    final HashMap<String, Integer> downloadProgress = new HashMap<>();
    /**
     * Maps a download URL back to the add-on id so progress callbacks can find the row; lookups
     * match only when DownloadManager reports the same URL string as its id.
     */
    final HashMap<String, String> downloadAddonIds = new HashMap<>();
    /**
     * Callbacks may arrive on a worker thread, so each one posts its work to mainHandler and the
     * maps and views are only touched on the main thread.
     */
    final DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onResult(final boolean requestSuccess, final String id, final String filepath) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!requestSuccess) {
                        // On failure the stored progress is dropped, so the next bind hides the
                        // ring.
                        Toast.makeText(context, "Direct Download] Failed to download", Toast.LENGTH_SHORT).show();
                        downloadProgress.remove(id);
                    } else {
                        DebugLog.logWarningMsg(DebugLog.getCallerTag(),
                                "Direct Download] complete " + id + " : " + filepath + " :: " + downloadAddonIds.containsKey(id));

                        // On success the progress entry is removed first, so the rebind triggered
                        // by the 100 update sees -1, hides the ring and rechecks isInstalled for
                        // the button label.
                        if (downloadProgress.containsKey(id))
                            downloadProgress.remove(id);
                        if (downloadAddonIds.containsKey(id)) {
                            updateDownloadProgress(downloadAddonIds.get(id), 100);
                            DebugLog.logWarningMsg(DebugLog.getCallerTag(),
                                    "Direct Download] complete update progress  :  : " + filepath);
                            downloadAddonIds.remove(id);
                        }
                    }
                }
            });
        }

        @Override
        public void onProgress(final String id, final Integer downloadProgress) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(),
                            "Direct Download] in progress " + id + " : " + String.valueOf(downloadProgress) + " :: " + downloadAddonIds.containsKey(id));

                    // Stored before updating the view, so a row that is off screen still shows the
                    // right value when it is bound later.
                    AddonListAdapter.this.downloadProgress.put(id, downloadProgress);
                    if (downloadAddonIds.containsKey(id)) {
                        updateDownloadProgress(downloadAddonIds.get(id), downloadProgress);
                    }
                }
            });
        }
    };

    /**
     * Returns false as written, so the download branches in the constructor, the click listener
     * and the bind run only in a subclass that overrides it.
     */
    public boolean isDownloadEnabled() {
        return false;
    }

    /**
     * May show an interstitial before anything else, with a rate from
     * "ad_fullscreen_ratio_download" or 0 without Remote Config. A null URL or hash only shows an
     * error toast. A non-null URL must contain a slash, because substring(-1) would throw.
     */
    private void startDownload(String addonInfoId, String url, String md5, ProgressBar progressView, String filename) {
        DebugLog.logWarningMsg(DebugLog.getCallerTag(),
                "Direct Download] start " + addonInfoId + " : " + url + " : " + md5);
        final double fullscreenRate = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble() : 0.0d;
        NativeAdManager.getInstance().showInterstitial(this.context, fullscreenRate, null, this.activity);
        if (md5 == null || url == null) {
            // notify
            Toast.makeText(this.context, this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
        } else {
            String path = DownloadManager.getInstance().getDownloadDir(context, "Download");

            // Takes the text after the last slash, e.g. a URL ending in files/pack.mcpack yields
            // pack.mcpack; an explicit filename overrides it.
            String fileNameInUrl = url.substring(url.lastIndexOf("/")).replace("/", "");
            String fileNameToDownload = filename == null ? fileNameInUrl : filename;
            String dirPath = (path.endsWith("/") ? path : path + "/") + "/" + addonInfoId + "/";
            dirPath += fileNameToDownload;

            // A false result is reported to the user as too many downloads in progress and nothing
            // is tracked.
            boolean result = DownloadManager.getInstance().startDownload(url, dirPath, md5, null);
            DebugLog.logWarningMsg(DebugLog.getCallerTag(),
                    "Direct Download] started ? " + addonInfoId + " : " + result);

            if (!result) {
                DialogUtils.showDialog(this.context, this.context.getString(R.string.error_too_many_downloads_exist));
                AnalyticsTracker.getInstance().logCustomEvent("Download Failed In List",
                        new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
            } else {
                // The add-on is marked as downloaded through ApiClient when the download starts,
                // not when it completes.
                ApiClient.getInstance().markDownloaded(this.context, addonInfoId);
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setProgress(0);
                }
                // Seeding 0 for the URL makes the next bind show the ring at 0 even before the
                // first progress callback.
                downloadProgress.put(url, 0);
                downloadAddonIds.put(url, addonInfoId);
                AnalyticsTracker.getInstance().logCustomEvent("Download Start In List",
                        new Gson().fromJson("{'addonid':'" + addonInfoId + "', 'url':'" + url + "', 'md5':'" + md5 + "'}", Map.class));
            }
        }
    }

    /**
     * Returns the tracked percent for the item's single download URL, or -1 when the item has no
     * single entry with a URL or no download of that URL is being tracked.
     */
    private int getDownloadProgress(Map addonInfo) {
        String url = null;
        if (addonInfo.containsKey("downloads") && (addonInfo.get("downloads") instanceof ArrayList)
                && ((List) addonInfo.get("downloads")).size() == 1) {
            try {
                Map downloadInfo = (Map) ((List) addonInfo.get("downloads")).get(0);
                if (downloadInfo.containsKey("url")) {
                    url = String.valueOf(downloadInfo.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (url == null || downloadProgress == null || !downloadProgress.containsKey(url)) {
            return -1;
        }
        return downloadProgress.get(url).intValue();
    }

    /**
     * Linear scan comparing each item's id in string form; items without an id are skipped but
     * still counted, so the result stays a valid adapter position. Returns the first match, or -1
     * for a null or unknown id.
     */
    private int indexOfAddon(String addonInfoId) {
        if (addonInfoId == null) {
            return -1;
        }
        int index = 0;
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            HashMap item = (HashMap) it.next();
            if (!item.containsKey("id") || !item.get("id").toString().contentEquals(addonInfoId)) {
                index++;
            } else {
                return index;
            }
        }
        return -1;
    }

    private RecyclerView.LayoutManager layoutManager;

    /**
     * Must be set before updateDownloadProgress can reach rows; without it every update returns
     * early.
     */
    public void setLayoutManager(RecyclerView.LayoutManager lm) {
        this.layoutManager = lm;
    }

    /**
     * At 100 the row is fully rebound through notifyItemChanged; other values only set the ring on
     * the row's current view without a rebind. A row that is off screen gives a null view, and the
     * resulting exception is caught, leaving the stored map value for its next bind.
     */
    public void updateDownloadProgress(String addonInfoId, final Integer progress) {
        if (addonInfoId == null || layoutManager == null) {
            return;
        }
        try {
            int index = indexOfAddon(addonInfoId);
            if (progress == 100) {
                notifyItemChanged(index);
                return;
            }
            View itemView = layoutManager.findViewByPosition(index);
            if (itemView.findViewById(R.id.progress_download) != null) {
                ((DonutProgress) itemView.findViewById(R.id.progress_download)).setProgress((float) progress.intValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper; it runs download callbacks and dialog work, and it queues ad polls
     * under their container as token.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void updateReview(String addonId, HashMap rate) {
        // Replaces stat.rate on the matching item in place and redraws the whole list. An item
        // with an id but no "stat" map gets a new one holding the rate.
        if (addonId != null && (rate instanceof HashMap)) {
            // Only the first item with a matching id is updated, and the loop returns after one
            // full redraw. A null rate fails the instanceof test and changes nothing.
            Iterator it = this.items.iterator();
            while (it.hasNext()) {
                HashMap item = (HashMap) it.next();
                if (!item.containsKey("id")) {
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(),"ITEM ::: " + item);
                } else if (item.get("id").toString().contentEquals(addonId)) {
                    // An existing "stat" value must be a HashMap, or the cast throws
                    // ClassCastException.
                    HashMap stat = (HashMap) item.get("stat");
                    if (stat == null) {
                        stat = new HashMap();
                    }
                    stat.put("rate", rate);
                    item.put("stat", stat);
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(),
                            "Update Raview Form...INFO :: " + item + " :: " + item.containsKey("stat"));
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Posted rather than run directly so it works from any thread. The dialog cannot be cancelled
     * by the user, and an IllegalArgumentException from the window is caught and logged.
     */
    private void showProgressDialog() {
        mainHandler.post(new Runnable() {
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
     * Posted to the same handler as showProgressDialog, so a hide issued after a show always runs
     * after it.
     */
    public void hideProgressDialog() {
        mainHandler.post(new Runnable() {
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
     * Asks DownloadManager with the add-on id and the URL of its single download entry; the URL is
     * null when the item has zero or several entries or the entry has no "url".
     */
    public boolean isInstalled(Map addonInfo) {
        String addonInfoId = String.valueOf(addonInfo.get("id"));
        String url = null;
        if (addonInfo.containsKey("downloads") && (addonInfo.get("downloads") instanceof ArrayList)
                && ((List) addonInfo.get("downloads")).size() == 1) {
            try {
                Map downloadInfo = (Map) ((List) addonInfo.get("downloads")).get(0);
                if (downloadInfo.containsKey("url")) {
                    url = String.valueOf(downloadInfo.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return DownloadManager.getInstance().isDownloaded(this.context, addonInfoId, url);
    }

    @Override
    public void onBindViewHolder(AddonViewHolder addonViewHolder, int i) {
        // Notify the listener when the last item is bound
        if (getItemCount() <= i + 1) {
            notifyLastItemViewed();
        }

        HashMap hashMap = getItem(i);
        int itemType = getItemViewType(i);

        if (itemType == ITEM_TYPE_ADMOB_UNIFIED) {
            // Admob ADS
            int adsIdx = 0;
            // "IDX" picks which loaded native ad fills this slot and defaults to 0; it must be
            // stored as an Integer or the cast throws.
            if (hashMap.containsKey("IDX")) {
                adsIdx = (Integer) hashMap.get("IDX");
            }
            final int idx = adsIdx;
            // A null result means no ad is ready yet for that index.
            HashMap contentItem = NativeAdManager.getInstance().getNativeAdsInfo(context, idx);

            DebugLog.getCallerTag();
            new StringBuilder().append(i).append("] Item viewd......").append(contentItem);
            FrameLayout adsContainer = addonViewHolder.getView("ads_container", FrameLayout.class);

            // No ad is ready yet, so the slot is hidden and polled once a second through
            // bindAdWhenReady. That method calls bindAdView, which makes the slot visible again.
            // A poll left from an earlier bind of this slot is dropped first.
            mainHandler.removeCallbacksAndMessages(adsContainer);
            if (contentItem == null) {
                adsContainer.setVisibility(View.GONE);
                bindAdWhenReady(adsContainer, idx);
                return ;
            }
            // A ready ad is bound at once, and bindAdView makes the slot visible again after a
            // recycled slot was hidden.
            bindAdView(adsContainer, contentItem);

        } else if (getItemViewType(i) == ITEM_TYPE_AD) {
            // The container's tag "ID:<id>" remembers which item filled it; when a recycled holder
            // shows another item, e.g. tag "ID:12" for item ID 7, the old ad view is removed
            // before a new one is built.
            LinearLayout adViewContainer = addonViewHolder.getView("ads_container", LinearLayout.class);
            // Requires a non-null "ID" value on the item, since toString is called on it.
            if (adViewContainer.getTag() != null && !adViewContainer.getTag().toString().endsWith(hashMap.get("ID").toString())
                    && adViewContainer.getChildCount() > 0) {
                adViewContainer.removeAllViews();
            }
            if (adViewContainer.getChildCount() == 0) {
                // An ad view is only built here when AppConfig.isAmazonBuild is set; otherwise the
                // container stays empty.
                if (AppConfig.isAmazonBuild) {

                    // Fixed 300x250 size placed with an 8 dp margin on the top and both sides,
                    // none at the bottom.
                    final AdLayout adView = new AdLayout(context, AdSize.SIZE_300x250);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), 0);
                    adViewContainer.setTag("ID:" + hashMap.get("ID"));
                    adViewContainer.addView(adView, layoutParams);

                    final AdTargetingOptions adOptions = new AdTargetingOptions();
                    adView.loadAd(adOptions);

                    adView.setListener(new AdListener() {
                        public void onAdFailedToLoad(Ad ad, AdError adError) {
                            DebugLog.getCallerTag();
                            new StringBuilder().append("AmazonAds onAdFailed...").append(adError.getMessage()).append(", ").append(adError.getCode());
                        }

                        public void onAdLoaded(Ad ad, AdProperties adProperties) {

                        }

                        public void onAdExpanded(Ad ad) {

                        }

                        public void onAdCollapsed(Ad ad) {

                        }

                        public void onAdDismissed(Ad ad) {

                        }
                    });

                }
            }
        } else {
            // A NullPointerException here, such as from a missing "images" list or image URL, is
            // caught, so the title, buttons and stats below are still bound.
            try {
                final SimpleDraweeView simpleDraweeView = addonViewHolder.getView("img_thumbnail", SimpleDraweeView.class);
                simpleDraweeView.setClickable(false);

                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = dpToPx(4);
                if (isTablet(this.context) && this.columns > 1) {
                    layoutParams2.setMargins(margin, margin, margin, margin);
                } else {
                    layoutParams2.setMargins(0, margin, 0, margin);
                }
                ((LinearLayout) simpleDraweeView.getParent().getParent().getParent()).setLayoutParams(layoutParams2);

                simpleDraweeView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout) simpleDraweeView.getParent()).setClickable(true);

                ((RelativeLayout) simpleDraweeView.getParent()).setTag(hashMap);
                ((RelativeLayout) simpleDraweeView.getParent()).setOnClickListener(detailClickListener);

                // Fallback image height of a third of the screen width, used when the first image
                // has no "height".
                int defaultHeight = this.screenWidth / 3;
                if (((ArrayList) hashMap.get("images")).size() > 0) {
                    Map imgInfo = (Map) ((ArrayList) hashMap.get("images")).get(0);
                    // Width divided by height of the first image, with missing values defaulting
                    // to the screen width and a third of it. On a 1080 px screen a 1280x720 image
                    // gives 1.778, and an image with no size gives 1080 / 360 = 3.0.
                    float aspectRatio = ((float) ((Integer) ValueConverter.convertOrDefault(imgInfo.get("width"), Integer.class, Integer.valueOf(this.screenWidth))).intValue()) / ((float) ((Integer) ValueConverter.convertOrDefault(imgInfo.get("height"), Integer.class, Integer.valueOf(defaultHeight))).intValue());
                    // Screen width minus 32 dp, split into columns, minus 8 dp per column. At
                    // density 2.75 with 1080 px and 2 columns: (1080 − 88) / 2 − 22 = 474 px, so a
                    // 1.778 ratio gives round(266.6) = 267 px of height.
                    float columnWidth = ((((float) this.screenWidth) - ((float) dpToPx(32))) / ((float) this.columns)) - ((float) dpToPx(8));
                    int round = Math.round(columnWidth / aspectRatio);
                    // The minimum height reserves the scaled space before the image arrives.
                    simpleDraweeView.setMinimumHeight(round);
                    DebugLog.logDebugMsg(DebugLog.getCallerTag(),"Item.. " + columnWidth + ", " + round);
                }

                // We'll change size to fit layout column. An add-on with no images gets no image,
                // so a recycled card does not keep the previous one.
                String imgUrl = ((ArrayList) hashMap.get("images")).size() > 0 ? ((Map)((ArrayList)hashMap.get("images")).get(0)).get("url").toString() : null;
                DebugLog.logDebugMsg(DebugLog.getCallerTag(),
                        "Load Image URL (AFTER): " + imgUrl);
                simpleDraweeView.setImageURI(imgUrl);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }




            TextView mTitle = addonViewHolder.getView("txt_title", TextView.class);
            mTitle.setText(String.valueOf(hashMap.get("title")));

            // Holders from onCreateViewHolder register "layout_types" and not "txt_kind", so for
            // them the tags branch runs.
            if (addonViewHolder.findView("txt_kind") != null) {
                TextView mType = addonViewHolder.getView("txt_kind", TextView.class);
                mType.setText(AddonUtils.getTypeLabel(String.valueOf(hashMap.get("type"))));

            } else if (addonViewHolder.findView("layout_types") != null) {
                FlowLayout layout = addonViewHolder.getView("layout_types", FlowLayout.class);
                bindTags(hashMap, layout);
            }

            // Label, icon and background are reset to the "More" state on each bind, so a recycled
            // holder never keeps the Open or Get state of another item.
            Button btnDownload = addonViewHolder.getView("btn_more", Button.class);
            btnDownload.setOnClickListener(moreClickListener);
            btnDownload.setTag(hashMap);
            btnDownload.setText("More");

            if (addonViewHolder.findView("btn_more_icon") != null) {
                ImageView btnMoreIcon = addonViewHolder.getView("btn_more_icon", ImageView.class);
                btnMoreIcon.setImageResource(R.drawable.ic_more);
            }
            if (addonViewHolder.findView("btn_more_bg") != null) {
                View btnMoreBg = addonViewHolder.findView("btn_more_bg");
                btnMoreBg.setBackgroundResource(R.drawable.bg_rect);
            }

            // The ring is hidden by default and shown again below only for a download in progress.
            if (addonViewHolder.findView("progress_download") != null) addonViewHolder.findView("progress_download").setVisibility(View.GONE);
            if (isDownloadEnabled()) {

                if (hashMap.containsKey("downloads") && (hashMap.get("downloads") instanceof ArrayList)
                        && ((List) hashMap.get("downloads")).size() == 1) {

                    if (addonViewHolder.findView("progress_download") != null) {
                        DonutProgress donutProgress = addonViewHolder.getView("progress_download", DonutProgress.class);
                        int progress = getDownloadProgress(hashMap);
                        // -1 (not tracked) and 100 (finished) both hide the ring; any value in
                        // between is shown.
                        if (progress < 0 || progress == 100) {
                            donutProgress.setVisibility(View.GONE);
                            donutProgress.setProgress(-1.0f);
                        } else {
                            donutProgress.setProgress((float) progress);
                            donutProgress.setVisibility(View.VISIBLE);
                        }
                    }

                    btnDownload = addonViewHolder.getView("btn_more", Button.class);
                    if (isInstalled(hashMap)) {
                        btnDownload.setText("Open");
                        if (addonViewHolder.findView("btn_more_icon") != null) {
                            ImageView btnMoreIcon = addonViewHolder.getView("btn_more_icon", ImageView.class);
                            btnMoreIcon.setImageResource(R.drawable.ic_open);
                        }
                        if (addonViewHolder.findView("btn_more_bg") != null) {
                            View btnMoreBg = addonViewHolder.findView("btn_more_bg");
                            btnMoreBg.setBackgroundResource(R.drawable.bg_open);
                        }
                        if (addonViewHolder.findView("progress_download") != null) addonViewHolder.findView("progress_download").setVisibility(View.GONE);
                    } else {
                        btnDownload.setText("Get");
                        if (addonViewHolder.findView("btn_more_icon") != null) {
                            ImageView btnMoreIcon = addonViewHolder.getView("btn_more_icon", ImageView.class);
                            btnMoreIcon.setImageResource(R.drawable.ic_download);
                        }
                        if (addonViewHolder.findView("btn_more_bg") != null) {
                            View btnMoreBg = addonViewHolder.findView("btn_more_bg");
                            btnMoreBg.setBackgroundResource(R.drawable.bg_download);
                        }
                    }

                }
            }

            // Counts and average stay 0 when the item has no stat data, so the card shows 0 and
            // empty stars.
            Integer rateCount = 0;
            Integer downloadCount = 0;
            Float rateAverage = 0f;
            if (hashMap.containsKey("stat")) {
                Map statInfo = (Map) hashMap.get("stat");

                if (statInfo.containsKey("rate")) {
                    Map rateInfo = (Map) statInfo.get("rate");
                    if (rateInfo.containsKey("count")) {
                        ((Integer) ValueConverter.convert(rateInfo.get("count"), Integer.class)).intValue();
                    }
                    if (rateInfo.containsKey("sum")) {
                        ((Double) ValueConverter.convert(rateInfo.get("sum"), Double.class)).doubleValue();
                    }
                    if (rateInfo.containsKey("avg")) {
                        // The average drives the star row in updateRating; the rate count and sum
                        // are converted but not kept.
                        rateAverage = ((Float) ValueConverter.convert(rateInfo.get("avg"), Float.class)).floatValue();
                    }
                }
                if (statInfo.containsKey("review")) {
                    Map reviewInfo = (Map) statInfo.get("review");
                    if (reviewInfo.containsKey("count")) {
                        // The review count is shown next to the stars. The download count is read
                        // only when the review map has a count; otherwise it stays 0.
                        rateCount = ((Integer) ValueConverter.convert(reviewInfo.get("count"), Integer.class)).intValue();
                        if (statInfo.containsKey("download")) {
                            Map downloadInfo = (Map) statInfo.get("download");
                            if (downloadInfo.containsKey("count")) {
                                downloadCount = ((Integer) ValueConverter.convert(downloadInfo.get("count"), Integer.class)).intValue();
                            }
                        }
                    }
                }

            }

            updateRating(addonViewHolder, rateAverage);

            // The tag carries the item map to reviewClickListener, which needs its "id" and
            // optional "creators".
            RelativeLayout reviewForm = addonViewHolder.getView("form_review", RelativeLayout.class);
            reviewForm.setClickable(true);
            reviewForm.setOnClickListener(reviewClickListener);
            reviewForm.setTag(hashMap);


            TextView txtViewReview = addonViewHolder.getView("txt_review_count", TextView.class);
            // Formatted through AddonUtils.formatIntNumber with its second argument set to true,
            // as is the download count below.
            txtViewReview.setText(AddonUtils.formatIntNumber(rateCount, true));

            TextView txtDownloadCount = addonViewHolder.getView("txt_download_count", TextView.class);
            txtDownloadCount.setText(AddonUtils.formatIntNumber(downloadCount, true));


            // The badge is shown for any item with a "badge" key and selected only when its type
            // is "dark", ignoring case; a badge map without a type is caught and logged.
            if (hashMap.containsKey("badge")) {
                addonViewHolder.getView("img_badge", ImageView.class).setVisibility(View.VISIBLE);
                try {
                    addonViewHolder.findView("img_badge").setSelected(((Map) hashMap.get("badge")).get("type").toString().equalsIgnoreCase("dark"));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // INVISIBLE rather than GONE keeps the badge's space so cards line up.
                addonViewHolder.getView("img_badge", ImageView.class).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fills the flow layout by priority: the "tags" list if present, else a single gray tag for
     * "type", else the layout is hidden. Only HashMap entries in the tags list become views, and
     * anything else is skipped.
     */
    private void bindTags(Map addonInfo, FlowLayout layout) {
        // Cleared first because a recycled holder still holds the previous item's tags.
        layout.removeAllViewsInLayout();
        layout.setVisibility(View.VISIBLE);
        if (addonInfo.containsKey("tags")) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(),"Tag Make " + addonInfo.get("tags"));
            if (addonInfo.get("tags") instanceof ArrayList) {
                for (Object tag : ((ArrayList)addonInfo.get("tags"))) {
                    if (tag instanceof HashMap) {
                        AddonUtils.addTagView(context, (HashMap)tag, layout);
                    }
                }
            }
        } else if (addonInfo.containsKey("type")) {
            View tagTypeView = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
            TextView tagType = tagTypeView.findViewById(R.id.txt_type);
            tagType.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(("#9b9b9b")), PorterDuff.Mode.SRC_ATOP));

            // mcpack and mcworld get localized labels from resources; any other type is shown as
            // its raw text.
            String typeText = addonInfo.get("type").toString().contentEquals("mcpack") ? context.getString(R.string.mcpack)
                    : addonInfo.get("type").toString().contentEquals("mcworld") ? context.getString(R.string.mcworld) :
                    String.valueOf(addonInfo.get("type"));
            tagType.setText(typeText);

            layout.addView(tagTypeView);

        } else {
            layout.setVisibility(View.GONE);
        }

    }

    /**
     * Truncates like dpToPx, e.g. 44 px at density 2.75 gives 16 dp.
     */
    public static int pxToDp(int i) {
        return (int) (((float) i) / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Walks the ImageView children of the review form in order as stars, subtracting 1 from the
     * average per star. A value of at least 1 gives a full star (disabled, selected), a value
     * strictly between 0 and 1 a partial one (enabled, selected), and 0 or less an empty one. With
     * 3.5 and five stars: three full, one partial, one empty.
     */
    private void updateRating(AddonViewHolder addonViewHolder, float rateAverage) {
        ImageView rateStar;

        RelativeLayout reviewLayout = addonViewHolder.getView("form_review", RelativeLayout.class);

        for (int i = 0; i < reviewLayout.getChildCount(); i++) {
            if (reviewLayout.getChildAt(i) instanceof ImageView) {
                rateStar = (ImageView) reviewLayout.getChildAt(i);
                if (rateAverage <= 0.0f || rateAverage >= 1.0f) {
                    rateStar.setEnabled(false);
                    rateStar.setSelected(rateAverage > 0.0f);
                } else {
                    rateStar.setEnabled(true);
                    rateStar.setSelected(true);
                }
                rateAverage--;
            }
        }
    }

    /**
     * Does not notify the RecyclerView; callers must call a notify method after adding.
     */
    public void addItems(List<? extends HashMap> others) {
        this.items.addAll(others);
        this.allItems.addAll(others);
    }

    /**
     * Also leaves notification to the caller.
     */
    public void clearItems() {
        this.items.clear();
        this.allItems.clear();
    }

    /**
     * Passes no progress view and no file name, so the saved name comes from the URL and the ring
     * only appears on the next bind.
     */
    public void downloadAddon(String addonId, Map downloadInfo) {
        String url = String.valueOf(downloadInfo.get("url"));
        startDownload(addonId, url, String.valueOf(downloadInfo.get("md5")), null, null);
    }

    /**
     * Resolves the local file from the id and single download URL like isInstalled does. The
     * spinner show is posted first, the open runs 500 ms later, and the hide is posted after the
     * open returns.
     */
    public void openAddon(Map hashMap) {
        String quickId = String.valueOf(hashMap.get("id"));
        String quickUrl = null;
        if (hashMap.containsKey("downloads") && (hashMap.get("downloads") instanceof ArrayList)
                && ((List) hashMap.get("downloads")).size() == 1) {
            try {
                Map downloadInfo = (Map) ((List) hashMap.get("downloads")).get(0);
                if (downloadInfo.containsKey("url")) {
                    quickUrl = String.valueOf(downloadInfo.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final String filePath = DownloadManager.getInstance().getFilePath(context, quickId, quickUrl);
        showProgressDialog();
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FileInstaller.openFile(context, filePath);
                hideProgressDialog();
            }
        }, 500);
    }

    /**
     * Retries every 1000 ms with no limit until the NativeAdManager returns an ad for idx. The
     * retry is posted with the container as its token, so binding the container again drops it and
     * a late ad never lands in a holder reused for another row.
     */
    public void bindAdWhenReady(final ViewGroup adsContainer, final int idx) {
        HashMap adMap = NativeAdManager.getInstance().getNativeAdsInfo(this.context, idx);
        if (adMap == null) {
            // The container is passed as token so the removeCallbacksAndMessages call in
            // onBindViewHolder can find and drop this pending retry.
            mainHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    bindAdWhenReady(adsContainer, idx);
                }
            }, adsContainer, SystemClock.uptimeMillis() + 1000);
            return;
        }
        bindAdView(adsContainer, adMap);
    }
    /**
     * Copies only "bookmarked" and "stat" onto the first item whose id matches, then redraws the
     * whole list. A null argument fails the instanceof test and returns; a missing id on either
     * side throws a caught NullPointerException for that item, so an argument without an id
     * updates nothing. contains and indexOf only feed the log.
     */
    public void updateItem(HashMap hashMap) {
        if (!(hashMap instanceof HashMap)) {
            return;
        }
        boolean contained = this.items.contains(hashMap);
        int index = this.items.indexOf(hashMap);
        DebugLog.logWarningMsg(DebugLog.getCallerTag(),"UPDATE..." + contained + " :: " + index);
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            HashMap item = (HashMap) it.next();
            try {
                if (item.get("id").toString().contentEquals(hashMap.get("id").toString())) {
                    if (hashMap.containsKey("bookmarked")) {
                        item.put("bookmarked", hashMap.get("bookmarked"));
                    }
                    if (hashMap.containsKey("stat")) {
                        item.put("stat", hashMap.get("stat"));
                    }
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(),"UPDATE...INFO :: " + item);
                    notifyDataSetChanged();
                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public AddonViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == ITEM_TYPE_DEFAULT) {
            View inflate = this.inflater.inflate(R.layout.item_addon,
                    viewGroup,
                    false);
            AddonViewHolder addonViewHolder = new AddonViewHolder(inflate);
            addonViewHolder.putView("img_thumbnail", inflate.findViewById(R.id.img_thumbnail));
            addonViewHolder.putView("txt_title", inflate.findViewById(R.id.txt_title));
            addonViewHolder.putView("layout_types", inflate.findViewById(R.id.layout_types));
            addonViewHolder.putView("btn_more", inflate.findViewById(R.id.btn_more));
            addonViewHolder.putView("btn_more_icon", inflate.findViewById(R.id.btn_more_icon));
            addonViewHolder.putView("btn_more_bg", inflate.findViewById(R.id.btn_more_bg));
            addonViewHolder.putView("progress_download", inflate.findViewById(R.id.progress_download));
            // The "form_review" key points at the review_images view, which the bind casts to
            // RelativeLayout and scans for star ImageViews.
            addonViewHolder.putView("form_review", inflate.findViewById(R.id.review_images));
            addonViewHolder.putView("txt_review_count", inflate.findViewById(R.id.txt_review_count));
            addonViewHolder.putView("txt_download_count", inflate.findViewById(R.id.txt_download_count));
            addonViewHolder.putView("img_badge", inflate.findViewById(R.id.badge_new));
            return addonViewHolder;
        } else if (viewType == ITEM_TYPE_AD) {
            View inflate = this.inflater.inflate(R.layout.item_admob_native_express,
                    viewGroup,
                    false);
            AddonViewHolder admNativeExpressHolder = new AddonViewHolder(inflate);
            admNativeExpressHolder.putView("ads_container", inflate.findViewById(R.id.ads_container));
            return admNativeExpressHolder;
        } else if (viewType != ITEM_TYPE_ADMOB_UNIFIED) {

            View inflate = this.inflater.inflate(R.layout.item_addon,
                    viewGroup,
                    false);
            AddonViewHolder addonViewHolder = new AddonViewHolder(inflate);
            addonViewHolder.putView("img_thumbnail", inflate.findViewById(R.id.img_thumbnail));
            addonViewHolder.putView("txt_title", inflate.findViewById(R.id.txt_title));
            addonViewHolder.putView("layout_types", inflate.findViewById(R.id.layout_types));
            addonViewHolder.putView("btn_more", inflate.findViewById(R.id.btn_more));
            addonViewHolder.putView("btn_more_icon", inflate.findViewById(R.id.btn_more_icon));
            addonViewHolder.putView("btn_more_bg", inflate.findViewById(R.id.btn_more_bg));
            addonViewHolder.putView("progress_download", inflate.findViewById(R.id.progress_download));
            addonViewHolder.putView("form_review", inflate.findViewById(R.id.review_images));
            addonViewHolder.putView("txt_review_count", inflate.findViewById(R.id.txt_review_count));
            addonViewHolder.putView("txt_download_count", inflate.findViewById(R.id.txt_download_count));
            addonViewHolder.putView("img_badge", inflate.findViewById(R.id.badge_new));
            return addonViewHolder;

        } else {
            View inflate = this.inflater.inflate(R.layout.item_admob_native_advanced,
                    viewGroup,
                    false);
            AddonViewHolder admNativeContentHolder = new AddonViewHolder(inflate);
            admNativeContentHolder.putView("ads_container", inflate.findViewById(R.id.ads_container));
            return admNativeContentHolder;
        }
    }

    /**
     * Called on each bind of the last position, which a caller can use to load the next page of
     * items.
     */
    public interface LastItemListener{
        void onLastItemViewed();
    }
}
