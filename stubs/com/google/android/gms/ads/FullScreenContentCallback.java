// Stand-in for Google Mobile Ads (play-services-ads) FullScreenContentCallback: not served as an artifact.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
