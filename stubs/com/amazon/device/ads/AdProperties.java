// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdProperties): describes a loaded
// ad, and no ad ever loads here.
package com.amazon.device.ads;

public class AdProperties {

    private AdProperties() {
    }
}
