// Stand-in for the legacy Google AdMob SDK (com.google.ads.AdSize).
package com.google.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
