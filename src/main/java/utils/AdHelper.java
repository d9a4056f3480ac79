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
        FrameLayout container = (FrameLayout) activity.findViewById(R.id.bannerAdView);
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static void loadLargeAd(FrameLayout container) {
        AdView adView = new AdView(container.getContext());
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
