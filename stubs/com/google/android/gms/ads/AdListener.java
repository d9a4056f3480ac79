// Stand-in for Google Mobile Ads (play-services-ads) AdListener: not served as an artifact.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
