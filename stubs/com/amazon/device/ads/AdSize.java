// Stand-in for Amazon Mobile Ads AdSize: not served as an artifact.
package com.amazon.device.ads;

public class AdSize {

    public static final AdSize SIZE_300x250 = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
