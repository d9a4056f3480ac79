// Stand-in for Google Mobile Ads (play-services-ads) VideoController: not served as an artifact.
package com.google.android.gms.ads;

public abstract class VideoController {

    public abstract void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks);

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
