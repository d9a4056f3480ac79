/*
 * A fragment that shows one suggested addon as a card, or an empty slot that is filled with a
 * native ad when the passed map carries an ADS key. onCreateView reads the addon map and picks the
 * layout, which sets isNativeAd; onActivityCreated then runs bindViews before bindData, because
 * bindData uses the views and screen width that bindViews stores. Tapping a card opens the detail
 * screen (request 500) or the review screen (request 600) from the host activity. Results come
 * back as ActivityResult events on MainThreadBus while the fragment is started, and
 * onActivityResult updates the addon map and rebinds.
 */
package brarevo.minecraft.modsforminecraftpe.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import brarevo.minecraft.modsforminecraftpe.ActivityResult;
import brarevo.minecraft.modsforminecraftpe.AddonDetailActivity;
import brarevo.minecraft.modsforminecraftpe.AddonUtils;
import brarevo.minecraft.modsforminecraftpe.AppConfig;
import brarevo.minecraft.modsforminecraftpe.MainThreadBus;
import brarevo.minecraft.modsforminecraftpe.MyApplication;
import brarevo.minecraft.modsforminecraftpe.NativeAdManager;
import brarevo.minecraft.modsforminecraftpe.R;
import brarevo.minecraft.modsforminecraftpe.ReviewActivity;
import brarevo.minecraft.modsforminecraftpe.addons.AddonListAdapter;

import utils.AnalyticsTracker;
import utils.DebugLog;

public class AddonSuggestionFragment extends Fragment {
    public Context context;
    public ProgressDialog progressDialog;
    /**
     * Map behind the card; onActivityResult replaces it or edits its stat entry before calling
     * bindData again.
     */
    private HashMap addon;
    /**
     * Ad slot size read from the WIDTH and HEIGHT entries; bindData subtracts 20dp from each and
     * skips the ad when the result is too small.
     */
    private int adWidth, adHeight;
    private boolean isNativeAd;
    private TextView titleText, kindText, downloadCountText, reviewCountText;
    private ImageView newBadge;
    private Button moreButton;
    private SimpleDraweeView thumbnail;
    private RelativeLayout reviewImages;
    private LinearLayout adsContainer;
    private int screenWidth;
    public FirebaseRemoteConfig remoteConfig;
    private int horizontalMargin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs an ADDON argument holding a HashMap; without arguments or that entry this line
        // fails before any view exists.
        addon = (HashMap) getArguments().getSerializable("ADDON");
        String addonId = (String) addon.get("id");
        context = getContext();
        // remoteConfig stays null without Play services, and moreClickListener then uses an ad
        // ratio of 0.
        if (NativeAdManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        Handler uiHandler = new Handler(Looper.getMainLooper());
        int layoutId = R.layout.item_addon_suggetion;
        // Ad entries must also carry WIDTH and HEIGHT as Integers, since these casts unbox them.
        if (addon.containsKey("ADS")) {
            adWidth = (int) addon.get("WIDTH");
            adHeight = (int) addon.get("HEIGHT");
            isNativeAd = true;
            layoutId = R.layout.item_admob_native_express_suggetion;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        DebugLog.warnFormatted(DebugLog.getCallerTag(), "Activity Result..." + intent + ", " + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            // 500 comes back from the detail screen opened by moreClickListener, 600 from the
            // review screen opened by reviewClickListener.
            if ((requestCode == 500 || requestCode == 600) && intent != null) {
                // UPDATE_INFO carries a whole replacement map; other results carry only an addon
                // id and possibly a RATE map.
                if (intent.hasExtra("UPDATE_INFO")) {
                    HashMap addonUpdated = (HashMap) intent.getSerializableExtra("UPDATE_INFO");
                    // Every suggestion page hears each result, so only the page of that addon
                    // takes it, and shows it at once.
                    if (String.valueOf(addonUpdated.get("id")).contentEquals(String.valueOf(addon.get("id")))) {
                        addon = addonUpdated;
                        bindData();
                    }

                } else {
                    String addonId = null;
                    if (intent.hasExtra("EXTRA_ADDON_ID")) {
                        addonId = intent.getStringExtra("EXTRA_ADDON_ID");
                    }
                    if (addonId == null || addonId.length() == 0) {
                        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Update falied... empty addonId " + addonId);
                    } else {
                        // Only the page of the rated addon takes the RATE extra, into its stat as
                        // bindData reads it (a new one for an addon without stats).
                        if (addonId.contentEquals(String.valueOf(addon.get("id")))) {
                            if (intent.hasExtra("RATE")) {
                                if (!addon.containsKey("stat"))
                                    addon.put("stat", new HashMap());
                                ((Map) addon.get("stat")).put("rate", (HashMap) intent.getSerializableExtra("RATE"));
                                bindData();
                            }
                        }
                    }
                }
            }
        }
    }

    private void bindViews(View rootView) {
        // Needs an Activity as context; the display width in pixels sets the card width in
        // bindData.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        horizontalMargin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        horizontalMargin = AddonListAdapter.pxToDp(horizontalMargin);
        if (isNativeAd) {
            adsContainer = rootView.findViewById(R.id.ads_container);
        }
        else {
            thumbnail = rootView.findViewById(R.id.img_thumbnail);
            titleText = rootView.findViewById(R.id.txt_title);
            kindText = rootView.findViewById(R.id.txt_kind);
            moreButton = rootView.findViewById(R.id.btn_more);
            reviewImages = rootView.findViewById(R.id.review_images);
            reviewCountText = rootView.findViewById(R.id.txt_review_count);
            downloadCountText = rootView.findViewById(R.id.txt_download_count);
            newBadge = rootView.findViewById(R.id.badge_new);
        }
    }

    private void bindData() {
        if (isNativeAd) {
            final LinearLayout container = adsContainer;
            // Drop a native ad that was loaded for another entry
            if (container.getTag() != null && !container.getTag().toString().endsWith(addon.get("ID").toString())) {
                if (container.getChildCount() > 0) {
                    container.removeAllViews();
                }
            }
            // A container that still holds a matching ad is left alone, so rebinding after a
            // result does not request a second ad.
            if (container.getChildCount() == 0) {
                String adUnitId = addon.get("AD_UNIT_ID").toString();
                // Example: if WIDTH is 300 and dpToPx(20) returns 40, adW is 260, which is below
                // 280, so no ad is requested.
                int adW = adWidth - AddonListAdapter.dpToPx(20);
                int adH = adHeight - AddonListAdapter.dpToPx(20);
                if (adW < 280 || adH < 132) {
                    DebugLog.logWarning(DebugLog.getCallerTag(), "Not match size :: " + adW + " :: " + adH);
                    return;
                }
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The loader is built here and asked for one ad right after.
                AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                         @Override
                                         public void onNativeAdLoaded(NativeAd ad) {
                                             // Inflated with no parent so it can be added to the
                                             // container below; the tag set next lets a later
                                             // bindData tell whether this ad belongs to the
                                             // current entry.
                                             NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified, null);
                                             String adId = String.valueOf(addon.get("ID"));
                                             container.setTag("ID:" + adId);
                                             NativeAdManager.getInstance().populateAdView(ad, adView);
                                             container.addView(adView);
                                         }
                                     }
                        ).withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                            }
                        }).build();
                adLoader.loadAds(NativeAdManager.getInstance().buildAdRequest(), 1);
            }
        } else {
            try {
                // A missing images list or url throws a NullPointerException, which is caught so
                // the title, stats and badge below are still bound.
                Map image = ((ArrayList<Map>) addon.get("images")).get(0);
                thumbnail.setClickable(false);
                float smallPadding = AddonListAdapter.dpToPx(16);
                // Example on a phone with screenWidth 1080 where dpToPx gives 3 px per dp: shotW =
                // 1080 - 96 = 984, w = 984 - 48 = 936, h = 936 / (4/3) ≈ 702, then 702 + 300 =
                // 1002. Tablets shrink shotW first, to 90% in landscape and 70% in portrait.
                int shotW = screenWidth - AddonListAdapter.dpToPx(32);
                if (MyApplication.isTablet(context)) {
                    if (MyApplication.isLandscape(context)) shotW = Math.round((float) shotW * 0.9f);
                    else shotW = Math.round((float) shotW * 0.7f);
                }
                int w = shotW - (int) smallPadding;
                int h = Math.round((float) w / 1.3333334f);

                int heightPlus = AddonListAdapter.dpToPx(100);
                h = h + heightPlus;
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(w, h);
                cardParams.setMargins(AddonListAdapter.dpToPx(8), 0, AddonListAdapter.dpToPx(8), 0);
                ((LinearLayout) thumbnail.getParent().getParent()).setLayoutParams(cardParams);
                thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout) thumbnail.getParent()).setClickable(true);
                ((RelativeLayout) thumbnail.getParent()).setTag(addon);
                ((RelativeLayout) thumbnail.getParent()).setOnClickListener(moreClickListener);
                thumbnail.setImageURI(image.get("url").toString());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            titleText.setText(String.valueOf(addon.get("title")));
            kindText.setText(AddonUtils.getTypeLabel(String.valueOf(addon.get("type"))));
            moreButton.setOnClickListener(moreClickListener);
            moreButton.setTag(addon);
            // Stats missing at any level leave these at 0, which shows empty stars and zero
            // counts.
            float rateAvg = 0f;
            int download = 0;
            int reviewCount = 0;
            if (addon.containsKey("stat")) {
                Map stats = (Map) addon.get("stat");
                if (stats.containsKey("rate")) {
                    Map rate = (Map) stats.get("rate");
                    if (rate.containsKey("count")) {
                        Integer rCount = (Integer) rate.get("count");
                    }
                    if (rate.containsKey("sum")) {
                        double sum = (double) rate.get("sum");
                    }
                    // avg may arrive as Integer, Float or another type; other types are parsed
                    // from their string form, so a Double 4.5 becomes 4.5f.
                    if (rate.containsKey("avg")) {
                        if (rate.get("avg") instanceof Integer) {
                            rateAvg = (int) rate.get("avg");
                        } else if (rate.get("avg") instanceof Float) {
                            rateAvg = (float) rate.get("avg");
                        } else {
                            rateAvg = Float.parseFloat(String.valueOf(rate.get("avg")));
                        }
                    }
                }
                if (stats.containsKey("review")) {
                    Map review = (Map) stats.get("review");
                    if (review.containsKey("count")) {
                        // The review and download counts must be Integers, since they are cast and
                        // unboxed here.
                        reviewCount = (Integer) review.get("count");
                    }
                }
                if (stats.containsKey("download")) {
                    Map dload = (Map) stats.get("download");
                    if (dload.containsKey("count")) {
                        download = (int) dload.get("count");
                    }
                }
            }
            updateRatingStars(rateAvg);
            // The star row carries the addon map as its tag; reviewClickListener reads the id and
            // creators from it.
            reviewImages.setTag(addon);
            reviewImages.setClickable(true);
            reviewImages.setOnClickListener(reviewClickListener);
            reviewCountText.setText(AddonUtils.formatIntNumber(reviewCount, true));
            downloadCountText.setText(AddonUtils.formatIntNumber(download, true));
            if (this.addon.containsKey("badge")) {
                showBadge();
            } else {
                newBadge.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Walks the ImageView children of the star row in order, lowering the rating by 1 per star.
     * Example with 3.5: the first three stars see 3.5, 2.5 and 1.5 and become selected and
     * disabled; the fourth sees 0.5 and becomes selected and enabled; the fifth sees -0.5 and
     * becomes unselected and disabled.
     */
    private void updateRatingStars(float rated) {
        RelativeLayout viewGroup = reviewImages;
        float ratedCount = rated;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof ImageView) {
                ImageView imgStar = (ImageView) viewGroup.getChildAt(i);
                // Only a partially filled star is enabled
                if (ratedCount <= 0 || (ratedCount >= 1)) {
                    imgStar.setEnabled(false);
                } else {
                    imgStar.setEnabled(true);
                }
                imgStar.setSelected(ratedCount > 0);
                ratedCount -= 1f;
            }
        }
    }

    /**
     * A badge whose type equals dark, ignoring case, turns on the view's selected state; a badge
     * without a type throws a NullPointerException, which is caught and logged.
     */
    private void showBadge() {
        if (addon.containsKey("badge")) {
            try {
                boolean isDark = ((Map) addon.get("badge")).get("type").toString().equalsIgnoreCase("dark");
                newBadge.setSelected(isDark);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the addon from the clicked view's tag, which bindData sets on both the image area and
     * the more button.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppConfig.adsEnabled) {
                double adRatio = 0;
                if (remoteConfig != null) {
                    adRatio = remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble();
                }
                // With ads on, the interstitial gets the ratio from the ad_fullscreen_ratio_more
                // remote config key.
                NativeAdManager.getInstance().showInterstitial(context, adRatio, null, requireActivity());
            }
            Map addon = (HashMap) v.getTag();
            Intent detailIntent = new Intent(context, AddonDetailActivity.class);
            detailIntent.putExtra("EXTRA_INFO", (HashMap) addon);
            ((Activity) context).startActivityForResult(detailIntent, 500);
            Gson gson = new Gson();
            String strJson = "{'from':'suggetion'}";
            // Gson accepts the single-quoted JSON and returns a map with one from entry for the
            // analytics event.
            Map params = gson.fromJson(strJson, Map.class);
            AnalyticsTracker.getInstance().buildCustomEvent("Open Detail Addon", params);
        }
    };

    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on a star row with no tag do nothing.
            if (v.getTag() != null) {
                Map addon = (Map) v.getTag();
                String addonId = String.valueOf(addon.get("id"));
                Intent reviewIntent = new Intent(context, ReviewActivity.class);
                reviewIntent.putExtra("EXTRA_ADDON_ID", addonId);
                if (addon.containsKey("creators")) {
                    // The creators entry is passed on only when the addon has one.
                    reviewIntent.putExtra("EXTRA_CREATOR", (Serializable) addon.get("creators"));
                }
                ((Activity) context).startActivityForResult(reviewIntent, 600);
                Gson gson = new Gson();
                String strJson = "{'from':'addon suggestion view'}";
                Map params = gson.fromJson(strJson, Map.class);
                AnalyticsTracker.getInstance().buildCustomEvent("Open Review", params);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView returns the view inflated in onCreateView, so bindViews runs before bindData.
        bindViews(getView());
        bindData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so only started pages react to result events.
        MainThreadBus.getInstance().register(busSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        MainThreadBus.getInstance().unregister(busSubscriber);
    }

    private Object busSubscriber = new Object() {
        @Subscribe
        public void onActivityResult(ActivityResult result) {
            AddonSuggestionFragment.this.onActivityResult(result.requestCode, result.resultCode, result.data);
        }
    };
}
