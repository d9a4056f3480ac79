// Stand-in for the AdMob mediation adapter class of Google Mobile Ads (play-services-ads): not served as an artifact.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
