/*
 * Static ad shortcuts. Interstitial display is delegated to the AdManager singleton, and both
 * banner sizes go through one loader that builds a fresh AdView, adds it to a container and
 * requests an ad.
 */
package utils;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import brarevo.minecraft.modsforminecraftpe.R;

public class AdHelper {

    public static void handlePurchase(AdManager.AdCloseListener listener, Activity activity) {
        AdManager.getInstance(activity).showInterstitialAd(listener, activity);
    }

    // Puts a banner into the activity's bannerAdView container and loads it.
    public static void loadBannerAd(Activity activity) {
        loadAd(activity.findViewById(R.id.bannerAdView), AdSize.BANNER);
    }

    public static void loadLargeAd(FrameLayout container) {
        loadAd(container, AdSize.LARGE_BANNER);
    }

    private static void loadAd(FrameLayout container, AdSize size) {
        // A new AdView is made and appended on every call, so calling twice on one container
        // leaves two banners in it.
        AdView adView = new AdView(container.getContext());
        adView.setAdSize(size);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
