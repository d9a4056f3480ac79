// Stand-in for Google Mobile Ads (play-services-ads) MediaContent: not served as an artifact.
package com.google.android.gms.ads;

public interface MediaContent {

    VideoController getVideoController();
}
