// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdError): the only failure here
// is that no ad is filled.
package com.amazon.device.ads;

public class AdError {

    AdError() {
    }
}
