// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdSize).
package com.amazon.device.ads;

public class AdSize {

    public static final AdSize SIZE_300x50 = new AdSize();
    public static final AdSize SIZE_728x90 = new AdSize();

    private AdSize() {
    }
}
