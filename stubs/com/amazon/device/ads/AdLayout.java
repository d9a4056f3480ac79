// Stand-in for Amazon Mobile Ads AdLayout: not served as an artifact.
// Ads never fill: loadAd reports a failure to the listener set at that time, posted on the main looper.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {

    private AdListener listener;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdTargetingOptions options) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(this, new AdError(3, "No fill.")));
    }
}
