/*
 * Manages Google Mobile Ads for the app through a shared instance. It batch-loads native ads into
 * a list that callers read by index, keeps a preloaded interstitial per Context, and holds a queue
 * of rewarded ads and a small pool of native ads shown in a fullscreen dialog. When Play services
 * are present, Firebase Remote Config supplies batch sizes, refresh intervals and show ratios;
 * otherwise fixed defaults apply. loadInterstitialAds must run before showInterstitial can find an
 * ad, and it also starts the rewarded and fullscreen native loaders. Load callbacks refill their
 * own queues after a show or dismissal, and failures retry up to a small cap.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import brarevo.minecraft.modsforminecraftpe.addons.AddonListAdapter;
import utils.AdConsent;
import utils.DebugLog;

public class NativeAdManager {

    /**
     * Set on the first getInstance call and returned by every later one.
     */
    private static NativeAdManager instance = null;
    /**
     * Queue of loaded rewarded ads: showRewarded shows index 0 and the dismissal callback removes
     * it. It is null until initRewarded runs, which hasRewarded treats as empty.
     */
    public ArrayList rewardedAds;
    /**
     * Native ads from the batch loader, read by getNativeAdsInfo. Slots are overwritten in place
     * starting at nativeIndex, so after a reload the list keeps old ads at positions the new batch
     * has not reached yet.
     */
    public ArrayList nativeAds;

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set by getNativeAdsInfo once the refresh deadline has passed and consumed by reloadIfNeeded;
     * clearNativeAds drops it.
     */
    private boolean needsRefresh = false;
    /**
     * Epoch time in seconds (currentTimeMillis divided by 1000). After it passes, a wrapped index
     * read marks the native ads for reload. The check that reads it also requires remote config.
     */
    private long nextRefreshTime;
    private RewardedAdLoadCallback rewardedLoadCallback;
    private RewardedAd rewardedAd;
    private AdLoader nativeAdLoader;
    private NativeAdListener nativeAdListener;
    public InterstitialAd interstitialAd;
    private InterstitialAdLoadCallback interstitialLoadCallback;
    /**
     * Number of ads requested per native batch: 3 by default and capped at 5. checkRefresh
     * compares failedCount against it.
     */
    private int multipleAdsCount = 0;
    /**
     * This and the next field count consecutive load failures for rewarded and interstitial ads. A
     * retry is issued only while the count stays below 3, and a successful load resets it to 0.
     */
    private int rewardedFailCount = 0;
    private int interstitialFailCount = 0;
    /**
     * Pool for the fullscreen dialog, filled in batches of 3 and drained from the head by
     * pollFullscreenNative. It is null until initFullscreenNative runs, and addFullscreenNative
     * drops ads that arrive while it is null.
     */
    public ArrayList fullscreenNativeAds;
    private AdLoader fullscreenNativeLoader;
    /**
     * Slot the next arriving native ad is written to. It is reset to 0 before a reload so the new
     * batch overwrites the old one from the front.
     */
    public int nativeIndex = 0;
    /**
     * Native batch load failures. Only checkRefresh resets it, once it equals multipleAdsCount
     * while no ad has arrived.
     */
    public int failedCount = 0;
    /**
     * Keyed by the Context passed to loadInterstitialAds. Each value is a map holding the loaded
     * interstitial under "admob" and the last DismissListener stored by showInterstitial under
     * "listener".
     */
    public HashMap interstitialMap;

    public interface NativeAdListener {
        /**
         * Called once per arriving native ad with true, the ad and the whole list, and once per
         * load failure with false and two nulls.
         */
        void onResult(boolean result, Object ad, List ads);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public NativeAdManager() {
        try {
            MobileAds.initialize(MyApplication.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Remote config is obtained only when Play services report success. Otherwise remoteConfig
        // stays null and each method that reads it falls back to its hard-coded defaults.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyApplication.getAppContext()) == ConnectionResult.SUCCESS) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
    }

    /**
     * A new full-screen callback and load callback are built for each call. Dismissing a rewarded
     * ad removes it, the first in the list as showRewarded shows it, and starts loading the next
     * one.
     */
    private void loadRewardedAds(Context context) {
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] onRewardedVideoAd closed");
                rewardedAds.remove(0);
                loadRewarded(context);
            }
        };
        rewardedLoadCallback = new RewardedAdLoadCallback(){
            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(rewardedAd);
                rewardedFailCount = 0;
                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] onRewardedVideoAd loaded");
                // The new ad is appended to the queue, so ads loaded earlier are shown first.
                rewardedAd = ad;
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                rewardedAds.add(rewardedAd);
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                rewardedFailCount++;
                // With a cap of 3, a run of failures issues at most two retries: after failures 1
                // and 2 a new load starts, and after failure 3 loading stops until a later load
                // succeeds or loadRewardedAds runs again.
                if (rewardedFailCount < 3)
                    loadRewarded(context);
            }
        };
        loadRewarded(context);
    }

    private void loadRewarded(Context context) {
        // Relies on the rewardedLoadCallback last built by loadRewardedAds, so every load reports
        // to that newest callback.
        RewardedAd.load(context, "ca-app-pub-0000000000000000/0000000002", buildAdRequest(), rewardedLoadCallback);
    }

    private void loadInterstitial(Context context) {
        // Relies on the interstitialLoadCallback last built by loadInterstitialAds, so earlier
        // callbacks' reloads also report to the newest one.
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000001", buildAdRequest(), interstitialLoadCallback);
    }

    private boolean hasRewarded(Context context) {
        if (rewardedAds == null) {
            return false;
        }

        return rewardedAds.size() > 0;
    }

    private void showRewarded(Activity activity) {
        if (rewardedAds == null || rewardedAds.size() == 0)
            return;

        ((RewardedAd) rewardedAds.get(0)).show(activity, new OnUserEarnedRewardListener() {
            // The reward callback is empty, so earning a reward has no effect in this class.
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {

            }
        });
    }

    public static NativeAdManager getInstance() {
        // Creation and return both happen under the class lock, so concurrent first calls build
        // only one instance.
        synchronized(NativeAdManager.class) {
            if(instance == null)
                instance = new NativeAdManager();

            synchronized(NativeAdManager.class) {
                return instance;
            }
        }
    }

    /**
     * Returns early while a load is in flight, so overlapping calls do not start a second batch.
     * The loader is built once and reused; its results go to the listener of the latest call that
     * started a batch.
     */
    public void loadNativeAds(Context context, NativeAdListener listener) {
        StringBuilder tag = new StringBuilder();
        // This tag is captured by the loader's ad callback the first time the loader is built.
        // addNativeAd then reuses it as a scratch buffer for its log line.
        tag.append("Load Ads ").append(nativeAdLoader == null ? "null" : nativeAdLoader.isLoading());
        DebugLog.warn(DebugLog.getCallerTag(), tag.toString());
        if (nativeAdLoader != null && nativeAdLoader.isLoading()){
            DebugLog.warn(DebugLog.getCallerTag(), "Admob Native Ad is loading....");
            return;
        }

        if (nativeAds == null)
            nativeAds = new ArrayList();
        // Stored in a field because the loader's callbacks read nativeAdListener when each ad
        // arrives. Calls with a null listener, as from refresh or reloadIfNeeded, silence
        // notifications for the batch they start.
        nativeAdListener = listener;

        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        if (nativeAdLoader == null) {
            nativeAdLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000003")
                    .forNativeAd(unifiedNativeAd -> addNativeAd(tag, nativeAdListener, unifiedNativeAd))
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);

                            if (nativeAds == null) {
                                return;
                            }

                            // Counted per failure. checkRefresh reloads once this equals
                            // multipleAdsCount and no ad has arrived since the last reset.
                            failedCount++;

                            DebugLog.warn(DebugLog.getCallerTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad " + loadAdError + " IDX : " + nativeIndex + " Failed : " + failedCount);
                            if (nativeAdListener != null) {
                                nativeAdListener.onResult(false, null, null);
                            }
                        }
                    })
                    .withNativeAdOptions(nativeAdOptions)
                    .build();
        }

        multipleAdsCount = 3; //default 3

        if (remoteConfig != null) {
            // A remote value of 0 falls back to 3. A value of 8 becomes 5 after the cap below.
            multipleAdsCount = (int) remoteConfig.getValue("ad_native_multiple_ads").asDouble();
            if (multipleAdsCount == 0)
                multipleAdsCount = 3;

            // The seconds value is truncated to an int, so 90.7 becomes 90, and 0 means one day
            // (86400 s). The deadline is reset on each batch request: at 1000 s with a rate of 600
            // it becomes 1600.
            double refreshSec = (int) remoteConfig.getValue("ad_native_refresh_rate").asDouble();

            if (refreshSec == 0) {
                refreshSec = 86400; //1day
            }

            nextRefreshTime = System.currentTimeMillis() / 1000L + (long) refreshSec;

            DebugLog.warn(DebugLog.getCallerTag(), "REFRESH " + (System.currentTimeMillis() / 1000L) + ", " + nextRefreshTime);
        }

        // The cap applies with or without remote config, keeping a batch at no more than 5
        // requests.
        if (multipleAdsCount > 5)
            multipleAdsCount = 5;

        DebugLog.warn(DebugLog.getCallerTag(), "ADMOB Advanced load count = " + multipleAdsCount);
        // Each ad of the batch arrives separately through addNativeAd; failures go to the
        // AdListener above.
        nativeAdLoader.loadAds(buildAdRequest(), multipleAdsCount);
    }

    private void addNativeAd(StringBuilder tag, NativeAdListener listener, NativeAd nativeAd) {
        if (nativeAds == null) {
            return;
        }

        // Replaces in place when the slot already exists, else appends. After reloadIfNeeded with
        // 3 old ads, the first new ad replaces slot 0 and nativeIndex becomes 1, while slots 1 and
        // 2 keep old ads until their replacements arrive.
        if (nativeAds.size() > nativeIndex) {
            nativeAds.remove(nativeIndex);
            nativeAds.add(nativeIndex, nativeAd);
        } else {
            nativeAds.add(nativeAd);
        }

        nativeIndex++;

        tag.setLength(0);
        DebugLog.warn(DebugLog.getCallerTag(), tag.append("NativeAds Admob Native Ad Unified ").append(nativeAd).append(" : ").append(nativeAd.getHeadline()).append(" :: ").append(nativeAds.size()).append(" : ").append(nativeAd.getResponseInfo().getMediationAdapterClassName()).append(" IDX : ").append(nativeIndex).toString());

        if (listener != null) {
            // The listener receives the live list itself, so later arrivals change the list it
            // already holds.
            listener.onResult(true, nativeAd, nativeAds);
        }
    }

    /**
     * Every ad load in this class goes through here, so the consent choice is read fresh for each
     * request.
     */
    public AdRequest buildAdRequest() {

        Bundle extras = new Bundle();
        boolean isNonPersonalized =  AdConsent.getInstance().isNonPersonalized();
        if (isNonPersonalized) {
            // Setting the "npa" extra to "1" asks AdMob for non-personalized ads when AdConsent
            // reports that choice.
            extras.putString("npa", "1");
        }

        DebugLog.warn(DebugLog.getCallerTag(), "Ads Request " + isNonPersonalized);

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * Binds a native ad to a view inflated from a layout with the appinstall ids. Each asset view
     * is registered, then filled or hidden depending on whether the ad has that asset. An id
     * missing from the layout leaves its view null, and that asset is skipped. Does nothing if
     * either argument is null.
     */
    public void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        if (adView == null || nativeAd == null)
            return;

        VideoController videoController = nativeAd.getMediaContent().getVideoController();

        if (videoController != null) {
            videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        // The media view is registered only when the layout has one, so layouts without media
        // still bind.
        if (mediaView != null) {
            adView.setMediaView(mediaView);
        }

        // A null headline writes an empty string, whereas a null body leaves the body view's
        // current text untouched.
        if (adView.getHeadlineView() != null) {
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline() != null ? nativeAd.getHeadline() : "");
        }

        if ((adView.getBodyView() != null) && (nativeAd.getBody() != null)) {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        // The button falls back to "Go" when the ad has no call to action.
        if (adView.getCallToActionView() != null) {
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction() != null ? nativeAd.getCallToAction(): "Go");
        }

        // The drawable is preferred, then the URI. If setting the image throws, the icon is hidden
        // instead of failing the bind. An icon with neither drawable nor URI stays visible but
        // unchanged.
        if (adView.getIconView() != null) {
            if (nativeAd.getIcon() != null) {
                adView.getIconView().setVisibility(View.VISIBLE);

                try {
                    if (nativeAd.getIcon().getDrawable() != null)
                        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                    else if (nativeAd.getIcon().getUri() != null)
                        ((ImageView) adView.getIconView()).setImageURI(nativeAd.getIcon().getUri());
                } catch (Exception e) {
                    e.printStackTrace();
                    adView.getIconView().setVisibility(View.GONE);
                }

            } else {
                adView.getIconView().setVisibility(View.GONE);
            }
        }

        if (adView.getPriceView() != null) {
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }
        }

        if (adView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // Called last so the SDK receives the view with all asset views already registered and
        // filled.
        adView.setNativeAd(nativeAd);
    }

    public void reloadIfNeeded(Context context) {
        // The flag is cleared first, so repeat calls do nothing until getNativeAdsInfo sets it
        // again. Unlike refresh, the old list is kept and overwritten slot by slot because
        // nativeIndex is reset to 0.
        if (needsRefresh) {
            needsRefresh = false;

            nativeIndex = 0;
            DebugLog.warn(DebugLog.getCallerTag(), "NativeAds Admob Native Ad Reload Ads");
            loadNativeAds(context, null);
        }
    }

    public void refresh(Context context) {
        // The list is replaced by an empty one before loading, so getNativeAdsInfo returns null
        // until the first new ad arrives. If a batch is already in flight, loadNativeAds returns
        // early and that batch fills the new list from slot 0.
        clearNativeAds();
        loadNativeAds(context, null);
    }

    public void clearNativeAds() {
        nativeAds = null;
        nativeAds = new ArrayList();
        nativeIndex = 0;
        needsRefresh = false;
    }

    public void showInterstitialSearch(Activity activity) {
        // Shows with probability ratio, 0.5 by default: with a ratio of 0.3 it shows when the
        // random percent is below 30. Three remote-config ratios are drawn in turn first, and a
        // hit on any of them returns without showing the AdMob interstitial. Without remote config
        // they are passed as 0.
        double ratio = 0.5;
        if (remoteConfig != null)
            ratio = remoteConfig.getDouble("ad_fullscreen_ratio_search");

        double current = AddonListAdapter.randomPercent();
        DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Search " + ratio + " :: " + current);

        if (ratio * 100 > current) {
            try {
                if (activity instanceof Activity) {
                    float unityAdsInterstitialRatio = remoteConfig != null ? (float) remoteConfig.getDouble("interstitial_unity_ads_ration") : 0;
                    DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Unity Ads :: " + unityAdsInterstitialRatio);

                    boolean isShowFlag = AddonListAdapter.isRandomHit(unityAdsInterstitialRatio);
                    if (isShowFlag) {
                        DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN UNITY");
                        return;
                    }
                }

                float vungleAdsInterstitialRatio = remoteConfig != null ? (float) remoteConfig.getDouble("interstitial_vungle_ads_ratio") : 0;
                DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Vungle Ads :: " + vungleAdsInterstitialRatio);

                boolean isVungleShowFlag = AddonListAdapter.isRandomHit(vungleAdsInterstitialRatio);
                if (isVungleShowFlag) {
                    DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN VUNGLE");
                    return;
                }

                float applovinAdsInterstitialRatio = remoteConfig != null ? (float) remoteConfig.getDouble("interstitial_applovin_ads_ratio") : 0;
                boolean isApplovinShowFlag = AddonListAdapter.isRandomHit(applovinAdsInterstitialRatio);
                if (isApplovinShowFlag) {
                    DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN APPLOVIN");
                    return;
                }

                // Nothing is shown until loadInterstitialAds has stored an ad. This path uses the
                // most recently loaded ad, regardless of Context.
                if (interstitialAd == null) {
                    return;
                }

                interstitialAd.show(activity);
                DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN ADMOB");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the interstitial load chain for one Context and, when Play services are available,
     * the rewarded queue and the fullscreen native pool. Each call builds a new callback that
     * replaces the shared interstitialLoadCallback.
     */
    public void loadInterstitialAds(Context context) {
        if (interstitialMap == null)
            interstitialMap = new HashMap();

        // One map per call, shared by the callbacks below. It is stored in interstitialMap under
        // this Context on the first successful load.
        HashMap adMap = new HashMap();
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                loadInterstitial(context);
            }
        };

        interstitialLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd mInterstitialAd) {
                super.onAdLoaded(mInterstitialAd);
                interstitialFailCount = 0;
                // Requests the next interstitial right after this one arrives. The newest loaded
                // ad overwrites both the "admob" entry and the interstitialAd field.
                loadInterstitial(context);
                interstitialAd = mInterstitialAd;
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                adMap.put("admob", interstitialAd);
                interstitialMap.put(context, adMap);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialFailCount++;
                // Same cap as for rewarded ads: at most two retries per run of failures.
                if (interstitialFailCount < 3)
                    loadInterstitial(context);
            }
        };

        loadInterstitial(context);

        // Rewarded and fullscreen native loading start only here. Without Play services their
        // lists stay null, and the randomized path in showInterstitial finds nothing to show.
        if (isPlayServicesAvailable(context)) {
            initRewarded(context);
            initFullscreenNative(context);
        }
    }

    /**
     * Shows a fullscreen ad with probability ratio. Remote-config ratios are drawn in order, and a
     * hit returns early. Otherwise, unless interstitial-only mode is on or the AppConfig build
     * flag is set, the configured sequence may pick a rewarded or fullscreen native ad; the
     * remaining cases reach the AdMob interstitial stored for this Context.
     */
    public void showInterstitial(Context context, double ratio, DismissListener listener, Activity activity) {
        if (!AddonListAdapter.isRandomHit(ratio))
            return;

        try {
            if (context instanceof Activity) {
                float unityAdsInterstitialRatio = remoteConfig != null ? (float) remoteConfig.getDouble("interstitial_unity_ads_ration") : 0;
                DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Unity Ads :: " + unityAdsInterstitialRatio);

                boolean isUnityShowFlag = AddonListAdapter.isRandomHit(unityAdsInterstitialRatio);
                if (isUnityShowFlag) {
                    return;
                }
            }

            float vungleAdsInterstitialRatio = remoteConfig != null ? (float) remoteConfig.getDouble("interstitial_vungle_ads_ratio") : 0;
            DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial Vungle Ads :: " + vungleAdsInterstitialRatio);

            boolean isShowFlag = AddonListAdapter.isRandomHit(vungleAdsInterstitialRatio);

            if (isShowFlag) {
                return;
            }

            float applovinAdsInterstitialRatio = remoteConfig != null ? (float) remoteConfig.getDouble("interstitial_applovin_ads_ratio") : 0;
            boolean isApplovinShowFlag = AddonListAdapter.isRandomHit(applovinAdsInterstitialRatio);
            if (isApplovinShowFlag) {
                DebugLog.warn(DebugLog.getCallerTag(), "Show Interstitial SHOWN APPLOVIN");
                return;
            }

            //fullscreen rewarded, native, interstitial randomization
            boolean interstitialOnly = true;
            if (remoteConfig != null) {
                // Interstitial-only defaults to true, so without remote config the sequence step
                // is skipped entirely.
                interstitialOnly = remoteConfig.getBoolean("android_interstitial_show_only");
                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Only :: " + interstitialOnly + " :: " +  remoteConfig.getBoolean("android_interstitial_show_only") + " :: " +  remoteConfig.getBoolean("android_interstitial_show_only"));
            }

            if (!AppConfig.isAmazonBuild && !interstitialOnly){
                double interstitialHitRatio = 1;
                double nativeRatio = 0;
                double rewardedRatio = 0;
                ArrayList seqList = null;

                if (remoteConfig != null) {
                    nativeRatio = remoteConfig.getDouble("android_interstitial_native_ads_ratio_download");
                    rewardedRatio = remoteConfig.getDouble("android_interstitial_rewarded_ads_ratio_download");

                    // The sequence names ad kinds by first letter and is split on commas or
                    // whitespace; an empty value becomes "r,n,i". For "n, i" the tokens are n and
                    // i, so rewarded is never tried.
                    String seq = remoteConfig.getString("android_interstitial_seq");
                    if (seq.length() == 0) {
                        DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] sequence :: config is null");
                        seq = "r,n,i";
                    }

                    DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] sequence :: " + seq + " :: " + Arrays.asList(seq.split("[\\s,]+")));
                    seqList = new ArrayList<>(Arrays.asList(seq.split("[\\s,]+")));
                }

                // The interstitial band is what remains of 100%: native 0.3 and rewarded 0.2 leave
                // 0.5.
                interstitialHitRatio = interstitialHitRatio - nativeRatio - rewardedRatio;

                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] ratios interstitial : [" + interstitialHitRatio + "] native : [" + nativeRatio + "] rewarded : [" + rewardedRatio + "]");

                double random = AddonListAdapter.randomPercent();
                // One random percent is walked through cumulative bands in sequence order,
                // subtracting each band it misses. With order r,n,i, rewarded 0.2, native 0.3 and
                // random 45: 45 is not below 20, so it drops to 25; 25 is below 30, so a
                // fullscreen native ad is shown if one is loaded. If none is, random drops to -5.
                for (Object item : seqList) {
                    String s = (String) item;
                    DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] sequence " + s + " : " + random + " [" + s.startsWith("r") + "," + s.startsWith("n") + "," + s.startsWith("i") + "]");
                    if (s.startsWith("r")) {
                        if (random < rewardedRatio * 100) {
                            DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] rewarded show " + random + " loaded : " + hasRewarded(context));
                            if (hasRewarded(context)) {
                                showRewarded(activity);
                                return;
                            }
                        }
                        // Subtracted even when the band was hit but no rewarded ad was ready,
                        // which makes random negative so the draw lands in the next band.
                        random -= rewardedRatio * 100;

                    }
                    if (s.startsWith("n")) {
                        if (random < nativeRatio * 100) {
                            DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] none back native show " + random + " loaded : " + hasFullscreenNative(context));
                            if (hasFullscreenNative(context)) {
                                showFullscreenNativeDialog(context);
                                return;
                            }
                        }
                        random -= nativeRatio * 100;
                    }
                    // Breaking here and finishing the loop both lead to the interstitial code
                    // below, so the i band only ends the walk early.
                    if (s.startsWith("i")) {
                        if (random < interstitialHitRatio * 100)
                            break;
                    }
                }

                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] interstitial show " + random);
            }

            DebugLog.warn(DebugLog.getCallerTag(),  "Interstitial Ads Show..");
            // Only Contexts that had a successful load through loadInterstitialAds have an entry.
            // Others return without showing an ad or calling any listener.
            if (interstitialMap == null || !interstitialMap.containsKey(context))
                return;

            DismissListener mListener = null;
            HashMap adMap = (HashMap) interstitialMap.get(context);
            if (adMap != null) {
                try {
                    // The listener stored by the previous call is taken out and this call's
                    // listener stored in its place. The previous listener is invoked only when the
                    // map holds no interstitial below.
                    mListener = (DismissListener) adMap.get("listener");

                    try {
                        adMap.put("listener", listener);
                        interstitialMap.put(context, adMap);
                    } catch(Exception e) {}
                } catch (Exception e) {
                }

                try {
                    InterstitialAd mInterstitialAd = (InterstitialAd) adMap.get("admob");

                    if (mInterstitialAd != null) {
                        DebugLog.warn(DebugLog.getCallerTag(), "Admob Interstitial Show..");
                        // Shown on the activity argument, which need not be the Context used as
                        // the map key.
                        mInterstitialAd.show(activity);
                        return;
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }

                if (mListener != null) {
                    mListener.onDismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkRefresh(Context context) {
        // Reloads only when no native ad has arrived since the last reset and failures equal the
        // batch size, for example 3 of 3 requests failed.
        if (nativeIndex == 0 && failedCount == multipleAdsCount) {//reload. refresh failed
            failedCount = 0;
            loadNativeAds(context, null);
        }
    }

    /**
     * Returns a map with the native ad under "ADMOB_ITEM", or null while the list is empty. A
     * negative index picks a random ad. An index past the end wraps with modulo, so size 3 and idx
     * 7 give slot 1.
     */
    public HashMap getNativeAdsInfo(Context context, int idx) {
        if (nativeAds == null || nativeAds.isEmpty())
            return null;

        DebugLog.warn(DebugLog.getCallerTag(), "Exist Ads " + nativeAds.size() + ", " + idx);

        if (idx < 0) {
            Random random = new Random(System.nanoTime());

            idx = random.nextInt(nativeAds.size());
        }

        if (nativeAds.size() <= idx) {
            // The refresh deadline is checked only on a wrapped read. Once it has passed, a new
            // deadline is set and needsRefresh marks the list for reloadIfNeeded; the ad is still
            // returned from the current list.
            idx = idx % nativeAds.size();
            //check refresh existing ad
            if (remoteConfig != null && (System.currentTimeMillis() / 1000L) > nextRefreshTime) {
                double refreshSec = (int) remoteConfig.getValue("ad_native_refresh_rate").asDouble();
                if (refreshSec == 0) {
                    refreshSec = 86400; //1day
                }
                nextRefreshTime = System.currentTimeMillis() / 1000L  + (long) refreshSec;

                DebugLog.warn(DebugLog.getCallerTag(), "NEED REFRESH ADS " + (System.currentTimeMillis() / 1000L) + ", " + nextRefreshTime);
                needsRefresh = true;
            }
        }

        HashMap datas = new HashMap();
        datas.put("ADMOB_ITEM", nativeAds.get(idx));
        DebugLog.warn(DebugLog.getCallerTag(), "NativeAds Admob GetNativeAdsInfo " + datas + " :: " + nativeAds.size() + " :: " + idx);
        return datas;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error is detected but
     * still yields false.
     */
    public boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {}
            return false;
        }
        return true;
    }

    public void initRewarded(final Context context) {
        // The list is created once and kept across calls, so ads already queued survive a repeat
        // call.
        if (rewardedAds == null)
            rewardedAds = new ArrayList();

        loadRewardedAds(context);
    }

    private void loadFullscreenNative(Context context) {
        // Loads only when the pool is empty and no batch is in flight; each batch asks for 3 ads.
        if (fullscreenNativeAds != null && fullscreenNativeAds.size() > 0)
            return;

        if (fullscreenNativeLoader != null && fullscreenNativeLoader.isLoading()){
            DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] Fullscreen Native Ad is loading....");
            return;
        }

        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        if (fullscreenNativeLoader == null) {
            // Uses the same ad unit string as the list native loader but a separate AdLoader, so
            // each loader's isLoading check tracks only its own batch.
            fullscreenNativeLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000003")
                    .forNativeAd(nativeAd -> addFullscreenNative(nativeAd))
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }
                    })
                    .withNativeAdOptions(nativeAdOptions)
                    .build();
        }

        fullscreenNativeLoader.loadAds(buildAdRequest(), 3);
    }

    private void addFullscreenNative(NativeAd nativeAd) {
        if (fullscreenNativeAds != null)
            fullscreenNativeAds.add(nativeAd);
    }

    private void showFullscreenNativeDialog(Context context) {
        // Takes the head of the pool, which may start a refill. Returns without a dialog when the
        // pool is empty.
        NativeAd nativeAd = NativeAdManager.getInstance().pollFullscreenNative();
        if (nativeAd == null)
            return;

        NativeAdView nativeAdView = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Requesting the no-title feature precedes setContentView, as Android requires for window
        // features.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(inflater.inflate(R.layout.dialog_fullscreen_native_ad, null));
        ImageButton btnClose = dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ViewGroup container = dialog.findViewById(R.id.ads_container);
        nativeAdView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, container, false);
        if (nativeAdView != null) {
            NativeAdManager.getInstance().populateAdView(nativeAd, nativeAdView);
            container.addView(nativeAdView);
        }

        // Back presses and outside touches are disabled, so the close button is the only way to
        // dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private boolean hasFullscreenNative(Context context) {
        if (fullscreenNativeAds == null) {
            return false;
        }

        return fullscreenNativeAds.size() > 0;
    }

    public void initFullscreenNative(Context context) {
        if (fullscreenNativeAds == null)
            fullscreenNativeAds = new ArrayList();

        loadFullscreenNative(context);
    }

    /**
     * Removes and returns the oldest pooled ad, or null. When this empties the pool, a new batch
     * of 3 is requested on fullscreenNativeLoader, so it relies on initFullscreenNative having
     * built that loader. Any exception, such as from a null pool, is caught and yields null.
     */
    public NativeAd pollFullscreenNative() {
        try {
            if (fullscreenNativeAds.size() > 0) {
                NativeAd nativeAd = (NativeAd) fullscreenNativeAds.get(0);
                if (fullscreenNativeAds.size() > 0)
                    fullscreenNativeAds.remove(0);

                DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] Fullscreen Native Ad opened left " + fullscreenNativeAds.size());

                if (fullscreenNativeAds.size() == 0) { //reload
                    fullscreenNativeLoader.loadAds(buildAdRequest(), 3);
                    DebugLog.warn(DebugLog.getCallerTag(), "Interstitial Debug] Fullscreen Native Ad opened reload ");
                }

                return nativeAd;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }



}
