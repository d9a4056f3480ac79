/*
 * Shows one addon's details and drives downloading and installing its files. The addon arrives as
 * a map, either in the starting intent or fetched by id on a background thread, and showAddonInfo
 * fills the title, images, tags, links, rating, version notes and one download row per file. Each
 * row is kept in downloadItemViews under the md5 hex of its url, so progress and result callbacks
 * from the shared DownloadManager, posted through mainHandler, can find and repaint it. Tapping a
 * row stops, starts or installs; an install goes through prepareInstall, a 500 ms delay, then
 * installAddon, which warns first when the version check set isVersionTooLow. Results from the
 * review and reference screens feed back in, and finish can hand an updated map back to the
 * caller.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brarevo.minecraft.modsforminecraftpe.addons.AddonListAdapter;
import utils.AdHelper;
import utils.AnalyticsTracker;
import utils.DebugLog;
import utils.FileInstaller;
import utils.JsonUtils;
import utils.ActionSpan;
import utils.ValueConverter;

/**
 * Entry is onCreate, which must run initViews before any showAddonInfo call because every view
 * field used there is looked up in initViews.
 */
public class AddonDetailActivity extends FragmentActivity {

    private View topBarContainer;
    private View mainLayout;
    private View scrollMainView;
    private View scrollRightView;
    /**
     * Maps the md5 hex of a download url to its inflated row view; filled by showDownloadList and
     * read by the progress, state and reference-result handlers, so a url with no row is silently
     * ignored by them.
     */
    public HashMap downloadItemViews = new HashMap();

    private SimpleDraweeView thumbnailImage;
    private View mainDownloadLayout;
    private View subDownloadLayout;
    private TextView titleView, subtitleView, referenceView, reviewCountView, downloadCountView;
    public TextView descriptionView;
    private ImageView newBadgeView;
    private FlowLayout typesLayout, thumbnailsLayout;
    /**
     * Built from the addon map in showAddonInfo; stays null if that conversion throws, and
     * startDownload then skips storing it.
     */
    private ModInfo addonData;
    private LinearLayout adLayout, checkedVersionsLayout, historyLayout;
    public LinearLayout downloadContentLayout;
    private View reviewFormView;
    private View reviewImagesView;
    public Handler mainHandler;
    /**
     * Raw download entries from the addon map; showDownloadList skips non-HashMap entries and
     * entries with a blank url.
     */
    public ArrayList downloads;
    public ProgressDialog progressDialog;
    public Context context;
    public String addonId;
    private String thumbnailUrl;
    /**
     * Set only after a review result updated the stats; finish then returns the updated map as
     * UPDATE_INFO.
     */
    private boolean shouldReturnResult;
    private FrameLayout nativeAdContainer;
    private FrameLayout largeBannerContainer;
    /**
     * The addon map's "share" entry; when null, the share option is left out of the more-options
     * menu.
     */
    private HashMap shareInfo;
    /**
     * When true, showCheckedVersions moves the version notes into one of the two download layouts
     * and showDownloadList picks a different row count.
     */
    private static boolean useSplitLayout = false;
    public SharedPreferences prefs;
    /**
     * Remembers the skin entry whose options were chosen so that a granted permission for request
     * 999 can show the options again.
     */
    public Map pendingSkinInfo = null;


    /**
     * Puts one native ad into adLayout when NativeAdManager has one ready; a null result leaves
     * adLayout as it was.
     */
    private void showNativeAd() {
        HashMap itemData = NativeAdManager.getInstance().getNativeAdsInfo(this.context, -1);
        DebugLog.warn(DebugLog.getCallerTag(), "ADMOB ADVANCED : " + itemData);
        if (itemData != null) {
            // The layout is cleared before the new ad view is added, so a later call replaces the
            // old ad instead of stacking a second one.
            adLayout.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout parentLayout = this.adLayout;
            parentLayout.setVisibility(View.VISIBLE);
            parentLayout.removeAllViews();

            Object itemAdObject = itemData.get("ADMOB_ITEM");
            // The "ADMOB_ITEM" entry is cast straight to NativeAd; populateAdView then binds it
            // into the inflated NativeAdView.
            NativeAd googleAd = (NativeAd) itemAdObject;
            NativeAdView adView = (NativeAdView) layoutInflater.inflate(R.layout.item_admob_native_unified, parentLayout, false);
            DebugLog.warn(DebugLog.getCallerTag(), "DBG NATIVE ADS (Unified Ad)" + itemAdObject + " :: " + adView);
            if (adView != null) {
                NativeAdManager.getInstance().populateAdView(googleAd, adView);
                parentLayout.addView(adView);
            }
        }
    }


    /**
     * File path of the last install prepared by prepareInstall, kept so that granting permission
     * request 998 can retry installAddon on it.
     */
    private String pendingFilePath = null;
    /**
     * Shared by the review form and the star row; both views carry the addon map as their tag,
     * which this listener reads for the id and optional creators.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A view without a tag does nothing, so the listener only acts after showAddonInfo has
            // tagged the view.
            if (v.getTag() != null) {
                Map info = (Map) v.getTag();
                String addonid = String.valueOf(info.get("id"));
                Intent reviewIntent = new Intent(context, ReviewActivity.class);
                reviewIntent.putExtra("EXTRA_ADDON_ID", addonid);
                if (info.containsKey("creators")) {
                    reviewIntent.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
                }

                // Request code 600 is matched in onActivityResult, where the returned rating stats
                // are merged back into the screen.
                startActivityForResult(reviewIntent, 600);
                AnalyticsTracker.getInstance().buildCustomEvent("Open Review", new Gson().fromJson("{'from':'addon detail view'}", Map.class));
            }

        }
    };
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Rebuilt on every showMoreOptions call from the report label plus the optional share and
     * translate labels.
     */
    private String[] menuOptions;


    /**
     * Receives callbacks for the urls registered in showAddonInfo; both callbacks post to
     * mainHandler so that the row views are only touched on the main looper, whatever thread calls
     * in.
     */
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        public void onProgress(final String url, @Nullable final Integer progress) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // A negative progress hides the row's bar instead of setting a value.
                    updateDownloadProgress(url, progress);
                }
            });
        }

        public void onResult(boolean success, @NonNull final String url, @Nullable String filePath) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // A failed download shows a toast and puts the row back to its download look,
                    // the same as a false state.
                    if (!success) {
                        Toast.makeText(context, "Failed to download", Toast.LENGTH_SHORT).show();
                        updateDownloadState(url, false);
                        return;
                    }
                    updateDownloadState(url, success);
                }
            });
        }
    };
    /**
     * True when the game version was not found or the addon requires a newer game version;
     * installAddon then asks before opening the file.
     */
    private boolean isVersionTooLow = false;

    /**
     * Builds the version note rows from the "mcversion" map, whose optional keys are required,
     * tested and dedicated, and sets isVersionTooLow as a side effect.
     */
    private void showCheckedVersions(Map checkedVersions) {
        if (checkedVersions == null) {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        // 태블릿 가로모드에서 재배치
        if (useSplitLayout) {
            // 버전 체크 요소를 옮김
            ViewGroup container = (ViewGroup) checkedVersionsLayout.getParent();
            container.removeView(checkedVersionsLayout);

            View finalContainer;
            // On a tablet in landscape the notes go to the top of the sub download layout,
            // otherwise to the top of the main one.
            if (MyApplication.isTablet(context) && MyApplication.isLandscape(context)) {
                finalContainer = subDownloadLayout;
            } else {
                finalContainer = mainDownloadLayout;
            }
            ((LinearLayout) finalContainer).addView(checkedVersionsLayout, 0);
        }


        // A null game version skips the dedicated range check and adds the not-found note further
        // down.
        String minecraftVersion = AddonUtils.getMinecraftVersion(context);
        // String.valueOf turns a missing entry into the text "null", which is why the checks below
        // compare against "null" instead of null.
        String requiredVersion = String.valueOf(checkedVersions.get("required"));
        String testedVersion = String.valueOf(checkedVersions.get("tested"));
        String dedicatedRangeString = null;
        if (minecraftVersion != null) {
            if (checkedVersions.containsKey("dedicated")) {
                try {
                    // The dedicated entry is expected to be a list of maps; any other shape throws
                    // ClassCastException, which is caught, leaving no range text.
                    Map dedicatedRange = AddonUtils.getVersionRange((List<Map>) checkedVersions.get("dedicated"));
                    if (dedicatedRange != null) {
                        String start = String.valueOf(dedicatedRange.get("min"));
                        String end = String.valueOf(dedicatedRange.get("max"));
                        // inRange needs both checks: minVersion of the game version and the max
                        // bound must return the game version itself, and maxVersion of it and the
                        // min bound must too.
                        boolean inRange = AddonUtils.minVersion(minecraftVersion, end).equalsIgnoreCase(minecraftVersion) &&
                                AddonUtils.maxVersion(minecraftVersion, start).equalsIgnoreCase(minecraftVersion);
                        if (inRange) {
                            DebugLog.warn(DebugLog.getCallerTag(), "MCVERSION : dedicated check " + checkedVersions + " : " + minecraftVersion + " : " + start + " : " + end + " : false");
                            // Equal bounds collapse to one version, so min 1.16.0 and max 1.16.0
                            // give "1.16.0", while min 1.16.0 and max 1.17.0 give "1.16.0 -
                            // 1.17.0".
                            dedicatedRangeString = end.equalsIgnoreCase(start) ? start : start + " - " + end;
                        }
                        DebugLog.warn(DebugLog.getCallerTag(), "MCVERSION : dedicated check " + checkedVersions + " : " + minecraftVersion + " : " + start + " : " + end + " : true");
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
        DebugLog.warn(DebugLog.getCallerTag(), "MCVERSION : " + checkedVersions);
        DebugLog.warn(DebugLog.getCallerTag(), "MCVERSION : " + minecraftVersion + " : " + requiredVersion + " : " + testedVersion + " : " + false);
        // The flag is cleared before the checks below so that a second call, after a review,
        // starts from false.
        isVersionTooLow = false;
        // A second call (after a review) replaces the messages of the first.
        checkedVersionsLayout.removeAllViews();
        // A small grey two-line note is added and the flag set, so installAddon warns before
        // opening any file.
        if (minecraftVersion == null) {
            TextView msgView = new TextView(context);
            msgView.setTextSize(9);
            msgView.setText(getString(R.string.error_not_found_mcpe_dir));
            msgView.setTextColor(Color.parseColor("#6d6d6d"));
            msgView.setPadding(AddonListAdapter.dpToPx(3), 2, AddonListAdapter.dpToPx(3), 2);
            msgView.setMaxLines(2);
            checkedVersionsLayout.addView(msgView);
            isVersionTooLow = true;
        }

        if (!requiredVersion.equalsIgnoreCase("null")) { // requiredVersion 이 없는 애드온은 전부 통과
            TextView msgView = new TextView(context);
            msgView.setTextSize(12);
            msgView.setPadding(AddonListAdapter.dpToPx(3), 2, AddonListAdapter.dpToPx(3), 2);
            // The default message names only the required version; the branches below may replace
            // it.
            String msg = String.format(context.getString(R.string.warning_version_check_format), requiredVersion);
            Spanned span = Html.fromHtml(msg);
            // A matching dedicated range takes precedence over the newer-version warning, so an
            // addon inside its range never sets isVersionTooLow here.
            if (dedicatedRangeString != null) {
                span = Html.fromHtml(String.format(context.getString(R.string.warning_version_check_format_only), dedicatedRangeString));
            } else if (AddonUtils.isVersionNewer(requiredVersion, minecraftVersion)) {
                isVersionTooLow = true;
                msg = String.format(context.getString(R.string.warning_version_check_format_warn), requiredVersion);
                span = Html.fromHtml(msg);
                // With a tested version present, tapping the warning opens a dialog naming both
                // versions with an update button.
                if (!testedVersion.equalsIgnoreCase("null")) {
                    final Spanned finalSpan = Html.fromHtml(String.format(context.getString(R.string.warning_version_tested_format), requiredVersion, testedVersion));
                    msgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Dialog dialog = new Dialog(context);
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            // The dialog has no title and uses its own layout; its ok button only
                            // dismisses, and its update button opens the game's store page.
                            dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_popup_text_update, null));

                            TextView dialogTextView = dialog.findViewById(R.id.textView);
                            dialogTextView.setText(finalSpan);
                            dialog.findViewById(R.id.dialog_popup_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.dialog_popup_update).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The store app opens; only on a device without a market
                                    // handler does the web page open instead.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mojang.minecraftpe")));
                                    } catch (ActivityNotFoundException anfe) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, "Please download or upgrade 'Minecraft' from Google Play.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            }
            // Whichever span was chosen is shown in at most two lines.
            msgView.setText(span);
            msgView.setMaxLines(2);
            checkedVersionsLayout.addView(msgView);
        }
    }


    /**
     * Looks up every view this screen uses, wires the close and more buttons, and may show a
     * native ad.
     */
    private void initViews() {
        topBarContainer = findViewById(R.id.top_bar_container);
        titleView = findViewById(R.id.txt_title);
        findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing with the button sets RESULT_OK before finish, which may replace it with
                // a result carrying the updated map.
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without remote config the interstitial ratio passed is 0; the options dialog
                // opens either way.
                NativeAdManager.getInstance().showInterstitial(context, remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0, null, AddonDetailActivity.this);

                showMoreOptions();
            }
        });
        scrollMainView = findViewById(R.id.scroll_main);
        scrollRightView = findViewById(R.id.scroll_right);
        LinearLayout mainSuggestionLayout = findViewById(R.id.main_suggestion_container);
        LinearLayout subSuggestionLayout = findViewById(R.id.sub_suggestion_container);
        mainLayout = findViewById(R.id.layout_main);

        mainDownloadLayout = findViewById(R.id.download_layout_main);
        subDownloadLayout = findViewById(R.id.download_layout_sub);

        thumbnailImage = findViewById(R.id.img_thumbnail);
        downloadContentLayout = findViewById(R.id.layout_content_download);
        adLayout = findViewById(R.id.ad_layout);
        subtitleView = findViewById(R.id.txt_title_sub);
        referenceView = findViewById(R.id.txt_ref);
        typesLayout = findViewById(R.id.layout_types);
        descriptionView = findViewById(R.id.txt_desc);
        thumbnailsLayout = findViewById(R.id.layout_thumbnails);
        newBadgeView = findViewById(R.id.badge_new);
        reviewImagesView = findViewById(R.id.review_images);
        reviewCountView = findViewById(R.id.txt_review_count);
        reviewFormView = findViewById(R.id.review_form);
        downloadCountView = findViewById(R.id.txt_download_count);
        historyLayout = findViewById(R.id.layout_history);
        checkedVersionsLayout = findViewById(R.id.layout_checked_versions);

        // The ratio comes from remote config and is 0.0 without it; isRandomHit decides from it
        // whether showNativeAd runs.
        double nativeRatio = remoteConfig != null ? remoteConfig.getValue("ad_native_ratio_content").asDouble() : 0.0;
        if (AddonListAdapter.isRandomHit(nativeRatio)) {
            DebugLog.warn(DebugLog.getCallerTag(), ":::::: " + nativeRatio);
            showNativeAd();
        }
    }

    /**
     * Called after the 500 ms delay set by prepareInstall; when installAddon returns false the
     * list is redrawn so the row can be downloaded again.
     */
    private void finishInstall(String filePath) {
        boolean installed = installAddon(filePath);
        if (!installed) { // install 이후에 다시 시도를 위해 download 목록을 보여줌.
            showDownloadList();
        }
        hideProgress();
    }

    /**
     * Fetches one addon by id on a new thread and shows it; the progress dialog stays up until the
     * response arrives.
     */
    private void loadAddonById(String addonId) {
        this.addonId = addonId;
        showProgress();
        new Thread() {
            public void run() {
                HashMap params = new HashMap();
                params.put("addonid", AddonDetailActivity.this.addonId);
                ApiClient.getInstance().getAddons(params, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(final boolean success, String message, final Object data) {
                        // The response is posted back to the main looper because the callback may
                        // run on the request thread and showAddonInfo touches views.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (!success) {
                                    // On failure the data is taken as a JSON error object and the
                                    // screen stays open without content.
                                    DialogUtils.showError(context, (JSONObject) data);
                                    return;
                                }
                                try {
                                    // Only the first addon of the returned array is used; an empty
                                    // array throws, and the catch toasts and closes the screen.
                                    List<Map> list = (List<Map>) JsonUtils.toList((JSONArray) data);
                                    // Kept as EXTRA_INFO, as a list hands it on, so a review result can update it.
                                    getIntent().putExtra("EXTRA_INFO", (HashMap) list.get(0));
                                    showAddonInfo((Map) list.get(0));
                                    AnalyticsTracker.getInstance().buildCustomEvent("Open Detail Addon", new Gson().fromJson("{'from':'addon id'}", Map.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Wraps every occurrence of each link target in the text with an ActionSpan; falls back to plain
     * text when there are no usable links.
     */
    private void setDescriptionWithLinks(Map<String, Object> map) {
        // Becomes true once at least one complete link entry has been searched; if none qualify,
        // the plain text fallback at the end is used.
        boolean isApplied = false;
        if (map.containsKey("links")) {
            DebugLog.warn(DebugLog.getCallerTag(), "Links :: " + map.get("links"));
            // Links must be an ArrayList; any other value leaves isApplied false and the text
            // plain.
            if (map.get("links") instanceof ArrayList) {
                ArrayList<HashMap> array = (ArrayList) map.get("links");
                String text = map.get("text").toString();
                SpannableString ss = new SpannableString(text);

                for (Object kvp : array) {
                    if (!(kvp instanceof HashMap)) continue;
                    HashMap link = (HashMap) kvp;
                    // An entry without all three keys is skipped and cannot set isApplied.
                    if (!link.containsKey("type") ||
                            !link.containsKey("target") ||
                            !link.containsKey("value")) continue;

                    String target = String.valueOf(link.get("target"));
                    String linkType = String.valueOf(link.get("type"));
                    String linkValue = String.valueOf(link.get("value"));

                    // 해당 부분만 찾아서 생성 작업.
                    int fromIndex = -1;
                    // Each pass searches from one past the last match, so all occurrences get a
                    // span; for text "Get X here, X" and target "X", spans cover index 4 and index
                    // 12, then indexOf returns -1 and the loop ends.
                    while (true) {
                        fromIndex = text.indexOf(target, fromIndex + 1);
                        if (fromIndex == -1) { // 없음..
                            isApplied = true;
                            break;
                        } else {
                            ss.setSpan(new ActionSpan(linkType, linkValue, context), fromIndex, fromIndex + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                descriptionView.setText(ss);
                // LinkMovementMethod routes taps in the text view to clickable spans, so the link
                // spans can react.
                descriptionView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            }
        }

        // Reached when there were no links or no complete link entry; the same "text" value is
        // shown without spans.
        if (!isApplied) {
            descriptionView.setText(map.get("text").toString());
        }
    }

    /**
     * Fills the whole screen from one addon map; may run again with updated stats after a review,
     * replacing the views of the first run.
     */
    public void showAddonInfo(Map map) {
        DebugLog.warn(DebugLog.getCallerTag(), "Load Info ::: " + map);
        // The id from the map replaces the one given to loadAddonById, so later download paths use
        // the map's id.
        if (map.containsKey("id")) {
            addonId = map.get("id").toString();
        }
        if (map.containsKey("title")) {
            String title = String.valueOf(map.get("title"));
        }
        // The share map is cast without checking; it enables the share option in showMoreOptions.
        if (map.containsKey("share")) {
            shareInfo = (HashMap) map.get("share");
        }
        AnalyticsTracker.getInstance().logCustomEvent("Open Addon Detail", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));
        // Each shown addon is added to the recent items list, including the re-show after a
        // review.
        AddonUtils.addRecentItem(context, map);
        // required version
        if (map.containsKey("mcversion")) {
            // A mcversion value that is not a map becomes an empty map, which the version check
            // treats as having no required version.
            HashMap checkedVersions = ValueConverter.convertOrDefault(map.get("mcversion"), HashMap.class, new HashMap());
            showCheckedVersions(checkedVersions);
        } else {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        titleView.setText(ValueConverter.convertOrDefault(map.get("title"), String.class, ""));
        // Thumbnail, images
        ArrayList<HashMap> images = new ArrayList<>();
        // The map must hold a non-empty images list; the first image is the thumbnail and get(0)
        // throws on an empty list.
        images.addAll((ArrayList) map.get("images"));
        HashMap firstImage = images.get(0);
        thumbnailUrl = String.valueOf(firstImage.get("url"));
        thumbnailImage.setImageURI(thumbnailUrl);
        // The aspect ratio is only set when both sizes are positive; for 1280 by 720 it is about
        // 1.78.
        if (firstImage.containsKey("width") && firstImage.containsKey("height")) {
            int width = ValueConverter.convertOrDefault(firstImage.get("width"), Integer.class, 0);
            int height = ValueConverter.convertOrDefault(firstImage.get("height"), Integer.class, 0);
            if (width > 0 && height > 0) {
                thumbnailImage.setAspectRatio((float) width / height);
            }
        }

        // 다운로드 목록.
        downloads = new ArrayList<>();
        // The list is replaced on every call, so a re-show after a review rebuilds the rows from
        // the new map.
        downloads.addAll((ArrayList) map.get("downloads"));
        // The rows are built in a posted runnable, so they appear after this method returns.
        showDownloadList();

        try {
            // ModInfo is rebuilt from the map as JSON, then each download map is added to it
            // separately; any failure leaves addonData unset and is only logged.
            addonData = (new Gson()).fromJson(String.valueOf(JsonUtils.toJsonValue(map)), ModInfo.class);
            if (map.containsKey("downloads")) {
                for (Object kvp : (List) map.get("downloads")) {
                    if (kvp instanceof HashMap) {
                        addonData.addItemFromMap((Map<String, Object>) kvp);
                    }
                }
                DebugLog.warn(DebugLog.getCallerTag(), "Download Items.." + addonData.getDownloadItems());
                if (addonData.getDownloadItems() != null) {
                    DebugLog.warn(DebugLog.getCallerTag(), "Download Items.. count : " + addonData.getDownloadItems().size());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A changelogs entry makes the history row visible and passes the list to HistoryActivity
        // on tap.
        if (map.containsKey("changelogs")) {
            ArrayList<Map> changeList = (ArrayList<Map>) ValueConverter.convertOrDefault(map.get("changelogs"), ArrayList.class, null);
            historyLayout.setVisibility(View.VISIBLE);
            historyLayout.setOnClickListener(v -> startActivity(new Intent(context, HistoryActivity.class).putExtra("EXTRA_HISTORY", changeList)));
        }

        images.remove(0); // thumbnail 이미지는 제거.
        // Old gallery views are cleared first so a second call does not duplicate them.
        thumbnailsLayout.removeAllViews();
        thumbnailsLayout.setRowSpacing(AddonListAdapter.dpToPx(4));
        for (Object kvp : images) {
            if (!(kvp instanceof HashMap)) continue;
            HashMap kvpMap = (HashMap) kvp;
            String url = String.valueOf(kvpMap.get("url"));
            // Missing sizes default to -1 and -2, which are never positive, so the gallery falls
            // back to a 1.33 aspect ratio for them.
            int width = (int) ValueConverter.convertOrDefault(kvpMap.get("width"), Integer.class, -1);
            int height = (int) ValueConverter.convertOrDefault(kvpMap.get("height"), Integer.class, -2);
            // An entry with video or youtube data gets a video row; any other entry becomes a
            // plain image.
            if (kvpMap.containsKey("video") || kvpMap.containsKey("youtube")) {
                // Each video gets its own layout.
                View videoLayout = getLayoutInflater().inflate(R.layout.item_imageview_with_video, null);
                final SimpleDraweeView itemImage = videoLayout.findViewById(R.id.item_image);
                final VideoView itemVideo = videoLayout.findViewById(R.id.item_video);
                final ImageButton itemBtnPlay = videoLayout.findViewById(R.id.item_btn_play);
                final ProgressBar itemProgress = videoLayout.findViewById(R.id.item_progress);
                String target;
                // A video url wins over a youtube id; the id is appended to a fixed watch url.
                if (kvpMap.containsKey("video") && ((Map) kvpMap.get("video")).get("url") != null) {
                    target = ((Map) kvpMap.get("video")).get("url").toString();
                } else if (kvpMap.containsKey("youtube") && ((Map) kvpMap.get("youtube")).get("id") != null) {
                    target = "https://www.hahagg.com/watch?v=" + ((Map) kvpMap.get("youtube")).get("id").toString();
                } else {
                    target = null;
                }

                boolean isExternal = target.contains("www.hahagg.com"); // 대체 비디오 외부연결
                final String videoUrl = target;
                DebugLog.warn(DebugLog.getCallerTag(), "Video " + isExternal + " : " + target);

                try {
                    // Entries whose target points to the external host are skipped here and add no
                    // row to the gallery.
                    if (isExternal) {
                        String videoId = ((Map) kvpMap.get("youtube")).get("id").toString();
                        continue;
                    }
                    // The raw height is used as the layout height, so a missing height of -2
                    // equals WRAP_CONTENT.
                    itemImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
                    itemImage.setImageResource(R.drawable.bg_rect_stroke_placeholder);
                    itemImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    itemImage.setImageURI(url);
                    itemImage.setMinimumHeight(AddonListAdapter.dpToPx(40));
                    if (width > 0 && height > 0) {
                        itemImage.setAspectRatio((float) width / height);
                    } else {
                        itemImage.setAspectRatio(1.33f);
                    }
                    itemProgress.setVisibility(View.GONE);
                    // The play button plays in place for direct videos and hands external urls to
                    // an ACTION_VIEW intent.
                    itemBtnPlay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isExternal) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
                            } else {
                                itemProgress.setVisibility(View.VISIBLE);
                                itemVideo.setVisibility(View.VISIBLE);
                                // The tag is set only once the video is prepared, so the first tap
                                // wires the controller and url and later taps just restart
                                // playback.
                                if (itemVideo.getTag() == null) {
                                    MediaController mc = new MediaController(context);
                                    mc.setAnchorView(itemVideo);
                                    Uri uri = Uri.parse(videoUrl);
                                    itemVideo.setMediaController(mc);
                                    itemVideo.setVideoURI(uri);
                                    itemVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            itemVideo.start();
                                            // Storing the MediaController as the tag marks this
                                            // video as prepared for later taps.
                                            itemVideo.setTag(mc);

                                            itemProgress.setVisibility(View.GONE);
                                        }
                                    });
                                    // Restarting on completion makes the video loop until the
                                    // screen closes.
                                    itemVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            itemVideo.start();
                                        }
                                    });
                                } else {
                                    itemVideo.start();
                                }
                            }
                        }
                    });

                    thumbnailsLayout.addView(videoLayout);
                } catch (Exception e) {
                    // Any failure while building a video row drops that row and moves on to the
                    // next image.
                    continue;
                }
            } else {
                SimpleDraweeView imageView = new SimpleDraweeView(context);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setBackgroundResource(R.drawable.bg_rect_stroke_placeholder);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageURI(url);
                imageView.setMinimumHeight(AddonListAdapter.dpToPx(40));
                if (width > 0 && height > 0) {
                    imageView.setAspectRatio((float) width / height);
                } else {
                    imageView.setAspectRatio(1.33f);
                }
                thumbnailsLayout.addView(imageView);
            }
        }

        subtitleView.setText(ValueConverter.convertOrDefault(map.get("title"), String.class, ""));
        // The "ref" entry must be a map; its url, title and type default to empty strings when
        // missing or of another type.
        final String refUrl = ValueConverter.convertOrDefault(((HashMap) map.get("ref")).get("url"), String.class, "");
        final String refTitle = ValueConverter.convertOrDefault(((HashMap) map.get("ref")).get("title"), String.class, "");
        final String refType = ValueConverter.convertOrDefault(((HashMap) map.get("ref")).get("type"), String.class, "");

        referenceView.setClickable(true);
        referenceView.setPaintFlags(referenceView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        referenceView.setText(refTitle);
        referenceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap refEvent = new HashMap();
                refEvent.put("link", refUrl);
                refEvent.put("title", refTitle);
                AnalyticsTracker.getInstance().logCustomEvent("Open Reference", refEvent);

                DebugLog.warn(DebugLog.getCallerTag(), "refType : " + refType);
                // An empty or "default" type opens the in-app page with request 700, whose result
                // may tap a download row; any other type opens the url outside the app.
                if (refType.length() == 0 || refType.equalsIgnoreCase("default")) {
                    Intent intent = new Intent(context, AdflyActivity.class);
                    intent.putExtra("WEBVIEW_TITLE", refTitle);
                    intent.putExtra("WEBVIEW_URL", refUrl);
                    startActivityForResult(intent, 700);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(refUrl)));
                }
            }
        });
        // Rebuilds the tag chips from the same map.
        showTags(map);

        // Description, links
        setDescriptionWithLinks(map);

        if (map != null) {
            // The map tag is what reviewClickListener reads to start the review screen.
            reviewFormView.setTag(map);
            reviewFormView.setOnClickListener(reviewClickListener);
        }

        // Rating, review count and download count default to zero when the stat entries are
        // missing.
        float rating = 0f;
        Integer reviewCount = 0, downloadCount = 0;
        if (map.containsKey("stat")) {
            Map stat = (Map) map.get("stat");
            if (stat.containsKey("rate")) {
                Map rate = (Map) stat.get("rate");
                Double sum = 0.0;
                if (rate.containsKey("count")) {
                    // The review count shown comes from stat.rate.count, not from stat.review.
                    reviewCount = (Integer) ValueConverter.convert(rate.get("count"), Integer.class);
                }
                if (rate.containsKey("sum")) {
                    sum = (Double) ValueConverter.convert(rate.get("sum"), Double.class);
                }
                if (rate.containsKey("avg")) {
                    // The average becomes the star rating passed to setRatingStars.
                    rating = (Float) ValueConverter.convert(rate.get("avg"), Float.class);
                }
            }
            // The download count is read only when stat.review.count exists as well; otherwise it
            // stays zero.
            if (stat.containsKey("review")) {
                Map review = (Map) stat.get("review");
                if (review.containsKey("count")) {
                    Integer count = (Integer) ValueConverter.convert(review.get("count"), Integer.class);
                    if (stat.containsKey("download")) {
                        Map download = (Map) stat.get("download");
                        if (download.containsKey("count")) {
                            downloadCount = (Integer) ValueConverter.convert(download.get("count"), Integer.class);
                        }
                    }
                }
            }
        }
        setRatingStars((RelativeLayout) reviewImagesView, rating);
        // The star row carries the same map, so tapping the stars also opens the review screen.
        reviewImagesView.setTag(map);
        reviewImagesView.setClickable(true);
        reviewImagesView.setOnClickListener(reviewClickListener);
        reviewCountView.setText(AddonUtils.formatIntNumber(reviewCount, true));
        downloadCountView.setText(AddonUtils.formatIntNumber(downloadCount, true));

        if (map.containsKey("badge")) {
            newBadgeView.setVisibility(View.VISIBLE);
            try {
                // A "dark" badge type sets the selected state, which the badge drawable may style;
                // a missing type throws a NullPointerException that is caught.
                boolean isDark = ((Map) map.get("badge")).get("type").toString().equalsIgnoreCase("dark");
                newBadgeView.setSelected(isDark);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // INVISIBLE keeps the badge's space in the layout when there is no badge.
            newBadgeView.setVisibility(View.INVISIBLE);
        }
        // 다운로드 매니저 설정
        DownloadManager.getInstance().resetListener();
        // Listeners are reset first, then registered again for exactly the urls of the shown
        // downloads, so callbacks for other urls do not reach this screen.
        if (downloads != null && downloads.size() > 0) {
            ArrayList<String> urls = new ArrayList();
            for (Object kvp : downloads) {
                if (!(kvp instanceof HashMap)) continue;
                HashMap kvpMap = (HashMap) kvp;
                if (kvpMap != null && kvpMap.containsKey("url")) {
                    urls.add(String.valueOf(kvpMap.get("url")));
                }
            }
            DebugLog.warn(DebugLog.getCallerTag(), "DownloadManager set keys " + urls);
            DownloadManager.getInstance().setDownloadListener(urls, downloadListener);
        }
    }

    /**
     * Decides what a tap on a download row means from the DownloadManager state: stop a running
     * download, open image options, start a download, or install.
     */
    private void onDownloadClicked(View view, String url, ProgressBar progressBar, String key) { // 다운로드 관련 처리.
        final boolean downloadRunning = DownloadManager.getInstance().isRunning(url);
        boolean downloadExist = DownloadManager.getInstance().isDownloaded(context, addonId, url);
        DebugLog.warn(DebugLog.getCallerTag(), "Download ::: " + view.getTag() + " ::: " + downloadExist);
        // A running download only asks whether to stop, whatever is on disk.
        if (downloadRunning) {
            confirmStopDownload(url);
        } else if (downloadRunning && !downloadExist) {
            DebugLog.warn(DebugLog.getCallerTag(), "Downloading ::: " + key);
        } else {
            // The tag is the download entry set in showDownloadList.
            final HashMap kvpMap = (HashMap) view.getTag();
            // Png entries are handled by the image options dialog and never downloaded or
            // installed through this path.
            if (showImageOptions(kvpMap)) return;
            if (!downloadExist) { // 다운로드 시작
                // Without an md5 the salt stays null and startDownload rejects the request with
                // the invalid hash toast.
                String md5 = null;
                if (kvpMap.containsKey("md5")) {
                    md5 = kvpMap.get("md5").toString();
                }
                startDownload(addonId, url, md5, progressBar);
            } else { // 인스톨 시작.
                // Passes null and this activity to AdHelper.handlePurchase before the install
                // starts.
                AdHelper.handlePurchase(null, this);

                // Once the user chose not to see the notice again, installs skip the dialog.
                if (prefs.getBoolean("DO_NOT_SHOW_AGAIN", false)) {
                    prepareInstall(url);
                } else {
                    try {
                        MaterialDialog dialog = new MaterialDialog.Builder(context)
                                .content(R.string.dialg_black_out_content)
                                .positiveText(R.string.dialg_black_out_btn_ok)
                                .positiveColorRes(R.color.slate)
                                .negativeText(R.string.dialg_black_out_btn_do_not_show_again)
                                .negativeColorRes(R.color.warm_pink)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        prepareInstall(url);
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        // The negative button stores the choice and still
                                        // installs, so both buttons lead to prepareInstall.
                                        prefs.edit().putBoolean("DO_NOT_SHOW_AGAIN", true).commit();
                                        prepareInstall(url);
                                    }
                                })
                                .show();
                    } catch (final MaterialDialog.DialogException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Walks the ImageView children in order and subtracts one from the rating per star; for 2.5
     * the first two stars are selected but not enabled, the third is selected and enabled as the
     * partial star, and the fourth has a rating of -0.5 so it is neither.
     */
    private void setRatingStars(RelativeLayout layout, float rating) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) {
                ImageView emptyStarImage = (ImageView) layout.getChildAt(i);
                // A star is enabled only when its remaining rating lies strictly between 0 and 1,
                // which marks it as partly filled.
                if (rating <= 0 || rating >= 1) {
                    emptyStarImage.setEnabled(false);
                } else {
                    emptyStarImage.setEnabled(true);
                }
                if (rating > 0) {
                    emptyStarImage.setSelected(true);
                } else {
                    emptyStarImage.setSelected(false);
                }
                rating -= 1;
            }
        }
    }

    /**
     * Fills typesLayout with a chip per tag, or one type chip for older data, or hides it when
     * neither is present.
     */
    private void showTags(Map<String, Object> map) {
        // Old chips are removed first so a second call does not repeat them.
        typesLayout.removeAllViewsInLayout();
        typesLayout.setVisibility(View.VISIBLE);
        if (map.containsKey("tags")) {
            DebugLog.warn(DebugLog.getCallerTag(), "Tag Make " + map.get("tags"));
            if (map.get("tags") instanceof ArrayList) {
                ArrayList<Map<String, Object>> array = (ArrayList) map.get("tags");
                for (Object kvp : array) {
                    // Only HashMap tags are passed to addTagView; other entries are skipped.
                    if (kvp instanceof HashMap)
                        AddonUtils.addTagView(context, (HashMap<String, Object>) kvp, typesLayout);
                }
            }
        } else if (map.containsKey("type")) { // 예전 버전 매뉴.
            View typeText = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
            View v = typeText.findViewById(R.id.txt_type);
            // The type chip background is tinted grey with SRC_ATOP so the drawable's shape is
            // kept.
            v.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
            TextView txt_type = (TextView) v;
            // Any type other than "mcpack" shows the mcworld label.
            String typeStr = getString(map.get("type").toString().contentEquals("mcpack") ? R.string.mcpack : R.string.mcworld);
            txt_type.setText(typeStr);
            typesLayout.addView(typeText);
        } else {
            typesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the parts as filePath, separator, addonId, separator, fileName; for "d", "/", "42" and
     * "a.mcaddon" it gives "d/42/a.mcaddon".
     */
    private StringBuilder buildDownloadPath(String addonId, String filePath, String separator, String fileName) {
        return new StringBuilder().append(filePath + separator + addonId + separator).append(fileName);
    }

    /**
     * Offers the text to every app that accepts plain text shares; nothing happens when no app
     * does.
     */
    public void shareText(String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        // Each matching activity gets its own intent pinned to its package, with a subject added
        // for some listed packages.
        List<ResolveInfo> resInfos = pm.queryIntentActivities(share, 0);

        if (!resInfos.isEmpty()) {
            List<Intent> targetShareIntents = new ArrayList();
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                Intent targetShare = new Intent(Intent.ACTION_SEND);
                targetShare.setType("text/plain");
                if ("com.facebook.android".equals(packageName)) {
                    targetShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                } else if ("com.twitter.android".equals(packageName)) {
                } else if ("com.google.android.gm".equals(packageName)) {
                    targetShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                } else if ("com.android.email".equals(packageName)) {
                    targetShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                }
                targetShare.putExtra(Intent.EXTRA_TEXT, text);
                targetShare.setPackage(packageName);
                targetShareIntents.add(targetShare);
            }

            // The first intent becomes the chooser target and the rest are added as initial
            // intents, so all apps appear in one chooser.
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share..");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
            startActivity(chooserIntent);
        }
    }

    /**
     * Shows the shared spinner, creating it on first use; posting makes it safe to call from a
     * background thread.
     */
    public void showProgress() {
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the addon id and target language to the translate API and swaps text in the
     * description with the returned pairs.
     */
    public void translateAddon(String toLang) { //ko, en, ja, ...
        showProgress();
        new Thread() {
            public void run() {
                ApiClient.getInstance().translateAddon(addonId, toLang, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(final boolean success, String message, final Object data) {
                        DebugLog.warn(DebugLog.getCallerTag(), "TEST " + success + " ] " + data);
                        // The progress dialog is hidden on any response, success or not;
                        // hideProgress posts to the main looper itself.
                        hideProgress();
                        if (success) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The current text is read as plain text, so link spans set by
                                    // setDescriptionWithLinks are not kept after translation.
                                    String originalText = String.valueOf(descriptionView.getText());
                                    try {
                                        Map<String, Object> resultMap = JsonUtils.toMap((JSONObject) data);
                                        for (Object key : resultMap.keySet()) {
                                            String k = String.valueOf(key);
                                            String v = String.valueOf(resultMap.get(k));
                                            // Each returned key is replaced by its value
                                            // everywhere; with text "Hello world" and a pair
                                            // "Hello" to "Hola" the result is "Hola world".
                                            originalText = originalText.replace(k, v);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // If the result is not valid JSON the text is set back
                                    // unchanged.
                                    descriptionView.setText(originalText);
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Asks before cancelling a running download; only the stop button calls cancelTask.
     */
    public void confirmStopDownload(final String url) {
        try {
            new MaterialDialog.Builder(context)
                    .title(R.string.stop_download_title)
                    .positiveColorRes(R.color.warm_pink)
                    .positiveText(R.string.stop_download)
                    .negativeColorRes(R.color.slate)
                    .negativeText(R.string.continue_download)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            // Cancelling is left to DownloadManager; the row changes when its
                            // listener reports the result.
                            DownloadManager.getInstance().cancelTask(url);
                        }
                    })
                    .show();
        } catch (final MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a small list dialog with report, optional share and optional translate entries and
     * acts on the chosen label.
     */
    public void showMoreOptions() {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_more_option, null));
        dialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Report is always present and first.
        menuOptions = new String[]{getString(R.string.report)};

        // Share is added only when the addon map had a share entry.
        if (shareInfo != null) {
            List<String> values = new ArrayList<>();
            values.addAll(Arrays.asList(menuOptions));
            values.add(getString(R.string.share));
            menuOptions = values.toArray(new String[values.size()]);
        }
        if (prefs != null) {
            List<String> values = new ArrayList<>();
            values.addAll(Arrays.asList(menuOptions));
            // Translate appears only when enabled in prefs and the device language is not English;
            // its label ends with " to " and the language's display name.
            if (prefs.getBoolean("PREF_TRANSLATE_ENABLE", false) && !Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                values.add(getString(R.string.translate) + " to " + Locale.getDefault().getDisplayLanguage());
                menuOptions = values.toArray(new String[values.size()]);
            }
        }
        final ListView optionList = dialog.findViewById(R.id.list);
        // The adapter holds labels, so the choice is matched by comparing text rather than by
        // position.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_more_text, menuOptions);
        optionList.setAdapter(adapter);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selected = adapter.getItem(position);
                DebugLog.warn(DebugLog.getCallerTag(), " Option clicked ... ::::" + selected);
                // Report and share need an addon id; without one the tap just closes the dialog.
                if (selected.contentEquals(getString(R.string.report))) {
                    if (addonId != null) {
                        Intent intent = new Intent(context, ReportActivity.class);
                        intent.putExtra("ADDON_ID", addonId);
                        startActivity(intent);
                    }
                } else if (selected.contentEquals(getString(R.string.share))) { // 공유하기
                    if (addonId != null) {
                        shareAddon();
                    }
                } else if (selected.startsWith(getString(R.string.translate))) { // 번역하기
                    // The device language code is lower-cased, and "zh" becomes "zh-cn" before
                    // translateAddon.
                    String lang = Locale.getDefault().getLanguage().toLowerCase();
                    if (lang.equalsIgnoreCase("zh")) {
                        lang = "zh-cn"; // 중국어는 간체로 처리함.
                    }
                    DebugLog.warn(DebugLog.getCallerTag(), "Translate to.. " + Locale.getDefault().getDisplayLanguage() + " : " + Locale.getDefault().getLanguage() + " :: " + lang);
                    translateAddon(lang);
                }
                dialog.dismiss();
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog window wraps its content width instead of the default dialog width.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.show();
    }


    @Override
    public void finish() {
        // When this screen is the last of its task, the main screen is started first and no result
        // is returned.
        if (isTaskRoot()) {
            DebugLog.warn(DebugLog.getCallerTag(), "Need to start new..");
            startActivity(new Intent(context, MainActivity.class));
            shouldReturnResult = false;
        }
        // The map in EXTRA_INFO is returned as UPDATE_INFO with bookmarked set to false after a
        // review updated it.
        if (shouldReturnResult) {
            Intent intent = getIntent();
            if (intent.getSerializableExtra("EXTRA_INFO") != null && intent.getSerializableExtra("EXTRA_INFO") instanceof HashMap) {
                HashMap intentMap = (HashMap) intent.getSerializableExtra("EXTRA_INFO");
                intentMap.put("bookmarked", false);
                intent.putExtra("UPDATE_INFO", intentMap);
                setResult(RESULT_OK, intent);
            }
        }
        // Every attached fragment is removed in its own transaction before the activity finishes.
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(frag);
                transaction.commit();
            }
        }
        super.finish();
        // The slide animation runs the reverse of the one set in onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Finds the row by the md5 hex of the url and shows the progress on its bar; unknown urls are
     * ignored.
     */
    public void updateDownloadProgress(String url, Integer progress) {
        String key = AddonUtils.md5Hex(url);
        if (downloadItemViews.containsKey(key)) {
            if (downloadItemViews.get(key) instanceof View) {
                View targetView = (View) downloadItemViews.get(key);
                ProgressBar progressBar = targetView.findViewById(R.id.progress);
                // A negative progress hides the bar and leaves its value untouched.
                if (progress < 0) {
                    progressBar.setVisibility(View.INVISIBLE);
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);

                // Logging happens only when the value changed, so repeated equal updates add no
                // log line.
                if (progressBar.getProgress() != progress) {
                    DebugLog.warn(DebugLog.getCallerTag(), "Download Manager : " + progress + " percent.." + url + " :: " + context.toString());
                }
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Appends the suffix unless already present; "a/b" with "/" gives "a/b/", while "a/b/" stays
     * unchanged.
     */
    private String ensureSuffix(String path, String suffix) {
        if (!path.endsWith(suffix)) { // add suffix
            path = path + suffix;
        }
        return path;
    }

    /**
     * Returns false for entries without a url or whose url does not end in ".png", so callers
     * continue with the normal download; for png urls it shows the skin options and returns true
     * even if the dialog fails.
     */
    public boolean showImageOptions(final HashMap<String, Object> info) {
        final String url;
        if (!info.containsKey("url")) return false;
        url = String.valueOf(info.get("url"));
        if (!url.endsWith(".png")) return false; // 기타 기능일 경우

        final String md5 = info.containsKey("md5") ? info.get("md5").toString() : null;
        try {
            MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .items(new String[]{getString(R.string.dialog_skin_option_save_photo), getString(R.string.dialog_skin_option_how_to)})
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            if (position == 0) { // 이미지 다운로드
                                // The entry is kept so a permission grant for request 999 can show
                                // these options again.
                                pendingSkinInfo = info;
                                String skinImageUrl = "https://studio.example/mcpeaddons/skinimport";
                                // The fixed skin url is passed as the salt and no progress bar is
                                // given, so startDownload skips marking and analytics for this
                                // download.
                                startDownload(addonId, url, skinImageUrl, null);
                            } else if (position == 1) {
                                Intent intent = new Intent(context, HelpActivity.class);
                                intent.putExtra("WEBVIEW_TITLE", text.toString());
                                String fetchUrl = "https://studio.example/mcpeaddons/skinimport";
                                try {
                                    DebugLog.warn(DebugLog.getCallerTag(), "Fetch..... " + remoteConfig.getValue("skin_import_tutorial_url").asString());
                                    // The tutorial url comes from remote config; any exception,
                                    // such as no remote config, keeps the fixed default.
                                    fetchUrl = remoteConfig.getValue("skin_import_tutorial_url").asString();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (ClassCastException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                intent.putExtra("WEBVIEW_URL", fetchUrl);
                                startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (final MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Repaints one row to its install or download look once a download ends or fails.
     */
    public void updateDownloadState(String originalUrl, boolean downloaded) {
        String key = AddonUtils.md5Hex(originalUrl);
        if (downloadItemViews.containsKey(key)) {
            if (downloadItemViews.get(key) instanceof View) {
                View targetView = (View) downloadItemViews.get(key);
                ImageView image = targetView.findViewById(R.id.img_icon);
                TextView textView = targetView.findViewById(R.id.txt_ref_type);
                // The progress bar is hidden whether the download succeeded or not.
                targetView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

                int label;
                // Only a finished non-png file gets the install look; png skins keep the download
                // look after success.
                if (downloaded && !originalUrl.toLowerCase().endsWith(".png")) { // 설치하기
                    targetView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                    image.setImageResource(R.drawable.ic_install);
                    label = R.string.install;
                } else { // 다운로드 하기
                    targetView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                    image.setImageResource(R.drawable.ic_download);
                    label = R.string.download;
                }
                textView.setText(getString(label));
                DebugLog.warn(DebugLog.getCallerTag(), "Download Manager : downloaded [" + downloaded + "] url : " + originalUrl + " :: " + context.toString());
            }
        }
    }

    /**
     * The third argument is passed both to the check and to startDownload; callers pass either the item
     * md5 or the skin import url.
     */
    public void startDownload(String addonId, String url, String salt, ProgressBar prog) { // 다운로드 기능.
        // A blank url or salt stops here with a toast, so entries without an md5 cannot be
        // downloaded.
        if (app.text.StringUtils.isAnyBlank(url, salt)) {
            Toast.makeText(context, getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show(); // 잘못된 포맷 확인
            return;
        }

        // The download directory is made to end in "/" before the addon folder and file name are
        // joined to it.
        String filePath = ensureSuffix(DownloadManager.getInstance().getDownloadDir(context, "Download"), "/");
        String fileName = url.substring(url.lastIndexOf("/")).replace("/", "");
        StringBuilder targetFilePath = buildDownloadPath(addonId, filePath, "/", fileName);
        // startDownload returning false means the download was refused because too many are running;
        // nothing is recorded then.
        if (!DownloadManager.getInstance().startDownload(url, targetFilePath.toString(), salt, downloadListener)) { // 돌아갈 때  콜백 받음.
            DialogUtils.showDialog(context, getString(R.string.error_too_many_downloads_exist));
            AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
            return;
        } else if (prog == null) {
            return;
        }
        // The addon is marked as downloaded and, when present, its ModInfo is stored.
        ApiClient.getInstance().markDownloaded(context, addonId);
        if (addonData != null) {
            addonData.store(context);
        }
        // The bar starts visible at 0 until the listener posts progress.
        prog.setVisibility(View.VISIBLE);
        prog.setProgress(0);

        AnalyticsTracker.getInstance().logCustomEvent("Download Start", new Gson().fromJson("{'addonid':'" + this.addonId + "', 'url':'" + url + "', 'md5':'" + salt + "'}", Map.class));
    }

    /**
     * Dismisses the shared spinner on the main looper; it creates the dialog first if none exists
     * yet.
     */
    public void hideProgress() {
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the downloaded file with FileInstaller; returns false only when the file is missing or
     * FileInstaller.openFile returns false.
     */
    public boolean installAddon(String filePath) { // 설치 메인 로직
        showProgress();

        File mcAddonFile = new File(filePath);
        // A missing file logs a re-download event and returns false, and finishInstall then
        // redraws the list.
        if (!mcAddonFile.exists()) {
            Toast.makeText(context, getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            hideProgress();
            AnalyticsTracker.getInstance().logCustomEvent("Install Re-download", new Gson().fromJson("{'error':'not found addon'}", Map.class));
            return false;
        }
        hideProgress();
        // 예전 호환성 체크 로직
        if (isVersionTooLow) {
            try {
                MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .content(getString(R.string.warnning_installed_version_low))
                        .positiveText(getString(R.string.warnning_installed_version_low_continue))
                        .positiveColorRes(R.color.slate)
                        .negativeText(getString(R.string.warnning_installed_version_low_cancel))
                        .negativeColorRes(R.color.warm_pink)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // Only the continue button opens the file; cancel just closes the
                                // dialog.
                                FileInstaller.openFile(context, filePath);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } catch (final MaterialDialog.DialogException e) {
                e.printStackTrace();
            }
            // True is returned as soon as the dialog is shown, whatever the user then picks, so
            // the list is not redrawn.
            return true;
        } else {
            // With no warning the file opens at once, and the result decides the return value and
            // the analytics event.
            if (FileInstaller.openFile(context, filePath)) {
                AnalyticsTracker.getInstance().logCustomEvent("Install Addon", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));
                return true;
            }
            AnalyticsTracker.getInstance().logCustomEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.warn(DebugLog.getCallerTag(), "Activity Result..." + data + ", " + requestCode);
        // Request 700 is the reference page; a download link it hands back is tapped on its row.
        if (resultCode == RESULT_OK && requestCode == 700) {
            // The row is found by the md5 hex of the returned url and its button is clicked as if
            // tapped, so the usual download or install path runs.
            View row = (View) downloadItemViews.get(AddonUtils.md5Hex(data.getStringExtra("DOWNLOAD_URL")));
            if (row != null) row.findViewById(R.id.btn_content).performClick();
        }
        if (resultCode == RESULT_OK && requestCode == 600) {
            if (data != null) {
                String addonId = null;
                if (data.hasExtra("EXTRA_ADDON_ID")) {
                    addonId = data.getStringExtra("EXTRA_ADDON_ID");
                }
                // A result without an addon id only logs.
                if (addonId != null && addonId.length() != 0) {
                    if (data.hasExtra("RATE")) {
                        HashMap reviewStats = (HashMap) data.getSerializableExtra("RATE");
                        // The stats are written into EXTRA_INFO, which a deep-linked screen set
                        // when it loaded the addon.
                        HashMap addonInfo = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
                        // The new rate map replaces stat.rate only when EXTRA_INFO already has a
                        // stat entry; otherwise nothing changes.
                        if (addonInfo.containsKey("stat")) {
                            HashMap statsMap = (HashMap) addonInfo.get("stat");
                            statsMap.put("rate", reviewStats);
                            addonInfo.put("stat", statsMap);
                            getIntent().putExtra("EXTRA_INFO", addonInfo);
                            // The whole screen is rebuilt from the updated map, replacing the
                            // views of the first run.
                            showAddonInfo(addonInfo);
                            // Marks that finish should return the updated map to the caller.
                            shouldReturnResult = true;
                        }
                    }
                } else {
                    DebugLog.warn(DebugLog.getCallerTag(), "Update falied... empty addonId " + addonId);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        DebugLog.warn(DebugLog.getCallerTag(), "Screen Orientation " + width + ", " + height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the right; finish plays the reverse.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_addon_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;
        // Phones are locked to portrait; tablets may rotate.
        if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Remote config stays null without Play services, and every ratio read from it then falls
        // back to 0.
        if (NativeAdManager.getInstance().isPlayServicesAvailable(this)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        // The handler runs on the main looper, so the posted UI work in this class always lands on
        // the main thread.
        mainHandler = new Handler(getMainLooper());
        prefs = getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(new Point());

        initViews();
        try {
            // EXTRA_INFO holds the addon map when another screen opens this one.
            Map item = (Map) getIntent().getSerializableExtra("EXTRA_INFO");

            // Without a map the id comes from ADDONID; with neither the screen closes at once.
            if (item == null) { // 딥링크로 접근 시에.
                addonId = getIntent().getStringExtra("ADDONID");
                if (addonId == null) {
                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    loadAddonById(addonId);
                }
                // Returning here skips the interstitial preload and the ad container setup below
                // for screens opened by id.
                return;
            } else {
                showAddonInfo(item);
                if (AppConfig.adsEnabled) {
                    NativeAdManager.getInstance().loadInterstitialAds(context);
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        } catch (NullPointerException e) {
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        }

        nativeAdContainer = findViewById(R.id.nativeAdView);
        // Passes null and this activity to AdHelper.handlePurchase, then loads the large banner
        // into its container.
        AdHelper.handlePurchase(null, this);
        largeBannerContainer = findViewById(R.id.largeBannerAdView);
        AdHelper.loadLargeAd(largeBannerContainer);
    }

    @Override
    public void onDestroy() {
        // A showing dialog is dismissed so its window is not left attached to the closing
        // activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Clears download listeners so callbacks stop reaching this closed screen, and drops the
        // interstitial kept for it.
        DownloadManager.getInstance().resetListener();
        if (NativeAdManager.getInstance().interstitialMap != null)
            NativeAdManager.getInstance().interstitialMap.remove(context);
        DebugLog.warn(DebugLog.getCallerTag(), "Download Manager reset " + context.toString());
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 999:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();

                    // A copy of the pending entry is shown and the pending field cleared, so one
                    // grant triggers one retry.
                    if (pendingSkinInfo != null) {
                        HashMap info = new HashMap();
                        info.putAll(pendingSkinInfo);
                        showImageOptions(info);
                        pendingSkinInfo = null;
                    }
                } else {
                    Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                }
                return;
            case 998:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                    // The path recorded by prepareInstall is retried; with none recorded, nothing
                    // happens.
                    if (pendingFilePath != null) {
                        installAddon(pendingFilePath);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                }
                return;
            // Other codes go to the superclass; any exception it throws is only logged.
            default:
                try {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppConfig.adsEnabled) {
            // Each resume may show an interstitial; without remote config the ratio is 0.0.
            double showRatio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble() : 0.0;
            NativeAdManager.getInstance().showInterstitial(context, showRatio, null, this);
        }
    }

    /**
     * Starts an install of an already downloaded url, or redraws the rows when the file is not on
     * disk.
     */
    public void prepareInstall(String url) {
        // 다운로드 받은 것이 존재하는 지 체크
        boolean exist = DownloadManager.getInstance().isDownloaded(context, addonId, url);
        if (!exist) {
            showDownloadList();
            return;
        }
        String filePath = DownloadManager.getInstance().getFilePath(context, addonId, url);
        // Recorded so a permission grant for request 998 can retry with the same file.
        pendingFilePath = filePath;

        showProgress();
        // The spinner shows for 500 ms before finishInstall runs on the main looper.
        mainHandler.postDelayed(() -> finishInstall(filePath), 500);
    }

    /**
     * Shares the share map's url as plain text; a share map without a url does nothing.
     */
    public void shareAddon() {
        if (shareInfo.containsKey("url")) {
            shareText(String.valueOf(shareInfo.get("url")));
        }
    }

    /**
     * Rebuilds the download rows on the main looper; does nothing until downloads has been set by
     * showAddonInfo.
     */
    public void showDownloadList() {
        if (downloads != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int count = 0; // 실제 추가된 아이템이 index 가 아니기 때문에 따로 처리.

                    // Old rows are removed first, and every row built below is put again in
                    // downloadItemViews under its key, replacing the old view.
                    downloadContentLayout.removeAllViewsInLayout();
                    int row;
                    if (AppConfig.isAmazonBuild) {
                        row = AppConfig.adsEnabled ? (useSplitLayout ? 2 : 1) : (useSplitLayout ? 3 : 2);
                    }

                    for (Object kvp : downloads) {
                        if (!(kvp instanceof HashMap)) continue;
                        HashMap kvpMap = (HashMap) kvp;
                        View itemView = getLayoutInflater().inflate(R.layout.item_download, null, false);
                        // A missing or non-string url becomes "" and the entry is skipped without
                        // a row.
                        final String url = ValueConverter.convertOrDefault(kvpMap.get("url"), String.class, "");
                        if (app.text.StringUtils.isNoneBlank(url)) {
                            final String key = AddonUtils.md5Hex(url);
                            String title = ValueConverter.convertOrDefault(kvpMap.get("title"), String.class, "");
                            // The title is wrapped in parentheses, and the size text is appended
                            // when a length is given.
                            title = "(" + title + ")";
                            String sizeStr = null;
                            if (kvpMap.containsKey("length")) {
                                // The length may arrive as text or number; it is parsed as a
                                // double and truncated, so "1536.0" becomes 1536 bytes.
                                sizeStr = " - " + AddonUtils.formatBytes((long) Double.parseDouble(String.valueOf(kvpMap.get("length"))), true);
                                title += sizeStr;
                            }

                            final ImageView imgView = itemView.findViewById(R.id.img_icon);
                            TextView typeView = itemView.findViewById(R.id.txt_ref_type);
                            final TextView textView = itemView.findViewById(R.id.txt_ref_title);
                            int label;
                            // The row's look depends on whether the file is already on disk:
                            // install look if so, download look otherwise.
                            if (DownloadManager.getInstance().isDownloaded(context, addonId, url)) {
                                itemView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                                imgView.setImageResource(R.drawable.ic_install);
                                label = R.string.install;
                            } else {
                                itemView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                                imgView.setImageResource(R.drawable.ic_download);
                                label = R.string.download;
                            }
                            typeView.setText(getString(label));
                            // A running download shows its bar at 0 at once; the listener fills in
                            // the real value later.
                            boolean downloading = DownloadManager.getInstance().isRunning(url); // 개별 다운로드 체크
                            final ProgressBar progressBar = itemView.findViewById(R.id.progress);
                            progressBar.setVisibility(View.INVISIBLE);
                            // The bar is tagged with its url so it can be matched to its download.
                            progressBar.setTag(url);
                            if (downloading) {
                                DebugLog.warn(DebugLog.getCallerTag(), "Downloading ::: " + url);
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(0);
                            }

                            if (sizeStr != null) {
                                Spannable span = new SpannableString(title);
                                // The size text is found by indexOf and drawn at 0.7 times the
                                // text size, so the title stays larger than the size.
                                int start = title.indexOf(sizeStr);
                                span.setSpan(new RelativeSizeSpan(0.7f), start, start + sizeStr.length(), 0);
                                textView.setText(span, TextView.BufferType.SPANNABLE);
                            } else {
                                textView.setText(title);
                            }

                            // The entry map is the button's tag, which onDownloadClicked reads
                            // back for the md5 and the png check.
                            itemView.findViewById(R.id.btn_content).setTag(kvpMap);
                            itemView.findViewById(R.id.btn_content).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onDownloadClicked(view, url, progressBar, key);
                                }
                            });
                            // Registering the row under its key is what lets progress, state and
                            // reference results reach it later.
                            downloadItemViews.put(key, itemView);
                            downloadContentLayout.addView(itemView);


                            count++;
                            // A 16 dp transparent spacer follows a row while the added count is
                            // below the list size, so with three valid entries spacers follow the
                            // first two only.
                            if (count < downloads.size()) {
                                View itemSplitBar = new View(context);
                                itemSplitBar.setBackgroundColor(Color.TRANSPARENT);
                                itemSplitBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.dpToPx(16)));
                                downloadContentLayout.addView(itemSplitBar);
                            }
                        }
                    }
                }
            });
        }
    }

}
