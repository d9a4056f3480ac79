// Stand-in for Amazon Mobile Ads InterstitialAd: not served as an artifact. Ads never fill, so it is never ready.
package com.amazon.device.ads;

public class InterstitialAd {

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
