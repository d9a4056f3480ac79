// Stand-in for Google Mobile Ads (play-services-ads) RewardItem: not served as an artifact.
package com.google.android.gms.ads.rewarded;

/**
 * Lacks the real getAmount and getType.
 */
public interface RewardItem {
}
