// Stand-in for Amazon Mobile Ads Ad: not served as an artifact.
package com.amazon.device.ads;

public interface Ad {
}
