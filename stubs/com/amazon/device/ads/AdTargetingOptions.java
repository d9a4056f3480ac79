// Stand-in for Amazon Mobile Ads AdTargetingOptions: not served as an artifact.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
