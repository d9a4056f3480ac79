// Stand-in for Amazon Mobile Ads AdProperties: not served as an artifact.
package com.amazon.device.ads;

public interface AdProperties {
}
